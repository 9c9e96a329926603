package tv.vhx.ui.label

import androidx.annotation.PluralsRes
import tv.vhx.R
import tv.vhx.VHXApplication

/** Labels with a number: "Season 2", "Episode 3", "2 seasons", "4 items". */
object LabelsBuilder {

    open class Label(@PluralsRes private val res: Int) {
        fun build(n: Int): String = VHXApplication.context.resources.getQuantityString(res, n, n)
    }

    object SeasonName : Label(R.plurals.season_name)
    object EpisodeName : Label(R.plurals.episode_name)
    object Seasons : Label(R.plurals.seasons)
    object Items : Label(R.plurals.items)
}
