package app.time

import time.TimeUtil

/**
 * The current GMT time in ms.
 */
fun now(): Long = TimeUtil.now()

/**
 * The GMT time as ISO 8601 text, for example "2026-12-13T17:00:00Z".
 */
fun Long.formatToIso(): String = TimeUtil.formatGmt(this)

/**
 * The time is not set (0 or below).
 */
fun unset(time: Long): Boolean = TimeUtil.isUnset(time)

/**
 * The GMT time of ISO 8601 text; unset for null or unparsable text.
 */
fun String?.parseToTime(): Long = TimeUtil.parseGmt(this)
