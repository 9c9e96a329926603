/*
 * Stand-in for Segment's Android SDK (com.segment.analytics). The real one is served, but it fetches
 * its settings from Segment's servers when built and uploads there, which can't be reached here.
 * This one keeps what it is given to track in memory, in `Analytics.tracked`.
 */
package com.segment.analytics

import android.content.Context
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Properties : LinkedHashMap<String, Any?>()

class Traits(private val anonymousId: String) {
    fun anonymousId() = anonymousId
}

class Analytics private constructor() {

    class Builder(context: Context, writeKey: String) {
        fun build() = Analytics()
    }

    class AnalyticsContext {
        internal var traits = Traits(UUID.randomUUID().toString())
        fun traits() = traits
    }

    val analyticsContext = AnalyticsContext()
    private var userId: String? = null

    fun identify(userId: String) {
        this.userId = userId
    }

    fun reset() {
        userId = null
        analyticsContext.traits = Traits(UUID.randomUUID().toString())
    }

    fun track(event: String, properties: Properties) {
        tracked += event to properties
    }

    companion object {
        val tracked: MutableList<Pair<String, Properties>> = CopyOnWriteArrayList()
    }
}
