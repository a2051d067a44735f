package l9

import app.season.SeasonEntry
import app.time.Settings

/**
 * A location's season map, "MM.DD seasonId/MM.DD seasonId/..." (or "MM.DD:seasonId"), kept as given; its
 * [items] are the entries in the order given (by date).
 */
class OrganizerState(private val map: String) {
    val items: List<SeasonEntry> = map.split('/').mapNotNull { entry ->
        val colon = entry.indexOfFirst { it == ':' || it == ' ' }
        val date = if (colon > 0) entry.substring(0, colon).split('.') else return@mapNotNull null
        if (date.size != 2) return@mapNotNull null
        val month = date[0].trim().toIntOrNull() ?: return@mapNotNull null
        val day = date[1].trim().toIntOrNull() ?: return@mapNotNull null
        SeasonEntry(month, day, entry.substring(colon + 1).trim())
    }

    fun copy(): OrganizerState = OrganizerState(map)

    /**
     * The entry in force at [gmt]: the last one begun by its month and day, else (early in the
     * year) the year's last entry.
     */
    fun findIndex(gmt: Long): Int {
        val key = Settings.getMonth(gmt) * 100 + Settings.getDayOfMonth(gmt)
        var index = items.size - 1
        for (i in items.indices) {
            if (items[i].month * 100 + items[i].day <= key) index = i
        }
        return index
    }

    /**
     * The entry that follows [index] (the season the one in force at [gmt] turns into).
     */
    fun findTransition(index: Int, gmt: Long): SeasonEntry? {
        if (items.isEmpty()) return null
        return items[(index + 1) % items.size]
    }

    override fun toString(): String = map
}
