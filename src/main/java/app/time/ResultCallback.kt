package app.time

/**
 * A value at a time (GMT ms), such as a temperature reading.
 */
class ResultCallback(var time: Long, val value: Float) {
    override fun toString(): String = Settings.formatGmt(time) + " " + value
}
