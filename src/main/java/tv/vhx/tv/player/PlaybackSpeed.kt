package tv.vhx.tv.player

/** A playback speed the TV player offers; [value] is the rate. */
enum class PlaybackSpeed(val value: Float) {
    HALF(0.5f), THREE_QUARTERS(0.75f), NORMAL(1f), ONE_AND_A_QUARTER(1.25f), ONE_AND_A_HALF(1.5f), DOUBLE(2f);

    val label: String get() = "${value.toString().removeSuffix(".0")}×"
}
