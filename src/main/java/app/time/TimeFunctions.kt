package app.time

import time.TimeUtil

/**
 * The current GMT time in ms.
 */
fun now(): Long = TimeUtil.now()

/**
 * The GMT time as ISO 8601 text, for example "2026-12-13T17:00:00" (UTC).
 */
fun Long.formatToIso(): String = TimeUtil.formatGmt(this)

/**
 * True for a time that is not set (0 or negative).
 */
fun unset(time: Long): Boolean = TimeUtil.isUnset(time)

/**
 * The time of ISO 8601 text; null or unreadable text gives 0 (not set).
 */
fun String?.parseToTime(): Long = TimeUtil.parseGmt(this)
