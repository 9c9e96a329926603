package tv.vhx.api.models.collection

import tv.vhx.ui.label.LabelsBuilder

/** "2 Seasons". */
fun Collection.getFormattedSeasonsText(): String = LabelsBuilder.Seasons.build(seasonsCount)
