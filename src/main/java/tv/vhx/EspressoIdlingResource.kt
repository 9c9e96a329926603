package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts the work in flight (screen entrances, image loads) that UI tests wait for; idle at zero. */
object EspressoIdlingResource {

    private val counter = AtomicInteger()

    fun increment() {
        counter.incrementAndGet()
    }

    fun decrement() {
        counter.decrementAndGet()
    }
}
