/*
 * Tests alert parsing from JSON objects. It covers ordering by severity, then onset; the fallbacks
 * for an unknown severity and icon; an expiry taken from the end time; and a round trip through
 * putInto.
 */
package app.alerts

import app.json.JsonHelper
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtil

@RunWith(RobolectricTestRunner::class)
class AlertTest {
    /**
     * A GMT time string the given number of hours from now, so onsets, ends and expiry stay
     * relative to the test's clock.
     */
    private fun iso(hours: Int) = TimeUtil.formatGmt(TimeUtil.now() + hours * 3600_000L)

    private fun parse(json: String) = Alert.parse("loc", JsonHelper.parse(json).jsonObject)

    @Test
    fun alertsOrderBySeverityThenOnset() {
        val a = listOf(
            """{"id":"1","title":"Fog","severity":"moderate","onset":"${iso(1)}","ends":"${iso(5)}"}""",
            """{"id":"2","title":"Wind","severity":"severe","icon":"wind","onset":"${iso(3)}","ends":"${iso(5)}"}""",
            """{"id":"3","title":"Storm","severity":"severe","onset":"${iso(2)}","ends":"${iso(5)}"}""",
            """{"id":"4","title":"Odd","severity":"weird","icon":"weird","onset":"${iso(0)}","ends":"${iso(5)}"}""",
        ).map { parse(it)!! }
        // The severe alerts come first, with the earlier onset leading (2 h for id 3, 3 h for id
        // 2). The moderate id 1 follows, and id 4, with its unknown severity, comes last even
        // though its onset is now.
        assertEquals(listOf("3", "2", "1", "4"), a.sortedWith(Alert.comparator).map { it.id })
        assertEquals("unknown", a[3].severity)
        assertEquals("alert_wind", a[1].iconName)
        assertEquals("alert_outline", a[3].iconName)
    }

    @Test
    fun expiresFallsBackToEndsAndSurvivesRoundTrip() {
        val a = parse("""{"id":"1","title":"Fog","ends":"${iso(-1)}"}""")!!
        assertEquals(true, a.isExpired)
        val m = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        a.putInto(m)
        val b = Alert.parse("loc", kotlinx.serialization.json.JsonObject(m))!!
        assertEquals(a.ends, b.effectiveExpires)
        assertNull(parse("""{"id":"1"}"""))
    }
}
