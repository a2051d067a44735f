/*
 * Runs an endless loop for the actor that alternates random timers with randomly chosen state
 * scripts. When a timer finishes, stepListener calls tryStartState. It draws candidate states and
 * checks each one against the scene config for the actor and the current weather, then runs the
 * first that fits. When that state finishes, endListener schedules the next timer. The start
 * methods skip the draw and run one particular state once the actor has loaded, and they end in
 * the same timer loop. season is recomputed from the season monitor and region before every state
 * starts.
 */
package village.cow2

import app.actor.SpineActor
import app.mood.MoodIndicator
import app.scene.AnimalSceneConfigs
import app.scene.RegionTracker
import app.scene.HomeLandscape
import rs.lib.mp.gl.actor.ActorController as ActorScriptController
import script.Script
import script.DelayScript as TimerScript
import app.time.Settings
import app.core.AppContext
import app.core.DebugFlags
import kotlin.random.Random
import kotlin.random.nextInt

class CowController(spineActor: SpineActor, ) : ActorScriptController(spineActor) {

    private val cowActor: SpineActor = spineActor
    private val landscape = spineActor.landscapeView
    private val villageLandscape = landscape.landscape as HomeLandscape
    /**
     * Built on first use and seeded from AppContext.getRandomSeed(), so the state picks and timer
     * delays follow that seed.
     */
    private val random = lazy { createRandom() }
    private val helper = MoodIndicator(landscape)
    /**
     * Holds "russian" only until the first updateSeason call; afterwards it holds the last
     * computed value.
     */
    private var season = "russian"

    /**
     * A finished timer leads to a state attempt; together with endListener this forms the
     * timer/state loop.
     */
    private val stepListener = object : Script.Listener {
        override fun onFinish(script: Script) {
            tryStartState()
        }
    }

    /**
     * A finished state, or one started through the public start methods, leads to a new timer.
     */
    private val endListener = object : Script.Listener {
        override fun onFinish(script: Script) {
            scheduleTimer()
        }

    }

    /**
     * Winter wins regardless of region; otherwise region WEST gives "american" and every other
     * region gives "russian".
     */
    private fun updateSeason() {
        val seasonMonitor = landscape.context.seasonMonitor
        season = if (seasonMonitor.seasonId == "winter") {
            "winter"
        } else {
            if (villageLandscape.regionTracker.region == RegionTracker.Region.WEST) {
                "american"
            } else {
                "russian"
            }
        }
    }

    /**
     * Every condition must hold. An empty clouds list accepts any cloud value, and a temperature
     * that is not provided skips its check. checkNotNull throws IllegalStateException when the
     * actor has no config. Example: config temp 5..20 with an air temperature of 25 rejects the
     * state.
     */
    private fun canRun(state: GrandmaBase): Boolean {
        val config = checkNotNull(AnimalSceneConfigs.INSTANCE.configs[state.actorId])
        // Both ends are inclusive, because min and max map to first and last.
        val temp = config.temp.min..config.temp.max
        val waterTemp = config.waterTemp.min..config.waterTemp.max

        val weather = landscape.context.weather
        val hour = Settings.getHour(landscape.context.moment.localTime)
        val precip = weather.sky
        val clouds = precip.clouds.value
        val precipitation = precip.precipitation
        // Falls back to the air temperature when the water temperature is not known
        val weatherForAir = if (weather.water.temperature.isProvided()) weather.water.temperature else weather.temperature

        return config.seasons.contains(landscape.context.seasonMonitor.seasonId)
            && (config.clouds.isEmpty() || config.clouds.contains(clouds))
            && (!weather.temperature.isProvided() || temp.contains(weather.temperature.value))
            && (!weatherForAir.isProvided() || waterTemp.contains(weatherForAir.value))
            && hour in config.hour
            && (config.ignoreSleep || !helper.isNight())
            && (config.ignorePrecip || !precipitation.isRain())
            && (config.ignoreOvercast || !precip.isOvercast())
    }

    private fun getRandom() = random.value

    fun getSeason() = season

    val currentState: Script? get() = currentScript

    /**
     * True only while the running script is a GrandmaBench in state 2000 or a GrandmaCoffee in
     * state 2002.
     */
    fun isActingOnCow(): Boolean {
        val state = currentState ?: return false
        if (state is GrandmaBench && listOf(2000).contains(state.getCurrentState())) return true
        return state is GrandmaCoffee && listOf(2002).contains(state.getCurrentState())
    }

    private fun createNextState(): GrandmaBase {
        // Each of the four states has a 1/4 chance; the else branch is unreachable because
        // nextInt(4) yields 0..3.
        return when (getRandom().nextInt(4)) {
            0 -> WanderState(this, cowActor)
            1 -> MilkState(this, cowActor, 0)
            2 -> GrandmaBench(this, cowActor, 0)
            3 -> GrandmaCoffee(this, cowActor)
            else -> throw Exception("Unknown mood")
        }
    }


    private fun createRandom(): Random {
        return Random(AppContext.getRandomSeed())
    }

    fun playAction(i: Int = 0, afterRun: () -> Unit = {}) {
        // afterRun is called inside the loaded callback right after runScript, so it never runs
        // before the actor has loaded.
        cowActor.runWhenLoaded {
            updateSeason()
            val script = GrandmaBench(this, cowActor, 0, i)
            runScript(script, endListener)
            afterRun()
        }
    }

    fun playTurn(i: Int) {
        cowActor.runWhenLoaded {
            updateSeason()
            val script = MilkState(this, cowActor, i)
            runScript(script, endListener)
        }
    }

    /** The "b" action: her round (a wander), [i] its flags. */
    fun startDefault(i: Int) {
        cowActor.runWhenLoaded {
            updateSeason()
            runScript(WanderState(this, cowActor, i), endListener)
        }
    }

    /** The "mona" action: she sits for the portrait on the bench; [afterRun] once she has started. */
    fun startMona(i: Int, afterRun: () -> Unit) = playAction(i, afterRun)

    /** The "milk" action: she milks the cow, [i] its flags. */
    fun startMilking(i: Int) = playTurn(i)

    fun tryStartState() {
        // Returning here schedules no timer, so the loop stops once the controller is finished or
        // stopped, or scripts are disabled.
        if (isFinished || !isRunning || DebugFlags.isScriptsDisabled) return

        updateSeason()

        // Picks random states until one fits the current conditions, else waits for the next timer
        var attempts = 64
        // Draws are independent, so the same state can be drawn several times; after 64 misses the
        // next chance comes with the next timer.
        while (attempts-- > 0) {
            val script = createNextState()
            if (canRun(script)) {
                cowActor.runWhenLoaded {
                    runScript(script, endListener)
                }
                // Returning schedules no timer here; endListener schedules it after the state
                // finishes.
                return
            }

            // A rejected candidate that is already running is cancelled before the next draw.
            if (script.isRunning) {
                script.cancel()
            }
        }

        scheduleTimer()
    }

    private fun scheduleTimer() {
        if (isFinished || !isRunning) return

        // nextInt(IntRange) includes both bounds: 20000..30000 normally, 10000..10001 when
        // debugging.
        val delay = getRandom().nextInt(delayRange)
        val script = TimerScript(delay)
        // The renderer's ticker drives the timer.
        script.setTicker(landscape.renderer.ticker)
        runScript(script, stepListener)
    }


    override fun onActivate() {
        // The first state attempt comes only after the first timer finishes, never at activation.
        scheduleTimer()
        super.onActivate()
    }

    companion object {
        /**
         * Evaluated once when the companion is initialised, so later changes to DebugFlags.isDebug
         * do not change the range.
         */
        private val delayRange = if (DebugFlags.isDebug) IntRange(10000, 10001) else IntRange(20_000, 30_000)
    }

}

/** The scene configs' ranges, by their bounds. */
private val IntRange.min: Int get() = first
/**
 * last is inclusive, so a config range of 6..18 accepts both 6 and 18.
 */
private val IntRange.max: Int get() = last
