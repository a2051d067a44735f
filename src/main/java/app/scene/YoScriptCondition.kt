/*
 * The defaults accept SeasonDefaults.all and the full Int range for temp, waterTemp and hour, with
 * ignorePrecip and ignoreOvercast true and ignoreSleep false.
 */
package app.scene

import season.Seasons as SeasonDefaults

data class YoScriptCondition(
    var seasons: List<Any> = SeasonDefaults.all,
    var clouds: List<Any> = emptyList(),
    var temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    var waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    var hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    var ignoreSleep: Boolean = false,
    var ignorePrecip: Boolean = true,
    var ignoreOvercast: Boolean = true
)
