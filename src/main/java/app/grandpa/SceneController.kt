/*
 * Runs the grandpa actor's village scenes: it picks one scene script, checks it against the
 * weather and clock, runs it, and after it ends waits a random delay before picking again. Control
 * loops tryNextAction → chooseAction → canRun → runScript with onScriptDone, which calls
 * startIdleLoop; that WaitScript ends in onSpineDone, which calls tryNextAction again. The many
 * public start members let the landscape's script actions run a named scene directly, most of them
 * first ending a horse ride in progress through stopHorseScript and refreshing the season skin.
 * Shared state is the inTransition lock set through setLocked, the MoodIndicator walker handed to
 * most scenes and decayed each tick, and the inherited activeScript. Picking does nothing while
 * the controller is disposed or not started.
 */
package app.grandpa

import app.core.AppContext
import app.core.DebugFlags
import game.chicken.ChickenActor
import conditions.Precipitation
import app.weather.WeatherState.Current as WeatherCondition
import text.util.CacheBuster
import horse.HorseController as HorseScriptController
import kotlin.math.max
import kotlin.random.nextInt
import landscape.LandscapeView
import math.FloatMath
import app.mood.MoodIndicator
import util.WeightedRandomPicker
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import script.Script
import script.DelayScript as WaitScript
import app.actor.SpineActor
import app.time.Settings
import app.scene.AnimalSceneConfigs
import app.scene.HomeLandscape
import app.scene.YoScriptCondition
import app.scene.VillageLifePart
import app.scene.RegionTracker as VillageWeather
import app.scene.WalkingActor
import app.weather.WeatherState

/*
 * Scenes this controller names otherwise: digging is the chicken-yard pick, skating outside
 * winter is the ice skating (its conditions keep it to winter), a stroll or a walk is the wander.
 */
private typealias DiggingScene = GrandpaDigging
private typealias GrandpaSingleSkating = GrandpaIceSkating
private typealias GrandpaMushrooms = MushroomsScene
private typealias GrandpaStroll = WanderScene
private typealias GrandpaWalkAction = WanderScene
private typealias GrandpaPlay = GrandpaTestbed

/**
 * Builds on ActorController, which supplies activeScript, runScript, isRunning, isStarted and the
 * ticker hook used below; the scene now in play is the inherited activeScript.
 */
class SceneController(override val actor: SpineActor) : ActorController(actor) {
    /**
     * A SUCCESS with a null script means the pick was handled without a scene of its own (a horse
     * ride was started); FAILED makes tryNextAction draw again.
     */
    enum class Result {
        SUCCESS,
        FAILED
    }

    /**
     * Set from outside through setLocked. While true, stopHorseScript cancels the active script,
     * tryNextAction only waits, chooseRest returns at once and isCurrentEventActive reports false.
     */
    private var inTransition = false
    private val landscape: LandscapeView = actor.landscapeView
    /**
     * The landscape content must be a HomeLandscape; any other content makes construction throw
     * ClassCastException.
     */
    private val villageLandscape = landscape.getContent() as HomeLandscape
    /**
     * Lazy, so the village life part is only looked up when a pick or scene first needs it, not
     * while the controller is built.
     */
    private val controllerLazy: Lazy<VillageLifePart> = lazy { villageLandscape.getLife() }
    /**
     * The scene presets are read once, on the first canRun, and reused for every later check.
     */
    private val cacheLazy: Lazy<Map<String, YoScriptCondition>> = lazy { loadPresets() }
    /**
     * Seeded with a constant, so the workout variants drawn by startRandomEmote come in the same
     * order on every run; rng below follows the app seed and drives wait delays and the artist
     * variant.
     */
    private val randomBag = kotlin.random.Random(1)
    private val rng = kotlin.random.Random(AppContext.getSeed())
    /**
     * Passed into most scenes, so they and this controller read and change one mood.
     */
    private val walker: MoodIndicator = MoodIndicator(landscape)

    init {
        // It runs on its landscape's frames, as the village's other scripts do (its tick moves the mood).
        setTicker(landscape.renderer.ticker)
    }
    private val seasons: List<String> = listOf("holiday", "normal")
    /**
     * The skin starts as a random pick of the two entries above; updateSeason replaces it before
     * any scene runs.
     */
    private var season: String = seasons.random()

    /**
     * Attached to the WaitScript from startIdleLoop: when the wait ends, the next scene is picked.
     */
    private val onSpineDone = object : Script.Listener {
        override fun onEvent(script: Script) {
            tryNextAction()
        }
    }
    /**
     * Each weather change sets the mood again from the new weather.
     */
    private val onWeatherChange: (Any?) -> Unit = { resetWalker() }
    /**
     * Attached to scene scripts: when one ends, a random wait starts before the next pick.
     */
    private val onScriptDone = object : Script.Listener {
        override fun onEvent(script: Script) {
            startIdleLoop()
        }
    }

    /**
     * The skin follows the season and region: in winter a WEST region gives "winter_american" and
     * any other gives "winter2"; otherwise WEST gives "american" and any other region draws
     * "holiday" or "normal" afresh on each call, so the skin can switch between scenes.
     */
    private fun updateSeason() {
        val country: VillageWeather.Region = villageLandscape.regionTracker.region
        if (landscape.getVillage().getSeasonState().getSeasonName() == "winter") {
            season = if (country == VillageWeather.Region.WEST) "winter_american" else "winter2"
            return
        }
        season = if (country == VillageWeather.Region.WEST) {
            "american"
        } else {
            listOf("holiday", "normal").random()
        }
    }

    /**
     * Checks a scene against its preset, found by the scene's actor id; a scene with no preset
     * throws IllegalStateException. Checks run in order and the first that fails returns false:
     * season, sky, temperature, apparent temperature, hour, then overcast, precipitation and
     * severe weather. For example a preset with hour range 8..18 rejects every scene at hour 19,
     * whatever the weather.
     */
    private fun canRun(script: GrandpaHomeActor): kotlin.Boolean {
        val condition = getPresetMap()[script.getActorId()] ?: throw IllegalStateException("Required value was null.")
        // Both ranges are closed, so a value equal to the preset's min or max passes.
        val tempRange = condition.getTempRange().getMin()..condition.getTempRange().getMax()
        val waterRange = condition.getWaterRange().getMin()..condition.getWaterRange().getMax()

        val weather: WeatherState = landscape.getVillage().getWeather()
        val hour = Settings.getHourOfDay(landscape.getVillage().time.value)
        val current: WeatherCondition = landscape.getVillage().getWeather().condition
        val skyName: String = current.sky.getValue()
        val precipitation: Precipitation = current.precipitation
        // Falls back to the plain temperature when the wind value is not defined
        val apparentTemperature = if (weather.wind.chill.isDefined()) weather.wind.chill else weather.temperature

        // Unlike the sky list below, an empty season list here rejects the scene in every season.
        if (!condition.getSeasons().contains(landscape.getVillage().getSeasonState().getSeasonName())) {
            return false
        }
        // An empty sky list means any sky; otherwise the current sky name must be listed.
        if (!condition.getSeasonsList().isEmpty() && !condition.getSeasonsList().contains(skyName)) {
            return false
        }
        // An undefined temperature skips this check instead of failing it.
        if (weather.temperature.isDefined() && !tempRange.contains(weather.temperature.getValue())) {
            return false
        }
        // The apparent temperature is tested against the preset's water range; an undefined value
        // skips the check.
        if (apparentTemperature.isDefined() && !waterRange.contains(apparentTemperature.getValue())) {
            return false
        }
        val hourRange: IntProgression = condition.getHourRange()
        val firstHour: Int = hourRange.first
        // The hour must lie in the preset's hour range, ends included. Each ignore flag is
        // compared with true, so only a true flag lifts its weather check.
        return hour <= hourRange.last && firstHour <= hour &&
            (true == condition.isIgnoreOvercast() || !walker.isOvercast()) &&
            (true == condition.isIgnorePrecip() || !precipitation.isFalling()) &&
            (true == condition.isIgnoreSleep() || !current.isSevere())
    }

    /**
     * Only acts while locked: it cancels and clears the active scene, lifts the lock and tells the
     * horse's script to stop riding. The cast throws if the horse runs any other kind of script,
     * unlike getHorseScript, which returns null.
     */
    private fun stopHorseScript() {
        if (!inTransition) {
            return
        }
        activeScript?.cancel()
        activeScript = null
        inTransition = false
        val script = getController().getHorse().getScript() as HorseScriptController
        script.stopRiding()
    }

    private fun loadPresets(): Map<String, YoScriptCondition> {
        return AnimalSceneConfigs.INSTANCE.configs
    }

    /**
     * False in the dark. Otherwise it finds the first child of the village life container whose
     * name hash equals the hash of "chicken"; if there is none, or that child is not a SpineActor,
     * the answer is false, else it is whether that chicken's skeleton has loaded.
     */
    private fun isSpineLoaded(): kotlin.Boolean {
        if (isBlocked()) {
            return false
        }
        val container: Container = getChildContainer()
        val nameHash = CacheBuster.jenkinsHash("chicken")
        val iterator: Iterator<DisplayObject> = container.getChildren().iterator()
        var chicken: SpineActor? = null
        while (true) {
            if (!iterator.hasNext()) {
                chicken = null
                break
            }
            val child: DisplayObject = iterator.next()
            if (child.nameHash == nameHash) {
                chicken = if (child is SpineActor) child else null
                break
            }
        }
        if (chicken == null) {
            return false
        }
        return chicken.getSpine().isLoaded()
    }

    private fun getPresetMap(): Map<String, YoScriptCondition> {
        return cacheLazy.value
    }

    private fun getChildContainer(): Container {
        return getController().getContainer()
    }

    private fun getHorseActor(): SpineActor? {
        return getController().getHorseActor()
    }

    /**
     * Counts chickens per pose and answers with a scene for the most common pose; with no loaded
     * chicken or no chickens it fails. The strict comparison keeps the first pose reached on a
     * tie, and the LinkedHashMap keeps poses in the order first seen. Poses 25, 3, 25 give counts
     * 25→2 and 3→1, so pose 25 wins and GrandpaSingleAction variant 1 is built; poses 3, 25 tie at
     * one each, 3 is kept, and the digging scene is built.
     */
    private fun resolveBest(): Pair<Result, Script?> {
        if (!isSpineLoaded()) {
            return Pair(Result.FAILED, null)
        }
        val map = LinkedHashMap<Int, Int>()
        getController().getChickens().forEach { chicken: ChickenActor ->
            val pose: Int = chicken.pose
            val count: Int? = map[chicken.pose]
            map.put(pose, if (count != null) 1 + count else 1)
        }
        var best: MutableMap.MutableEntry<Int, Int>? = null
        var bestValue = Int.MIN_VALUE
        for (entry in map.entries) {
            if (best == null || bestValue < entry.value) {
                best = entry
                bestValue = entry.value
            }
        }
        val entry: MutableMap.MutableEntry<Int, Int>? = best
        if (entry == null) {
            return Pair(Result.FAILED, null)
        }
        return if (entry.key == 25) Pair(Result.SUCCESS, GrandpaSingleAction(this, actor, 1)) else Pair(
            Result.SUCCESS,
            DiggingScene(this, actor, walker)
        )
    }

    /**
     * Always SUCCESS; the season only chooses the constructor here, and canRun in the caller still
     * decides whether the scene may run.
     */
    private fun buildIdleAction(startStep: Int = 0): Pair<Result, Script?> {
        return if (landscape.getVillage().getSeasonState().getSeasonName() == "winter") Pair(
            Result.SUCCESS,
            GrandpaIceSkating(this, actor, startStep)
        ) else Pair(Result.SUCCESS, GrandpaSingleSkating(this, actor, startStep))
    }

    /**
     * Null when the horse runs no script or a script of another type, so startHorseRide can fail
     * softly.
     */
    private fun getHorseScript(): HorseScriptController? {
        val script: Script? = getController().getHorse().getScript()
        if (script is HorseScriptController) {
            return script as HorseScriptController
        }
        return null
    }

    private fun getController(): VillageLifePart {
        return controllerLazy.value
    }

    /**
     * True while the actor's context is dark; isSpineLoaded then reports false, so the chicken
     * pick fails.
     */
    private fun isBlocked(): kotlin.Boolean {
        return actor.getContext().isDark()
    }

    private fun resetWalker() {
        walker.updateMoodFromWeather()
    }

    /**
     * At mood level 0 only the two-way pick is used; any other level draws from the full weighted
     * list.
     */
    private fun chooseAction(): Pair<Result, Script?> {
        return if (walker.getMoodLevel() == 0) pickSimpleAction() else pickWeightedAction()
    }

    private fun pickSimpleAction(): Pair<Result, Script?> {
        // Two equal weights, so variant 0 and variant 3 of GrandpaSingleAction are equally likely.
        val pick = WeightedRandomPicker<Int>(
            arrayOf(
                Pair(1.0f, 0),
                Pair(1.0f, 1)
            )
        ).pick()
        val result: Pair<Result, Script?> = when (pick) {
            0 -> Pair(Result.SUCCESS, GrandpaSingleAction(this, actor, 0))
            1 -> Pair(Result.SUCCESS, GrandpaSingleAction(this, actor, 3))
            else -> throw Exception("Unknown action")
        }
        return result
    }

    /**
     * Weights are relative. With good weather and an event due, the 25 default entries, 0.4, 9, 9
     * and 100 sum to 143.4, of which the chicken pick (23) holds 100; with bad weather and no
     * event the sum is 126.5. Bench (11) and coffee (20) rise from 1 and 0.1 to 9 each under those
     * conditions.
     */
    private fun pickWeightedAction(): Pair<Result, Script?> {
        val defaultWeight: Float = 1.0f
        val mushroomsWeight: Float = 0.4f
        val benchWeight: Float = if (walker.isGoodWeather()) 9.0f else defaultWeight
        val coffeeWeight: Float = if (!walker.shouldTriggerEvent()) 0.1f else 9.0f
        val chickenWeight: Float = 100.0f

        val items = arrayOf(
            Pair(defaultWeight, 0),
            Pair(defaultWeight, 1),
            Pair(defaultWeight, 2),
            Pair(defaultWeight, 3),
            Pair(defaultWeight, 4),
            Pair(defaultWeight, 5),
            Pair(defaultWeight, 6),
            Pair(defaultWeight, 7),
            Pair(defaultWeight, 8),
            Pair(defaultWeight, 9),
            Pair(mushroomsWeight, 10),
            Pair(benchWeight, 11),
            Pair(defaultWeight, 12),
            Pair(defaultWeight, 13),
            Pair(defaultWeight, 14),
            Pair(defaultWeight, 15),
            Pair(defaultWeight, 16),
            Pair(defaultWeight, 17),
            Pair(defaultWeight, 18),
            Pair(defaultWeight, 19),
            Pair(coffeeWeight, 20),
            Pair(defaultWeight, 21),
            Pair(defaultWeight, 22),
            Pair(chickenWeight, 23),
            Pair(defaultWeight, 24),
            Pair(defaultWeight, 25),
            Pair(defaultWeight, 26),
            Pair(defaultWeight, 27),
            Pair(defaultWeight, 28)
        )
        val pick = WeightedRandomPicker<Int>(items).pick()
        // Picks 7, 19, 21 and 23 can come back FAILED (no horse, preset rejects, horse busy, no
        // chickens), and tryNextAction then draws again.
        val result: Pair<Result, Script?> = when (pick) {
            0 -> Pair(Result.SUCCESS, GrandpaWorkout(this, actor, 0, walker))
            1 -> Pair(Result.SUCCESS, GrandpaWorkout(this, actor, 1, walker))
            2 -> Pair(Result.SUCCESS, GrandpaSwimming(this, actor, false, walker))
            3 -> Pair(Result.SUCCESS, GrandpaSwimming(this, actor, true, walker))
            4 -> Pair(Result.SUCCESS, WellScene(this, actor))
            5 -> Pair(Result.SUCCESS, WoodcutterGrandpa(this, actor, walker))
            6 -> Pair(Result.SUCCESS, WanderScene(this, actor, walker))
            // Runs the horse scene itself when canRun allows, setting its mode through the hook
            // before it starts.
            7 -> startGreet(getHorseActor(), 0) { script: GrandpaHomeActor ->
                applyMoveTargetA(script)
            }
            8 -> Pair(Result.SUCCESS, MushroomsScene(this, actor))
            9 -> Pair(Result.SUCCESS, GrandpaDigging(this, actor, walker))
            10 -> Pair(Result.SUCCESS, GrandpaMushrooms(this, actor, walker))
            11 -> Pair(Result.SUCCESS, GrandpaBench(this, actor, 0, walker))
            12 -> Pair(Result.SUCCESS, GrandpaShamanAction(this, actor, walker))
            13 -> Pair(Result.SUCCESS, GrandpaAppleTree(this, actor, walker))
            14 -> Pair(Result.SUCCESS, GrandpaMow(this, actor, walker))
            // The artist variant is 0 or 1.
            15 -> Pair(Result.SUCCESS, GrandpaArtist(this, actor, rng.nextInt(2)))
            16 -> Pair(Result.SUCCESS, SledGrandpaActor(this, actor, walker))
            17 -> Pair(Result.SUCCESS, GrandpaSkiing(this, actor, walker))
            18 -> Pair(Result.SUCCESS, GrandpaStroll(this, actor, walker))
            19 -> startAction(0) { script: GrandpaHomeActor ->
                applyMoveTargetB(script)
            }
            20 -> Pair(Result.SUCCESS, GrandpaCoffee(this, actor, walker))
            21 -> startHorseRide()
            22 -> Pair(Result.SUCCESS, GrandpaDogPlay(this, actor))
            23 -> resolveBest()
            24 -> buildIdleAction()
            25 -> Pair(Result.SUCCESS, GrandpaWorkout(this, actor, 2, walker))
            26 -> Pair(Result.SUCCESS, GrandpaBench(this, actor, 3, walker))
            27 -> Pair(Result.SUCCESS, GrandpaBench(this, actor, 1, walker))
            28 -> Pair(Result.SUCCESS, GrandpaBench(this, actor, 2, walker))
            else -> throw Exception("Unknown action")
        }
        return result
    }

    /**
     * Both move-target hooks set the scene's mode from the next mood state before the scene
     * starts.
     */
    private fun applyMoveTargetA(script: GrandpaHomeActor) {
        script.setMode(walker.nextMoodState())
    }

    private fun applyMoveTargetB(script: GrandpaHomeActor) {
        script.setMode(walker.nextMoodState())
    }

    /**
     * Unlike most scenes, the dog scene here is built without the mood indicator.
     */
    fun startIdle() {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaDogPlay(this, actor), onScriptDone)
    }

    fun startWalk(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(SledGrandpaActor(this, actor, walker, startStep), onScriptDone)
    }

    fun startRun(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaShamanAction(this, actor, walker, startStep), onScriptDone)
    }

    /**
     * Does not end a horse ride first, unlike the other start members.
     */
    fun playAnimation(animation: String, startStep: Int = 0) {
        updateSeason()
        runScript(GrandpaSingleAnimation(this, actor, animation, startStep), onScriptDone)
    }

    /**
     * True only while the controller sits in the wait between scenes (the active script is a
     * running WaitScript) and is not locked.
     */
    fun isCurrentEventActive(): kotlin.Boolean {
        if (inTransition) {
            return false
        }

        val current = activeScript
        return current != null && current is WaitScript && current.isRunning
    }

    fun startSit(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaSkiing(this, actor, walker, startStep), onScriptDone)
    }

    /**
     * The hook runs after canRun passes and before runScript, so it can set up the scene before it
     * starts; if canRun rejects, nothing runs and FAILED comes back.
     */
    fun startAction(startStep: Int, beforeRun: (GrandpaHomeActor) -> Unit): Pair<Result, Script?> {
        stopHorseScript()
        updateSeason()
        val script = GrandpaWalkAction(this, actor, walker, startStep)
        if (!canRun(script)) {
            return Pair(Result.FAILED, null)
        }
        beforeRun.invoke(script)
        runScript(script, onScriptDone)
        return Pair(Result.SUCCESS, script)
    }

    fun startStand(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(MushroomsScene(this, actor, startStep), onScriptDone)
    }

    fun startFollow(isAlternate: kotlin.Boolean, startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = GrandpaSwimming(this, actor, isAlternate, walker, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun startPlay(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaPlay(this, actor, walker, startStep), onScriptDone)
    }

    fun startFeed() {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = GrandpaBenchChickenFeed(this, actor)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun startLook(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = WellScene(this, actor, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun startJump(startStep: Int) {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = WanderScene(this, actor, walker, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun isLocked(): kotlin.Boolean {
        return inTransition
    }

    fun startSleep(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = WoodcutterGrandpa(this, actor, walker, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    /**
     * The workout variant is 0, 1 or 2, from the constant-seeded generator.
     */
    fun startRandomEmote(startStep: Int) {
        stopHorseScript()
        updateSeason()
        val variant = randomBag.nextInt(3)
        val script: GrandpaHomeActor = GrandpaWorkout(this, actor, variant, walker, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun startEmote(startStep: Int) {
        stopHorseScript()
        updateSeason()
        val script: GrandpaHomeActor = GrandpaWorkout(this, actor, 2, walker, startStep)
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    /**
     * Entry point of the pick loop, reached at start, after each wait and when a ride ends. While
     * locked it only schedules another wait.
     */
    fun tryNextAction() {
        if (isDisposed || !isStarted || DebugFlags.isActionsPaused) {
            return
        }
        if (inTransition) {
            startIdleLoop()
            return
        }
        updateSeason()
        // Try random picks until one fits the current conditions, then fall back to waiting
        repeat(64) {
            val result = chooseAction()
            val script = result.second as GrandpaHomeActor?
            if (script == null) {
                if (result.first == Result.SUCCESS) {
                    return
                }
            } else {
                if (canRun(script)) {
                    // Picks 7 and 19 have already run their scene through startGreet or
                    // startAction, so a running scene is not set up or run a second time.
                    if (!script.isRunning) {
                        script.setMode(walker.nextMoodState())
                        runScript(script, onScriptDone)
                    }
                    return
                }
                // A rejected scene that is already running is cancelled before the next draw.
                if (script.isRunning) {
                    script.cancel()
                }
            }
        }
        // After 64 draws with nothing accepted, the controller waits and tries again later.
        startIdleLoop()
    }

    fun startIdleLoop() {
        if (isDisposed || !isStarted) {
            return
        }
        // IntRange bounds are inclusive: village mode 4 draws from 20000..30000, other modes from
        // the default range, which in debug is 8000..8001.
        val delay = if (landscape.getVillage().mode == 4) rng.nextInt(villageSpawnRange) else rng.nextInt(
            defaultSpawnRange
        )
        val waitScript = WaitScript(delay)
        // The wait runs on the stage's ticker, not the renderer ticker set in init.
        waitScript.setTicker(landscape.getStage().ticker)
        runScript(waitScript, onSpineDone)
    }

    fun setLocked(locked: kotlin.Boolean) {
        inTransition = locked
    }

    fun getWalkerState(): MoodIndicator {
        return walker
    }

    fun getSeasonName(): String {
        return season
    }

    /** The grandpa's skin for the season and country (updateSeason). */
    fun currentSkin(): String = getSeasonName()

    /** The grandpa is not out (in the house, or no scene shows him). */
    fun isHidden(): Boolean = !actor.isVisible()

    /** The mood now (its value, 0..1). */
    fun getMoodState(): Lazy<Float> = lazyOf(walker.getMood())

    fun getCurrentScript(): Script? {
        return activeScript
    }

    /**
     * False during the wait between scenes. A GrandpaSingleAction counts when its state id is
     * 2003, 2004, 2005, 500 or 501; any other home scene only for 500 or 501.
     */
    fun isSpecialAction(): kotlin.Boolean {
        if (isCurrentEventActive()) {
            return false
        }

        val current = activeScript
        // A script that is not a GrandpaHomeActor, or none at all, never counts.
        val homeActor: WalkingActor = (current as? GrandpaHomeActor) ?: return false
        return if (homeActor is GrandpaSingleAction) {
            listOf(2003, 2004, 2005).contains(homeActor.getStateId()) || listOf(500, 501).contains(homeActor.getStateId())
        } else {
            listOf(500, 501).contains(homeActor.getStateId())
        }
    }

    /**
     * Removing the listener stops weather changes from calling resetWalker on a disposed
     * controller.
     */
    override fun doDispose() {
        super.doDispose()
        landscape.getVillage().getWeather().onChange.remove(onWeatherChange)
    }

    /**
     * Subscribes to weather changes and sets the mood from the weather now, so the first pick sees
     * a current mood. In village mode 4 or in debug the first scene follows a wait; otherwise one
     * is picked at once.
     */
    override fun doStart() {
        landscape.getVillage().getWeather().onChange.add(onWeatherChange)
        this.resetWalker()
        if (landscape.getVillage().mode == 4 || true == DebugFlags.isDebug) {
            this.startIdleLoop()
        } else {
            this.tryNextAction()
        }
        super.doStart()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // The elapsed time is divided by 1000 before decay, so a delta of 16 decays the mood by
        // the amount for 0.016.
        walker.decayMood(delta / 1000.0f)
    }

    fun startPet(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaAppleTree(this, actor, walker, startStep), onScriptDone)
    }

    fun startMoveTo(variant: Int, startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaArtist(this, actor, variant, startStep), onScriptDone)
    }

    fun startTrot(variant: Int, startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaBench(this, actor, variant, walker, startStep), onScriptDone)
    }

    fun startSniff(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaCoffee(this, actor, walker, startStep), onScriptDone)
    }

    fun startJog(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaDigging(this, actor, walker, startStep), onScriptDone)
    }

    /**
     * With no horse actor it fails before ending a ride or touching the season.
     */
    fun startGreet(horseActor: SpineActor?, startStep: Int, beforeRun: (GrandpaHomeActor) -> Unit): Pair<Result, Script?> {
        if (horseActor == null) {
            return Pair(Result.FAILED, null)
        }
        stopHorseScript()
        updateSeason()
        val script = GrandpaHorseAction(this, actor, walker, startStep)
        if (!canRun(script)) {
            return Pair(Result.FAILED, null)
        }
        beforeRun.invoke(script)
        runScript(script, onScriptDone)
        return Pair(Result.SUCCESS, script)
    }

    /**
     * Starts a rest pose at once, without canRun. At mood level 0 the normalized mood chooses
     * variant 3 or 0; at other levels the village's darkness chooses 5 or 4.
     */
    fun chooseRest() {
        if (inTransition) {
            return
        }
        updateSeason()
        val script: GrandpaHomeActor = if (walker.getMoodLevel() == 0) {
            if (FloatMath.normalize(walker.getMood(), 0.1f, 0.0f) > 0.5f) GrandpaSingleAction(
                this,
                actor,
                3
            ) else GrandpaSingleAction(this, actor, 0)
        } else {
            if (landscape.getVillage().isDark()) GrandpaSingleAction(
                this,
                actor,
                5
            ) else GrandpaSingleAction(this, actor, 4)
        }

        // Level 0 passes a flat 0.05; other levels pass the mood minus 0.1 with a floor of 0.05,
        // so mood 0.6 passes 0.5 and mood 0.12 passes 0.05.
        if (walker.getMoodLevel() == 0) {
            walker.reduceMood(0.05f)
        } else {
            walker.reduceMood(max(0.05f, walker.getMood() - 0.1f))
        }
        script.setMode(walker.nextMoodState())
        runScript(script, onScriptDone)
    }

    fun startAnimationAction(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        // The skating scene runs without a canRun check, unlike the weighted pick that also builds
        // it.
        runScript(buildIdleAction(startStep).second, onScriptDone)
    }

    /** The grandpa rides in the horse's cart or sleigh (the horse sets it for the ride); after it he picks again. */
    var isEnabled = false
        set(value) {
            // A ride ends when the value goes from true to false.
            val rideEnded = field && !value
            // His own scene ends as he gets on.
            if (value && !field) activeScript = null
            field = value
            // When a ride ends and no child script is running, the next scene is picked at once.
            if (rideEnded && childScript == null) tryNextAction()
        }

    /** Started for a ride while he runs already: he goes on as he is. */
    override fun start() {
        // Calling start again for a ride leaves a running controller as it is instead of starting
        // it afresh.
        if (!isRunning) super.start()
    }

    /** A clip of his own while he rides: [name] loops on his skeleton. */
    fun playSceneAnimation(name: String) {
        // Track 0, looping until something else replaces it.
        actor.spineObject.setAnimation(0, name, true)
    }

    /**
     * Fails when the horse has no HorseScriptController or is already riding. Otherwise riding is
     * set and SUCCESS comes back with no script, which ends tryNextAction's draws.
     */
    private fun startHorseRide(): Pair<Result, Script?> {
        val horseScript: HorseScriptController = getHorseScript() ?: return Pair(Result.FAILED, null)
        if (horseScript.isRiding()) {
            return Pair(Result.FAILED, null)
        }
        horseScript.setRiding(true)
        return Pair(Result.SUCCESS, null)
    }

    fun startBow(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaStroll(this, actor, walker, startStep), onScriptDone)
    }

    fun startBark(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaRest(this, actor, startStep), onScriptDone)
    }

    fun startNod(startStep: Int = 0) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaMow(this, actor, walker, startStep), onScriptDone)
    }

    fun startWave(startStep: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaMushrooms(this, actor, walker, startStep), onScriptDone)
    }

    /*
     * The landscape's script actions (VillageLifePart.runScriptAction): each starts the scene it
     * names, through the start member that runs that scene.
     */
    fun startDefault() = tryNextAction()
    fun startAxe() = startSleep()
    /**
     * The item goes in as the bench variant and the variant as the start step.
     */
    fun startBench(item: Int, variant: Int) = startTrot(item, variant)
    fun startBucket() = startLook()
    fun startArtist(variant: Int) = startMoveTo(variant)
    /**
     * The flag picks the alternate swimming scene.
     */
    fun startSwim(duck: Boolean) = startFollow(duck)
    fun startSki(variant: Int) = startSit(variant)
    fun startCup(variant: Int) = startSniff(variant)
    fun startScythe() = startNod()
    fun startSpade(variant: Int) = startJog(variant)
    fun startMushroom(variant: Int) = startWave(variant)
    fun startTamburin(variant: Int) = startRun(variant)
    fun startWorkout(variant: Int) = startRandomEmote(variant)
    fun startTree(variant: Int) = startPet(variant)
    fun startSleigh(variant: Int) = startWalk(variant)
    fun startSkating(variant: Int) = startAnimationAction(variant)
    fun startTurns() {
        startAction(0) { script: GrandpaHomeActor -> applyMoveTargetB(script) }
    }

    /**
     * When the scene ends, the caller's callback runs first and then the wait before the next
     * pick.
     */
    fun startDogPlay(dog: SpineActor, variant: Int, onFinish: () -> Unit) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaDogPlay(this, actor, walker, variant)) { onFinish(); startIdleLoop() }
    }

    /*
     * Scenes that only the script actions start.
     */
    fun startFishing() {
        stopHorseScript()
        updateSeason()
        // Winter gets the winter fishing scene; any other season the plain one, both from step 0.
        val winter = landscape.getVillage().getSeasonState().getSeasonName() == "winter"
        runScript(if (winter) WinterFishingActor(this, actor, 0) else GrandpaFishing(this, actor, 0), onScriptDone)
    }

    fun startPigChase() {
        stopHorseScript()
        updateSeason()
        runScript(PigPursuitScene(this, actor), onScriptDone)
    }

    fun startKite() {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaKiteScene(this, actor, 0), onScriptDone)
    }

    fun startSunbathe(variant: Int) {
        stopHorseScript()
        updateSeason()
        runScript(GrandpaSunbathe(this, actor, variant), onScriptDone)
    }

    fun startSnowman(variant: Int, onFinish: () -> Unit) {
        stopHorseScript()
        updateSeason()
        // As with the dog scene, the callback runs before the wait starts.
        runScript(GrandpaSnowman(this, actor, walker, variant)) { onFinish(); startIdleLoop() }
    }

    fun startThinking(variant: Int) = startEmote(variant)
    fun startYoga(variant: Int) = startEmote(variant)

    /** The grandpa's part after the grandma's portrait scene: he walks out and back. */
    fun afterMona(step: Int, variant: Int) = startJump(step)

    companion object {
        // In debug the wait is nearly fixed at 8000 or 8001; otherwise it matches the village
        // range.
        private val defaultSpawnRange =
            if (DebugFlags.isDebug) IntRange(
                8000,
                8001
            ) else IntRange(20000, 30000)

        private val villageSpawnRange = IntRange(20000, 30000)
    }
}
