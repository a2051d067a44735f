package app.grandpa

import app.scene.YoScriptCondition

/*
 * A scene's conditions (AnimalSceneConfigs) in the forms SceneController.canRun reads them.
 */

/** Both ends of a condition's range, as canRun reads them. */
class ConditionRange(private val range: IntRange) {
    fun getMin(): Int = range.first
    fun getMax(): Int = range.last
}

fun YoScriptCondition.getSeasons(): List<Any> = seasons

/** The skies the scene runs under; empty for any sky. */
fun YoScriptCondition.getSeasonsList(): List<Any> = clouds

fun YoScriptCondition.getTempRange(): ConditionRange = ConditionRange(temp)

/** The apparent (wind chill) temperature range. */
fun YoScriptCondition.getWaterRange(): ConditionRange = ConditionRange(waterTemp)

fun YoScriptCondition.getHourRange(): IntProgression = hour

fun YoScriptCondition.isIgnoreOvercast(): Boolean = ignoreOvercast

fun YoScriptCondition.isIgnorePrecip(): Boolean = ignorePrecip

fun YoScriptCondition.isIgnoreSleep(): Boolean = ignoreSleep
