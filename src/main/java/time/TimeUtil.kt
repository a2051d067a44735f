package time

import java.time.Instant

object TimeUtil {
    /** Now, in milliseconds since 1970 UTC. */
    @JvmStatic
    fun getGmtNow(): Long = System.currentTimeMillis()

    /** ISO-8601 text of the UTC time, e.g. "2026-12-13T15:00:00Z". */
    @JvmStatic
    fun formatGmt(time: Long): String = Instant.ofEpochMilli(time).toString()
}
