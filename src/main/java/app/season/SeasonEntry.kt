package app.season

/**
 * One line of a season map: from [month]/[day] on (every year) the season is [seasonId].
 */
class SeasonEntry(val month: Int, val day: Int, val seasonId: String) {
    override fun toString(): String = "$month.$day:$seasonId"
}
