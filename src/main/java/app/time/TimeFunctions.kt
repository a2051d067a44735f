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
