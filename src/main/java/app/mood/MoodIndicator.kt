/*
 * Keeps one mood value in 0..1 for the landscape's grandpa and derives levels, curve and fade
 * values and state codes from it. The mood starts at a random value and is moved by increaseMood
 * and reduceMood, pulled toward 0.51 by decayMood, and reset from the current weather by
 * updateMoodFromWeather. decayMood also redraws a debug bar, which is coloured from the scene
 * controller's own mood state. The remaining methods read the view's context (weather, local time,
 * pause state) to answer gating questions. tryStretchGrandpa saves a timestamp in the landscape's
 * custom JSON, so it returns true at most once per day.
 */
package app.mood

import app.core.AppContext
import app.core.DebugFlags
import app.grandpa.SceneController
import app.json.JsonHelper
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeView
import random.RandomFactory
import kotlin.random.Random as RandomSource
import rs.lib.mp.pixi.ColorRect as Quad
import app.time.Settings
import util.Color
import math.MathUtil
import app.scene.HomeLandscape

class MoodIndicator (
    private val view: LandscapeView
    ) {

    /**
     * Seeded from the current time, so each instance draws different values; the initializer of
     * mood is what first creates it.
     */
    private val randomizer: RandomSource by lazy {
        RandomFactory.create(AppContext.currentTimeMillis())
    }

    /**
     * The cast throws ClassCastException the first time this is read if the view's landscape is
     * not a HomeLandscape.
     */
    private val landscape by lazy { view.getLandscape() as HomeLandscape }
    private val sceneObject by lazy { landscape.life.getGrandpa() }
    private val moodIndicator by lazy { sceneObject.getChildByNameOrNullRecursive("mood_indicator") as Quad}

    /**
     * Starts in [0, 1) from nextFloat.
     */
    private var mood = randomizer.nextFloat()

    /**
     * Latch for shouldTriggerEvent, so it reports true once per stretch of matching conditions.
     */
    private var announced: Boolean = false

    companion object {}

    enum class HatType {
        NAKED,

        HEADBAND,
        WINTER_HAT,
    }


    /**
     * Returns 0 when the key is absent, which the day comparison in tryStretchGrandpa treats as a
     * past day.
     */
    private fun getCustomLong(name: String): Long {
        return JsonHelper.getLong(landscape.requireInfo().customJson, name, 0L)
    }

    /**
     * Throws if the landscape info is null, even though the debug check comes after that read;
     * nothing is drawn outside debug builds or in test builds.
     */
    private fun updateIndicator() {
        val landscapeInfo = landscape.getInfo() ?: throw IllegalStateException("Required value was null.")
        val customJson = landscapeInfo.customJson
        if (!DebugFlags.isDebug || DebugFlags.isTest) {
            return
        }
        val c = sceneObject.getScript() as? SceneController ?: return
        val showMoodIndicator = JsonHelper.getBoolean(customJson, "showMoodIndicator", false) && !c.isHidden()
        moodIndicator.requireParent().setVisible(showMoodIndicator)
        if (!showMoodIndicator) {
            return
        }

        // This reads the controller's mood state, not this class's mood field.
        val mood = c.getMoodState().value

        // Mood 0.8 uses power 0.5, giving red 0.2^0.5 ≈ 0.45 and green 0.8^0.5 ≈ 0.89; mood 0.3
        // uses power 1.2, giving red ≈ 0.65 and green ≈ 0.24.
        val power = if (mood > 0.5) 0.5f else 1.2f
        val color = Color(
            (1 - mood).toDouble().pow(power.toDouble()).toFloat(),
            mood.toDouble().pow(power.toDouble()).toFloat(),
            0f
        )
        color.setBrightness(1f)
        moodIndicator.setColor(color.toRgb())
        moodIndicator.setWidth(mood * 100)
        // When the grandpa is mirrored, the bar is shifted so it stays on the same side: width 80
        // gives x = 20.
        if (sceneObject.getScaleX() < 0) {
            moodIndicator.setX(100f - moodIndicator.getWidth())
        } else {
            moodIndicator.setX(0f)
        }
        moodIndicator.frameUpdate(0)
    }

    /**
     * The JSON object is rebuilt from a mutable copy, then apply() is called on the landscape
     * info.
     */
    private fun storeCustomLong(name: String, value: Long) {
        val landscapeInfo = landscape.requireInfo()
        val customJsonMap = JsonHelper.toMutableMap(landscapeInfo.customJson)
        JsonHelper.putLong(customJsonMap, name, value)
        landscapeInfo.customJson = JsonObject(customJsonMap)
        landscapeInfo.apply()
    }

    /**
     * Only nextMoodState advances this counter, so tick parity alternates per call to that method.
     */
    private var frameCounter = 0
    private fun isEvenTick() = frameCounter % 2 == 0

    /**
     * Negative input is treated as 0, so it can never raise the mood; the result is clamped at 0.
     */
    fun reduceMood(minEffort: Float) {
        mood -= max(minEffort, 0f)
        if (mood < 0) {
            mood = 0f
        }
    }

    /**
     * With frames = 50 the factor is exp(-0.6) ≈ 0.549, so mood 1.0 becomes about 0.78 and mood 0
     * becomes about 0.23; frames = 0 leaves the mood unchanged.
     */
    fun decayMood(frames: Float) {
        // exponential decay towards a0
        val decayRate = 0.012f
        val a0 = 0.51f
        mood = (mood - a0) * exp(-decayRate * frames) + a0

        updateIndicator()
    }

    /**
     * Negative input is treated as 0; the result is clamped at 1.
     */
    fun increaseMood(eventStrength: Float) {
        mood += max(eventStrength, 0f)
        if (mood > 1) {
            mood = 1f
        }
    }

    /**
     * Explicit JVM names keep these getters from clashing with the getMoodCurve and getMoodLevel
     * functions of the same signature.
     */
    @get:JvmName("moodCurveValue") val moodCurve: Float get() = getMoodCurve()
    @get:JvmName("moodLevelValue") val moodLevel: Int get() = getMoodLevel()

    fun getMoodCurve(): Float {
        return MathUtil.normalize(mood, 0.5f, 1f) + MathUtil.normalize(mood, 0.1f, 0f)
    }

    /**
     * Example: at mood 0.3 (level 1), the first call makes the counter 1 (odd) and returns 0; the
     * next call makes it 2 (even) and returns 2. Below 0.25, level 1 always returns 2.
     */
    fun nextMoodState(): Int {
        frameCounter++
        return when (getMoodLevel()) {
            0 -> 0

            1 -> {
                if (mood < 0.25f || isEvenTick()) 2
                else 0
            }

            2 -> {
                if (isEvenTick()) 1
                else 0
            }

            3 -> 1

            else -> 0
        }
    }

    @get:JvmName("fadeValue")
    val fadeValue: Float get() = getFadeValue()

    /** The mood is at its lowest level (0). */
    fun isLow(): Boolean = getMoodLevel() == 0

    fun getFadeValue(): Float {
        return MathUtil.normalize(mood, 0.5f, 0f)
    }

    /**
     * Bands: [0, 0.1) gives 0, [0.1, 0.5) gives 1, [0.5, 0.9) gives 2, and 0.9 and above give 3.
     * For example, 0.5 gives level 2.
     */
    fun getMoodLevel(): Int {
        return when {
            mood < 0.1f -> {
                0
            }

            mood < 0.50f -> {
                1
            }

            mood < 0.9f -> {
                2
            }

            else -> {
                3
            }
        }
    }

    fun getMood(): Float {
        return mood
    }

    /**
     * True only on the first call where it is morning (hour 9 or earlier), warmer than 16, with no
     * alert and no precipitation. A pause or unmet conditions re-arm the latch, but invalid time
     * returns false without re-arming it.
     */
    fun shouldTriggerEvent(): Boolean {
        if (view.getContext().state.isPaused()) {
            announced = false
            return false
        }

        val forecast = view.getContext().getWeather()
        val d = forecast.sky

        if (view.getContext().moment.getTimeZone().isNaN()) {
            return false
        }


        val time = view.getContext().moment.getLocalTime()
        if (Settings.isUndefined(time)) {
            return false
        }
        val h = Settings.getHour(time)

        val isMorning = h <= 9
        val isHot = forecast.temperature.getValue() > 16
        val isNoAlert = !view.getContext().alert.isActive()
        val isNoPrecipitation = !d.precipitation.isActive()

        val isTrigger = isMorning && isHot && isNoAlert && isNoPrecipitation
        if (isTrigger) {
            return if (announced) {
                false
            } else {
                announced = true
                true
            }
        } else {
            announced = false
            return false
        }
    }

    /** He may stretch now (tryStretchGrandpa: once a day). */
    fun isTired(): Boolean = tryStretchGrandpa()

    /** The same for the chicken feed. */
    fun isHappy(): Boolean = tryStretchGrandpa()

    /** Under the swimming scene's names: the mood (0..1), the fade (getFadeValue), full mood, a stretch now. */
    val intensity: Float get() = getMood()
    /**
     * Reading isPlayful calls tryStretchGrandpa, so it can write the stored timestamp, just as
     * isTired and isHappy do.
     */
    val waitFactor: Float get() = getFadeValue()
    val isExcited: Boolean get() = isFullMood()
    val isPlayful: Boolean get() = tryStretchGrandpa()

    fun isFullMood(): Boolean {
        return getMoodLevel() == 3
    }

    /**
     * Unlike shouldTriggerEvent, an unknown time zone or undefined local time throws
     * IllegalStateException here. The first call after hour 10 on a new day returns true and saves
     * the timestamp, and later calls that day return false.
     */
    fun tryStretchGrandpa(): Boolean {
        if (view.getContext().state.isPaused()) {
            return false
        }

        val h = view.getContext().moment
        val no_data = h.getTimeZone().isNaN()
        check(!no_data)

        val time = h.getLocalTime()
        val invalidTime = Settings.isUndefined(time)
        check(!invalidTime)

        val h1 = Settings.getHour(time)
        if (h1 > 10) {
            return false
        }

        val timestamp = view.getContext().moment.getTimestamp()
        val lastStretchWorldDay = getCustomLong("grandpa_stretch_timestamp")

        val lastDay = Settings.getDay(lastStretchWorldDay)
        val today = Settings.getDay(timestamp)

        if (lastDay != today) {
            storeCustomLong("grandpa_stretch_timestamp", timestamp)
            return true
        } else {
            return false
        }
    }

    /**
     * Needs the options to be enabled, no precipitation, a cloud value of clear, fair or
     * partlyCloudy, and a temperature from 16 to 38 inclusive.
     */
    fun isGoodWeather(): Boolean {
        val wic = view.getContext()
        val f = wic.getWeather()
        val d = view.getContext().getWeather().sky
        val g = f.sky.clouds.getValue()
        val acceptable = listOf("clear","fair","partlyCloudy")
        val isPleasantWeather = acceptable.contains(g)

        val temperature = f.temperature.getValue()
        val t = (16f <= temperature && temperature <= 38f)

        return view.getContext().getOptions().isEnabled() &&
                !d.precipitation.isActive() && // no precipitation
                isPleasantWeather && // ok weather
                t // good temp

    }


    /**
     * Above 10 gives NAKED, above 0 up to 10 gives HEADBAND, and 0 or below gives WINTER_HAT;
     * exactly 10 gives HEADBAND.
     */
    fun getHatType(): HatType {
        val f = view.getContext().getWeather()
        val t = f.temperature.getValue()
        return if (t > 10) {
            HatType.NAKED
        } else if (t > 0) {
            HatType.HEADBAND
        } else {
            HatType.WINTER_HAT
        }
    }

    fun isOvercast(): Boolean = view.getContext().getWeather().sky.isOvercast()

    fun isHot(): Boolean {
        val wic = view.getContext()
        val f = wic.getWeather()
        return f.temperature.getValue() > 27
    }

    /**
     * Night is before hour 7 or from hour 22 on.
     */
    fun isNight(): Boolean {
        val h = view.getContext()
        val timeZone = h.moment.getLocalTime()
        val t = Settings.getHour(timeZone)
        return t < 7 || t >= 22
    }

    fun updateMoodFromWeather() {
        val wic = view.getContext()
        val f = wic.getWeather()
        val d = f.sky
        val precipitation = d.precipitation
        val noPrecipitation = !precipitation.isActive()
        val precipitationIntensity = if (!noPrecipitation) {precipitation.getIntensity()} else {0f}
        val visibility = f.visibility.getValue()
        val g = f.sky.clouds.getValue()



        // Rain above intensity 0.1 that is not snow sets the mood in [0.1, 0.4).
        if (!noPrecipitation && !precipitation.isSnow() && precipitationIntensity > 0.10f) {
            mood = randomizer.nextFloat() * 0.3f + 0.1f
        } else if (!precipitation.isSnow() && d.isOvercast() || !(visibility > 2000f) || !(f.temperature.getValue() <= 38f) || !(f.wind.speed.getValue() <= 12f)) {
            if (visibility <= 2000f) {
                // Visibility 1000 gives 0.3 + 0.5 * 0.2 = 0.4.
                mood = 0.3f + visibility / 2000 * 0.2f
            }
        } else {
            mood = if (precipitationIntensity <= 0.10f && (g == "clear" || g == "fair")) {
                // 0.9..1
                0.9f + randomizer.nextFloat() * 0.1f
            } else {
                // 0.5..1
                0.5f + randomizer.nextFloat() * 0.5f

            }
        }



        // In autumn the mood is scaled by a factor in (0.9, 1]; 0.8 with a draw of 0.5 becomes
        // 0.76.
        val season = view.getContext().getSeason().getId()
        if (season == "autumn") {
            mood *= 1f - randomizer.nextFloat() * 0.1f;
        }



    }



}
