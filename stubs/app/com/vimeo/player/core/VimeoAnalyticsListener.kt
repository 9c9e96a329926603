/* Stand-in for the player SDK's analytics callback (see com/vimeo/player/ott/models/Item.kt): the player hands it each playback event as a map. */
package com.vimeo.player.core

interface VimeoAnalyticsListener {
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
