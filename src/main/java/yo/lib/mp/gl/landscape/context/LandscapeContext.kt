package yo.lib.mp.gl.landscape.context

import app.astro.SunAltitudes
import app.location.LocationController
import app.weather.WeatherState
import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.MpRenderer
import rs.core.task.Task2

/**
 * What a landscape shows under: the renderer it draws on and the light of the moment. A change
 * is announced on [onChange] with a LandscapeContextDelta.
 */
class LandscapeContext(val renderer: MpRenderer) {
    val ticker: rs.lib.mp.pixi.Ticker get() = renderer.ticker

    val onChange = ObservableValue<DeltaEvent>()
    val contextChangedSignal: ObservableValue<DeltaEvent> get() = onChange

    /**
     * Brightness of the light, 0 (night) to 1 (day).
     */
    var light = 1f
        private set

    /** Night: the light is below half. */
    fun isDark(): Boolean = light < 0.5f

    @get:JvmName("weatherValue")
    val weather = WeatherState()

    val time = LandscapeTime { boundMoment?.moment }
    val clock: LandscapeTime get() = time
    val season = LandscapeSeason(time) { boundMoment?.momentDay }

    /**
     * The wind at the landscape in m/s, signed by its direction (positive blows to the right);
     * set by the landscape's wind model.
     */
    var windSpeed = 0f
    val wind: Float get() = windSpeed

    /** How the landscape is shown: 0 in the app's window; other modes (4...) are set by their hosts. */
    var mode = 0

    /** The location the landscape shows, set by its host. */
    lateinit var locationController: LocationController

    val location: LocationController
        get() = locationController

    /** The app's UI atlas load task, bound by the preload. */
    var appUiAtlasTask: Task2? = null
        private set

    fun bindUiAtlas(task: Task2) {
        appUiAtlasTask = task
    }

    fun getWeather(): WeatherState = weather

    fun getSeasonState(): LandscapeSeason = season

    val seasonMonitor: LandscapeSeason get() = season

    @get:JvmName("seasonStateValue") val seasonState: LandscapeSeason get() = season

    @JvmName("getSeasonFn") fun getSeason(): LandscapeSeason = season

    /** Whether the landscape plays (the village's life pauses with it). */
    val state = PlayState()

    /** The moment shown: its time, in the zone of the window's moment (the device's outside a window). */
    val moment = Moment()

    /** A weather alert for the place shown; none is known to the landscape. */
    val alert = AlertState()

    fun getOptions(): LandscapeSettings = settings

    class PlayState {
        var paused = false

        fun isPaused(): Boolean = paused
    }

    inner class Moment {
        fun getTimestamp(): Long = time.value

        /** The offset from UTC in hours. */
        fun getTimeZone(): Float = boundMoment?.moment?.getTimeZone() ?: (java.util.TimeZone.getDefault().getOffset(time.value) / 3600000f)

        /** The local time as ms, so that Settings' UTC day and hour read as local. */
        fun getLocalTime(): Long = time.value + (getTimeZone() * 3600000f).toLong()

        @get:JvmName("localTimeValue") val localTime: Long get() = getLocalTime()
    }

    class AlertState {
        var active = false

        fun isActive(): Boolean = active
    }

    fun setLight(value: Float) {
        light = value
        onChange.dispatch(DeltaEvent("change", LandscapeContextDelta(light = true)))
    }

    /**
     * Shades a thing [distanceMeters] away: the light dims it, and the air fades it towards
     * the light's grey with distance (half way at a kilometre). On the [layer] "light" (a thing
     * that shines by itself) the dark does not dim it; "ground" is the daylight's layer.
     */
    fun computeColorTransform(ct: ColorTransform, distanceMeters: Float, layer: String = "ground") {
        val haze = distanceMeters / (distanceMeters + 1000f)
        val lit = if (layer == "light") 1f else light
        for (i in 0..2) {
            ct.multipliers[i] = lit * (1 - haze)
            ct.offsets[i] = light * haze * 0.7f
        }
        ct.multipliers[3] = 1f
        ct.offsets[3] = 0f
    }

    /** The window the landscape shows in: its name, how it clips ("clip") and its area on the screen. */
    var name: String? = null
    var clipping: String? = null
    var view: rs.lib.mp.pixi.Rectangle? = null

    /** The window's extras over the landscape (the egg hunt's eggs) are on. */
    var enabled = true

    /** The egg hunt game the landscape's eggs belong to. */
    var eggHunt = yo.lib.mp.model.landscape.eggHunt.EggHuntModel(null)

    val settings = LandscapeSettings()

    /** Whether the landscape is shown dimmed; the HUD's effects over it are fainter then. */
    val isDimmed = Flag()

    class Flag {
        var value = false
    }

    /** The native landscapes the app can build. */
    val landscapeRegistry = LandscapeRegistry

    /** True when the landscape was loaded again on request (not taken from a cache). */
    var isForceLoaded = false

    private var boundMoment: app.moment.MomentModel? = null

    /** The moment (time, weather, location) the landscape shows; bound by its window. Its sun sets the light. */
    var momentModel: app.moment.MomentModel
        get() = checkNotNull(boundMoment)
        set(value) {
            boundMoment = value
            value.changeEvent.add { updateLight() }
        }

    /**
     * The light of the moment's sun: none from civil twilight down, full from the sun's
     * sunset-watching altitude up, half at the horizon; set on the renderer's thread.
     */
    private fun updateLight() {
        val altitude = momentModel.sunMoonController.sunMoonState.sun.altitude
        val dark = SunAltitudes.map.getValue("civilianTwilight")
        val value = ((altitude - dark) / (SunAltitudes.map.getValue("sunsetWatchingStart") - dark)).coerceIn(0.0, 1.0).toFloat()
        renderer.runOnGlThread { if (value != light) setLight(value) }
    }

    fun isEggHuntAvailable(): Boolean = !eggHunt.isFinished

    fun getMomentDay(): app.moment.MomentDay = momentModel.momentDay

    /** Snow or freezing rain today, or a frosty day (MomentDay). */
    fun hasSpecialWeather(): Boolean = momentModel.momentDay.hasSpecialWeather()

    /** What plays the landscape's own sounds: none of this app's landscapes has one (the village's are its SoundController's). */
    fun getSoundPlayer(): app.sound.SoundManager? = null

    class LandscapeSettings {
        /** The village's life follows the weather (the grandpa's good-weather scenes). */
        fun isEnabled(): Boolean = true

        /** Feature ids the app's landscapes switch on in their manifests (4 is the egg hunt: the ocean's). */
        val features: HashSet<Int> by lazy {
            yo.lib.mp.model.landscape.NativeLandscapeIds.IDS.flatMapTo(HashSet()) { yo.lib.mp.model.landscape.LandscapeInfoCollection.get(it).manifest.features }
        }
    }

    /** Near and far layers of the landscape move apart as it pans (the depth effect). */
    @get:JvmName("parallaxEnabledValue") @set:JvmName("parallaxEnabledValue")
    var isParallaxEnabled = true

    fun isParallaxEnabled(): Boolean = isParallaxEnabled

    fun setParallaxEnabled(value: Boolean) {
        isParallaxEnabled = value
    }
}
