/*
 * Collects flags for what changed since the last validation; MomentModel dispatches it as its
 * change event's data.
 */
package app.moment

import app.location.RefreshFlags

class MomentDelta {
    var all = false
    var location: RefreshFlags? = null
    var weather = false
    var moment = false
    var astro = false
    var day = false
    override fun toString(): String {
        return "all=$all\nweather=$weather\nmoment=$moment\nastro=$astro\nday=$day"
    }
}
