/*
 * Runs the village part of a home landscape: it creates the village actors through VillageActors,
 * starts their scripts and places them on route spots. It also drives storm, rain and snowman
 * visuals from the landscape's wind, weather, season and time. createSpineLoaders must have stored
 * the door, well, stump, tree and tree add-on spines before doAfterAttach runs, since attach
 * throws if any of them is null. doAfterAttach subscribes to landscape context, sky and weather
 * changes; doDetach removes those listeners, takes the spines off their holders and disposes the
 * actors, and doDispose disposes the spines and the physics world. Many getters and properties
 * return the same objects under the different names the scene scripts use.
 */
package app.scene

import app.actor.SpineActor
import engine.PhysicsEngine
import app.cat.VillageIntroScript
import chicken.ChickenFlock
import village.cow.CowIdleScheduler
import dog.DogController
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import fonts.FontManager
import grandma.GrandmaController
import grandpa.GrandpaSceneController
import horse.HorseController
import app.json.JsonHelper
import math.RgbaColor
import math.RgbaColor as Color4
import math.MathUtil
import math.Vector2
import landscape.PartContainer
import events.EventBus
import physics.PhysicsWorld
import physics.PhysicsWorldFactory
import props.BenchController
import props.DoorController
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2 as Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spots.PositionProvider
import text.TextFieldFactory
import text.TextStyle
import app.village.tractor.TractorController
import app.core.DebugFlags
import util.DirectionUtil
import util.NumberUtil
import weather.Precipitation
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import java.util.concurrent.TimeUnit
import app.sound.SoundManager
import route.RouteGraph
import app.scene.RegionTracker
import app.scene.RegionTracker as RegionInfo

/**
 * Holds the actors created on attach as lateinit fields, so reading one before doAfterAttach
 * throws; the accessors that may run earlier test isInitialized first.
 */
class VillageLifePart(landscape: HomeLandscape, path: String) : PartContainer(path) {
    lateinit var ball: LandscapeActor
    lateinit var grandpaActor: SpineActor
    lateinit var dogActor: SpineActor
    private lateinit var catActor: SpineActor
    lateinit var horseActor: SpineActor
    lateinit var cowActor: SpineActor
    lateinit var pigActor: SpineActor
    lateinit var treeActor: SpineActor
    private lateinit var tractorActor: SpineActor
    lateinit var grandmaActor: SpineActor
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeSpine: SpineObject? = null
    private var treeAddSpine: SpineObject? = null
    private var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    private var grandpaSkinIndex = 0
    private var horseSkinCounter = 0
    private var grandmaSkinIndex = 0
    /**
     * VillageActors receives this part, so the actors and spine loaders it builds can reach the
     * part's view and container.
     */
    private val villageActors = VillageActors(this)
    private val eventBus = EventBus()
    private val precipitation = Precipitation()
    /**
     * The physics world is created from stage on the first getPhysicsWorld call, whether that
     * comes from onStart, setPhysicsPaused or doDispose.
     */
    private val physicsWorld = lazy { PhysicsWorldFactory.create(stage) }

    private val landscapeBridge = HomeLandscapeBridge(landscape)
    /**
     * findNearestSpot searches only these spot ids; the reserve list below is what pastureNodes
     * returns.
     */
    private val spotIds: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)
    private val reserveSpots: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)

    /**
     * Storm animation currently playing on the tree add-on.
     */
    private var stormAnimation: String = ""

    /**
     * The region is read once, on first use, so the skin list stays fixed for the part's lifetime:
     * five skins in the WEST region, six elsewhere.
     */
    private val nakedSkins = lazy {
        if (landscape.regionInfo.region == RegionInfo.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    /**
     * Taps are ignored while detached. The index is advanced before use, so the first tap shows
     * the skin at index 1; with six skins the taps go 1, 2, 3, 4, 5, 0.
     */
    val grandpaTapListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            grandpaSkinIndex += 1
            grandpaSkinIndex %= getNakedSkinsList().size
            grandpaActor.getSpineObject().getSkeleton().setSkin(getNakedSkinsList()[grandpaSkinIndex])
            grandpaActor.getSpineObject().getSkeleton().setToSetupPose()
        }
    }

    /**
     * Read lazily like the grandpa list: three swim skins, and the first one depends on the
     * region.
     */
    private val swimSkins = lazy {
        if (landscape.regionInfo.region == RegionInfo.Region.WEST) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }

    /**
     * With three skins, successive taps show indexes 1, 2, 0, 1, and so on.
     */
    val grandmaTapListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            grandmaSkinIndex += 1
            grandmaSkinIndex %= getSwimSkinsList().size
            grandmaActor.getSpineObject().getSkeleton().setSkin(getSwimSkinsList()[grandmaSkinIndex])
            grandmaActor.getSpineObject().getSkeleton().setToSetupPose()
        }
    }

    /**
     * The counter is read before it is incremented, so the first tap gives white, then grey,
     * brown, black, and the fifth tap gives white again.
     */
    val horseTapListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            val spineObject = horseActor.getSpineObject()
            val counter = horseSkinCounter
            horseSkinCounter = counter + 1
            when (counter % 4) {
                0 -> spineObject.getSkeleton().setSkin("white")
                1 -> spineObject.getSkeleton().setSkin("grey")
                2 -> spineObject.getSkeleton().setSkin("brown")
                3 -> spineObject.getSkeleton().setSkin("black")
            }
            // Resets the skeleton to its setup pose under the newly set skin.
            spineObject.getSkeleton().setToSetupPose()
        }
    }

    private fun getSwimSkinsList(): List<String> = swimSkins.value
    private fun getNakedSkinsList(): List<String> = nakedSkins.value
    /**
     * Casts the base landscape to HomeLandscape; the part is always built with one.
     */
    fun getVillageLandscape(): HomeLandscape = landscape as HomeLandscape
    fun getMainScene(): oh.OrganizerArgs = getVillageLandscape().house
    fun getSpotIdsList(): List<Int> = spotIds
    fun getReserveSpotsList(): List<Int> = reserveSpots
    fun getSpotIds(): List<Int> = spotIds
    fun getReserveSpots(): List<Int> = reserveSpots
    fun getChildContainer(): rs.lib.mp.pixi.Container = getContainer()
    fun getSceneFactory(): VillageActors = villageActors
    fun getPositionProvider(): PositionProvider = landscapeBridge.positionProvider
    fun getPhysicsWorld(): PhysicsWorld = physicsWorld.value
    fun getPrecipitation(): Precipitation = precipitation
    fun getTreeSpine(): SpineObject? = treeSpine
    fun getEventBus(): EventBus = eventBus
    val sceneAnimator: oh.OrganizerArgs get() = getMainScene()
    fun getHorse(): SpineActor = horseActor
    fun getCow(): SpineActor = cowActor
    fun getGrandpa(): SpineActor = grandpaActor
    /** Who sits beside the grandpa on the bench: the grandma. */
    fun getBenchNeighbor(): SpineActor = grandmaActor
    fun getBench(): BenchSeats = bench
    private val bench = BenchSeats()
    /**
     * Returns null before attach has created the horse, instead of throwing the way getHorse does.
     */
    @JvmName("getHorseActorOrNull") fun getHorseActor(): SpineActor? = if (this::horseActor.isInitialized) horseActor else null
    @get:JvmName("chickensFlock") val chickens: ChickenFlock get() = chickenFlock
    /**
     * Keeps only the chickens whose script is a ChickenActor; chickens with no script or another
     * script are dropped.
     */
    fun getChickens(): List<game.chicken.ChickenActor> = chickenFlock.chickens.mapNotNull { it.getScript() as? game.chicken.ChickenActor }
    fun getRouteGraph(): RouteGraph = getPositionProvider().routeGraph
    fun getSoundManager(): SoundManager = getVillageLandscape().getSoundManager()
    fun getDoor(): DoorController = doorController
    fun getRegionTracker(): RegionTracker = getVillageLandscape().regionTracker
    @get:JvmName("positionProviderValue") val positionProvider: PositionProvider get() = getPositionProvider()
    @get:JvmName("villageLandscapeValue") val villageLandscape: HomeLandscape get() = getVillageLandscape()
    @get:JvmName("sceneFactoryValue") val sceneFactory: VillageActors get() = getSceneFactory()
    /**
     * Pasture nodes are the reserve spot list, not the spots that findNearestSpot searches.
     */
    val pastureNodes: List<Int> get() = getReserveSpotsList()
    /** Where a walker puts an actor it brings (the horse's cart or sleigh). */
    val worldLayer: Container get() = getContentContainer()
    val routeFinder: PositionProvider get() = getPositionProvider()
    /** The horse's spots: the spot data names no pasture apart, so all of them. */
    val spawnNodes: List<Int> get() = getRouteGraph().getNodeIds()
    val exitNodes: List<Int> get() = spawnNodes
    val spineObject: SpineObject? get() = getTreeSpine()
    val nakedSkinListener: EventListener<InteractionEvent> get() = grandpaTapListener
    val swimSkinListener: EventListener<InteractionEvent> get() = grandmaTapListener
    /** The route builder (RouteGraph.createRoute), the pause and the part's container, under the scenes' names. */
    val routeFactory: RouteGraph get() = getRouteGraph()
    /**
     * Paused is simply the inverse of the part's play state.
     */
    val paused: Boolean get() = !isPlay()
    val scene: Container get() = getContainer()
    val content: Container get() = getContainer()
    /** The house (its door's clips) and the sound mixer, under the swimming scene's names. */
    val home: oh.OrganizerArgs get() = getMainScene()
    @get:JvmName("soundManagerValue") val soundManager: SoundManager get() = getSoundManager()
    /** The village's routes (RouteGraph.buildRoute), from the house door's node. */
    fun createRouteGraph(): RouteGraph = getRouteGraph()
    /**
     * The start node is a fixed route node id.
     */
    val startNode: Int get() = 2

    /** A shot shows the village without the debug ball. */
    fun prepareForShot() {
        // The ball exists only after createBall has run during attach, so the check lets a shot be
        // prepared before attach.
        if (this::ball.isInitialized) ball.visible = false
    }

    /** The landscape's info has changed: the snowman shows while it is recent. */
    fun updateFromInfo() {
        // When the snowman spine was never loaded, this does nothing.
        snowmanSpine?.visible = isSnowmanRecent()
    }

    /**
     * Rain starts only if it is not already playing, so repeated weather notices do not restart
     * it; any other precipitation stops the rain.
     */
    private fun onWeatherChange(e: Any?) {
        if (view.context.weather.current.precipitation.isRain()) {
            if (!this.precipitation.isPlaying("rain")) {
                this.precipitation.play(Precipitation.EventMessage("rain", null), 8000)
            }
        } else {
            this.precipitation.stop("rain")
        }
    }

    /**
     * Removes the spine only when the named child is a live Actor and a spine was loaded; a
     * missing or non-Actor child makes this a no-op.
     */
    private fun detachSpine(e: DisplayObject?, spine: SpineObject?) {
        val container = e as? Actor ?: return
        if (!container.isDisposed && spine != null) {
            container.removeChild(spine)
        }
    }

    fun onTrackChanged(trackId: String) {
        refreshTrack()
    }

    private fun refreshTrack() {
    }

    override fun setPhysicsPaused(value: Boolean) {
        // Physics runs exactly when the part is not paused.
        getPhysicsWorld().setPlay(!value)
    }

    /**
     * Returns false when detached, when the grandpa has no script, for a null id or for an unknown
     * id; every known id returns true. The grandpa script is cast lazily, so branches for other
     * actors never perform that cast.
     */
    override fun runScriptAction(actionId: String?): Boolean {
        if (!this.isAttached || this.grandpaActor.getScript() == null || actionId == null) return false
        val grandpaScript by lazy { this.grandpaActor.getScript() as GrandpaSceneController }
        when (actionId) {
            "a" -> {
                grandpaScript.startDefault()
                return true
            }
            "axe" -> {
                grandpaScript.startAxe()
                return true
            }
            "book" -> {
                // The four bench actions differ only in the first argument: book 3, bench 0,
                // guitar 1, balalayka 2.
                grandpaScript.startBench(3, 1)
                return true
            }
            "bench" -> {
                grandpaScript.startBench(0, 1)
                return true
            }
            "guitar" -> {
                grandpaScript.startBench(1, 1)
                return true
            }
            "balalayka" -> {
                grandpaScript.startBench(2, 1)
                return true
            }
            "bucket" -> {
                grandpaScript.startBucket()
                return true
            }
            "c" -> {
                // The cat is created on attach, but its script runs only when cat debugging is
                // enabled, so these branches call the script only when it is present.
                if (this::catActor.isInitialized) {
                    (this.catActor.getScript() as? VillageIntroScript)?.startDefault()
                }
                // Returns true even when the cat has no script and nothing starts.
                return true
            }
            "cat" -> {
                if (this::catActor.isInitialized) {
                    (this.catActor.getScript() as? VillageIntroScript)?.startAction()
                }
                return true
            }
            "cat_turns" -> {
                if (this::catActor.isInitialized) {
                    (this.catActor.getScript() as? VillageIntroScript)?.startTurns()
                }
                return true
            }
            "cow" -> {
                (this.cowActor.getScript() as CowIdleScheduler).startAction()
                return true
            }
            "b" -> {
                (this.grandmaActor.getScript() as GrandmaController).startDefault(1)
                return true
            }
            "artist" -> {
                grandpaScript.startArtist(0)
                return true
            }
            "d" -> {
                (this.dogActor.getScript() as DogController).startDefault()
                return true
            }
            "dog" -> {
                (this.dogActor.getScript() as DogController).startAction()
                return true
            }
            "dog_play" -> grandpaScript.startDogPlay(this.dogActor, kotlin.random.Random.nextInt(3)) { }
            "cart" -> {
                // In winter the horse action uses car type 4 or 5; in other seasons it uses 2 or
                // 3, chosen at random.
                val path = if (view.context.season.value == "winter") listOf(4, 5) else listOf(2, 3)
                val carType: Int = path.random()
                (this.horseActor.getScript() as HorseController).startAction(carType, true)
            }
            "fish" -> {
                grandpaScript.startFishing()
                return true
            }
            "duck" -> {
                grandpaScript.startSwim(true)
                return true
            }
            "ski" -> grandpaScript.startSki(1)
            "pig_chase" -> {
                grandpaScript.startPigChase()
                return true
            }
            "swim" -> {
                grandpaScript.startSwim(false)
                return true
            }
            "cup" -> {
                grandpaScript.startCup(kotlin.random.Random.nextInt(3))
                return true
            }
            "scythe" -> {
                grandpaScript.startScythe()
                return true
            }
            "kite" -> {
                grandpaScript.startKite()
                return true
            }
            "horse" -> {
                // Picks horse action type 0, 1 or 6 at random.
                val horseType: Int = mutableListOf(0, 1, 6).random()
                (this.horseActor.getScript() as HorseController).startAction(horseType, true)
            }
            "spade" -> grandpaScript.startSpade(1)
            "sunbathe" -> grandpaScript.startSunbathe(1)
            "mushroom" -> grandpaScript.startMushroom(1)
            "tamburin" -> grandpaScript.startTamburin(1)
            "workout" -> grandpaScript.startWorkout(1)
            "thinking" -> grandpaScript.startThinking(1)
            "yoga" -> grandpaScript.startYoga(1)
            "turns" -> grandpaScript.startTurns()
            "tree" -> grandpaScript.startTree(1)
            "mona" -> (this.grandmaActor.getScript() as GrandmaController).startMona(kotlin.random.Random.nextInt(3)) { this.finishGrandmaScene() }
            "milk" -> (this.grandmaActor.getScript() as GrandmaController).startMilking(2)
            "sleigh" -> grandpaScript.startSleigh(1)
            "skating" -> grandpaScript.startSkating(1)
            "snowman" -> grandpaScript.startSnowman(kotlin.random.Random.nextInt(3)) { }
            "tractor" -> (this.tractorActor.getScript() as TractorController).startDrive(1)
            else -> return false
        }
        // Single-expression branches and the cart and horse branches fall through to here.
        return true
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        log("LifePart.doAfterAttach()")
        // Prepares the container before any actor is added to it.
        ActorUtil.prepare(container)

        // The ball and spot positions are set up before the actors are created; the storm name is
        // reset so the first onSkyChange starts whatever animation the current wind calls for.
        this.createBall()
        this.reloadPositions()
        this.stormAnimation = ""

        // doDetach removes these three listeners through bound references to the same functions,
        // which Kotlin treats as equal.
        this.landscape.context.onChange.add(this::onLandscapeContextChange)

        this.landscape.view.sky.onChange.add(this::onSkyChange)
        this.landscape.view.context.weather.onChange.add(this::onWeatherChange)

        // Controllers and actors are built fresh on each attach and replace those from any earlier
        // attach.
        doorController = DoorController(view)
        benchController = BenchController(view)
        chickenFlock = ChickenFlock(view)
        grandpaActor = villageActors.createGrandpa()
        dogActor = villageActors.createDog()
        horseActor = villageActors.createHorse()
        cowActor = villageActors.createCow()
        pigActor = villageActors.createPig()
        catActor = villageActors.createCat()
        tractorActor = villageActors.createTractor()
        grandmaActor = villageActors.createGrandma()
        villageActors.createExtras()
        // The horse script always runs, even with noScripts set; the other scripts and the
        // chickens start only without noScripts, and the cat also needs catEnabled.
        this.horseActor.runScript(HorseController(this.horseActor))
        if (!DebugFlags.noScripts) {
            this.dogActor.runScript(DogController(this.dogActor))
            this.cowActor.runScript(CowIdleScheduler(this.cowActor))
            this.tractorActor.runScript(TractorController(this.tractorActor))
            this.grandmaActor.runScript(GrandmaController(this.grandmaActor))
            if (DebugFlags.catEnabled) {
                this.catActor.runScript(VillageIntroScript(this.catActor))
            }

            this.chickenFlock.start()
        }

        // arrange spine objects
        villageActors.attachDoor(this.doorSpine ?: error("Required value was null."))
        // Each required spine must have been stored by its loader callback, otherwise attach fails
        // here; the snowman is optional and is passed as nullable.
        villageActors.attachWell(this.wellSpine ?: error("Required value was null."))
        villageActors.attachStump(this.stumpSpine ?: error("Required value was null."))
        // The tree actor is whatever attachTree returns for the loaded tree spine.
        this.treeActor = villageActors.attachTree(this.treeSpine ?: error("Required value was null."))
        villageActors.attachTreeAdd(this.treeAddSpine ?: error("Required value was null."))
        villageActors.attachSnowman(this.snowmanSpine)
        // Applies the current wind once at once instead of waiting for the first sky change.
        onSkyChange(null)
    }

    private fun setDoorSpine(spineObject: SpineObject?) {
        // The setters reject a null result from a loader with IllegalStateException, so a failed
        // load surfaces when its callback runs.
        this.doorSpine = checkNotNull(spineObject)
    }

    private fun setWellSpine(spineObject: SpineObject?) {
        this.wellSpine = checkNotNull(spineObject)
    }

    private fun setStumpSpine(spineObject: SpineObject?) {
        this.stumpSpine = checkNotNull(spineObject)
    }

    private fun setTreeSpine(spineObject: SpineObject?) {
        this.treeSpine = checkNotNull(spineObject)
    }

    private fun setTreeAddSpine(spineObject: SpineObject?) {
        this.treeAddSpine = checkNotNull(spineObject)
    }

    /**
     * Unlike the other setters, the snowman setters accept null.
     */
    fun setSnowman(spineObject: SpineObject?) = setSnowmanSpine(spineObject)

    fun setSnowmanSpine(spineObject: SpineObject?) {
        this.snowmanSpine = spineObject
    }

    fun reloadPositions() {
        landscapeBridge.reload()
    }

    override fun doDetach() {
        log("LifePart.doDetach()")

        // Spines are taken off their holders before disposeActors clears the container, and
        // doDispose disposes them itself. The snowman holder is found with the recursive lookup
        // that may return null.
        detachSpine(container.getChildByName("door_spn"), this.doorSpine)
        detachSpine(container.getChildByName("well_spn"), this.wellSpine)
        detachSpine(container.getChildByName("stump_spn"), this.stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), this.treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), this.treeAddSpine)
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), this.snowmanSpine)

        disposeActors()

        this.landscape.context.onChange.remove(this::onLandscapeContextChange)
        this.landscape.view.sky.onChange.remove(this::onSkyChange)
        this.landscape.view.context.weather.onChange.remove(this::onWeatherChange)

        // Stops every precipitation effect and then clears it, so nothing keeps playing after
        // detach.
        this.precipitation.stopAll()
        this.precipitation.clear()
    }

    override fun doDispose() {
        log("LifePart.doDispose()")
        // Throws when the part is already marked disposed.
        if (this.isDisposed) throw IllegalStateException("LifePart is already disposed")
        this.doorSpine?.dispose()
        this.wellSpine?.dispose()
        this.stumpSpine?.dispose()
        this.treeSpine?.dispose()
        this.treeAddSpine?.dispose()
        this.snowmanSpine?.dispose()
        // If physics was never used, this call first creates the world and then disposes it.
        getPhysicsWorld().dispose()

        super.doDispose()
        // After the base disposal, the engine runtime must report a consistent state for the
        // landscape's spine manager, otherwise this throws.
        if (!PhysicsEngine.instance.getRuntime().checkConsistency(this.landscape.spineManager)) throw IllegalStateException("Check failed.")
    }

    override fun onStart() {
        // Makes the physics world follow the part's play state when the part starts.
        getPhysicsWorld().setPlay(isPlay())
        if (!PhysicsEngine.instance.getRuntime().checkConsistency(this.landscape.spineManager)) throw IllegalStateException("Check failed.")
    }

    /**
     * Each placer runs once its actor is ready. All five actors must already exist, so this may
     * only be called after doAfterAttach.
     */
    fun bindActorCallbacks() {
        this.grandmaActor.whenReady { placeBench(it) }
        this.grandpaActor.whenReady { placeSleepingBench(it) }
        this.dogActor.whenReady { placeLyingAnimal(it) }
        this.catActor.whenReady { placeTree(it) }
        this.cowActor.whenReady { actor -> this.placeGrazingAnimal(actor) }
    }

    /**
     * Puts the actor 40 units left of spot 34 and freezes the bench idle pose at frame 0. Time
     * scale 0 holds the pose, and frame / 30 gives the track time in seconds.
     */
    private fun placeBench(actor: SpineActor) {
        val point = getPositionProvider().getSpot(34).position
        actor.setWorldX(point.data[0] - 40.0f)
        actor.setWorldY(-10.0f)
        actor.setWorldZ(point.data[1] + 1.0f)
        actor.setVisible(true)
        actor.setDirection(2)
        val spineObject: SpineObject = actor.getSpineObject()
        val trackEntry = spineObject.setAnimation(0, "bench/idle", false)
        trackEntry.setTimeScale(0.0f)
        val frame = 0
        trackEntry.setTrackTime(frame / 30.0f)
    }

    /**
     * Same bench spot, but 20 units right of it, which is 60 units right of the grandma; frame 60
     * / 30 holds the sleep-start pose at 2.0 seconds.
     */
    private fun placeSleepingBench(actor: SpineActor) {
        val point = getPositionProvider().getSpot(34).position
        actor.setWorldX(point.data[0] + 20.0f)
        actor.setWorldY(0.0f)
        actor.setWorldZ(point.data[1] + 1.0f)
        actor.setVisible(true)
        actor.setDirection(2)
        val spineObject: SpineObject = actor.getSpineObject()
        val trackEntry = spineObject.setAnimation(0, "bench/bench_sleep_start", false)
        trackEntry.setTimeScale(0.0f)
        val frame = 60
        trackEntry.setTrackTime(frame / 30.0f)
    }

    /**
     * Puts the actor 30 units right of spot 5 and leaves its height unchanged, frozen in the lying
     * pose.
     */
    private fun placeLyingAnimal(actor: SpineActor) {
        val point = getPositionProvider().getSpot(5).position
        actor.setWorldX(point.data[0] + 30.0f)
        actor.setWorldZ(point.data[1])
        actor.setVisible(true)
        actor.setDirection(2)
        val spineObject: SpineObject = actor.getSpineObject()
        val trackEntry = spineObject.setAnimation(0, "idle/lie_default", false)
        trackEntry.setTimeScale(0.0f)
        val frame = 0
        trackEntry.setTrackTime(frame / 30.0f)
    }

    /**
     * Puts the actor exactly on spot 8, facing direction 1, frozen in the tree idle pose.
     */
    private fun placeTree(actor: SpineActor) {
        val point = getPositionProvider().getSpot(8).position
        actor.setWorldX(point.data[0])
        actor.setWorldZ(point.data[1])
        actor.setVisible(true)
        actor.setDirection(1)
        val spineObject: SpineObject = actor.getSpineObject()
        val trackEntry = spineObject.setAnimation(0, "idle/tree_idle", false)
        trackEntry.setTimeScale(0.0f)
        val frame = 0
        trackEntry.setTrackTime(frame / 30.0f)
    }

    /**
     * Puts the actor 150 units right of spot 42. Its color transform is computed from its distance
     * with the "ground" setting before the grazing pose is frozen.
     */
    private fun placeGrazingAnimal(actor: SpineActor) {
        val point = getPositionProvider().getSpot(42).position
        actor.setWorldX(point.data[0] + 150.0f)
        actor.setWorldZ(point.data[1])
        actor.setVisible(true)
        actor.setDirection(1)
        val spineObject: SpineObject = actor.getSpineObject()
        val colorTransform: rs.lib.mp.pixi.ColorTransform = spineObject.requestColorTransform()
        view.context.computeColorTransform(colorTransform, actor.getDistanceMeters(), "ground")
        spineObject.applyColorTransform()
        val trackEntry = spineObject.setAnimation(0, "pasture/default_head_pinching_grass", false)
        trackEntry.setTimeScale(0.0f)
        val frame = 0
        trackEntry.setTrackTime(frame / 30.0f)
    }

    /**
     * Runs when the grandma's mona action finishes and hands control to the grandpa script's
     * afterMona.
     */
    private fun finishGrandmaScene() {
        (this.grandpaActor.getScript() as GrandpaSceneController).afterMona(1, 2)
    }

    /**
     * Builds a debug marker: a circle of radius 20 with a text field 10 units to its right, whose
     * pivot Y is copied from the circle.
     */
    private fun createBall() {
        val sphere = Circle().apply {
            setColor(16776960)
            setRadius(20.0f)
        }
        ball = LandscapeActor(view, sphere)
        ball.setName("ball")
        ball.setZOrderUpdateEnabled(true)
        val quadSprite = TextStyle(FontManager.defaultFont(), 15).let {
            TextFieldFactory.create(it)
        }
        quadSprite.setText("")
        quadSprite.setX(10.0f)
        quadSprite.setPivotY(sphere.getPivotY())
        ball.addChild(quadSprite)
        container.addChild(ball)
        ball.setWorldZ(250.0f)
        ball.setWorldX(0.0f)
        ball.setWorldY(0.0f)
    }

    private fun onLandscapeContextChange(e: DeltaEvent) {
        // Updates the chickens only when the delta marks a full change or a light change; every
        // other context change is ignored.
        if (!(e.delta as LandscapeContextDelta).all && !(e.delta as LandscapeContextDelta).light) return
        this.chickenFlock.update()
    }

    private fun onSkyChange(e: DeltaEvent?) {
        // The sign gives the wind direction and the absolute value its speed. For 7.5: 0.6125 *
        // 56.25 / 137.8125 = 0.25; 15 or more clamps to 1. The divisor is 0.6125 * 15 * 15.
        val vProj: Float = Math.signum(this.landscape.context.windSpeed)
        val proj: Float = Math.abs(this.landscape.context.windSpeed)
        // wind pressure 0.6125 * v^2, reaching full strength at 15 m/s
        val blend: Float = Math.min(Math.max(0.6125f * (proj * proj) / 137.8125f, 0.0f), 1.0f)
        // Without a loaded tree spine, or with nothing on track 1, the storm is skipped.
        val treeSpineObject = this.treeSpine ?: return
        val trackState1 = treeSpineObject.takeIf { it.isLoaded() }?.state ?: return
        val track1 = trackState1.getCurrent(1) ?: return
        // Track 1's alpha is the blend with the sign flipped: wind +7.5 gives -0.25 and wind -7.5
        // gives 0.25.
        track1.setAlpha(-vProj * blend)
        val snowSpine = this.container.getChildByName("tree_add_spn")
        val snowActor = snowSpine as? Actor ?: return
        val treeAddSpineObject = this.treeAddSpine ?: return
        val treeState = treeAddSpineObject.takeIf { it.isLoaded() }?.state ?: return
        // Positive wind gives direction 1; zero or negative wind gives 2.
        snowActor.setDirection(if ((vProj > 0.0f)) 1 else 2)
        var trackEntry: SpineTrackEntry? = treeState.getCurrent(0)
        // Below 0.2 there is no storm; below 0.333 the first level plays, below 0.666 the second,
        // and above that the third. Winter uses snow and other seasons use leaves, so blend 0.25
        // in winter gives winter_storm_snow.
        val animationName: String = if (this.landscape.context.season.value == ("winter")) if (blend < 0.2f) "" else if (blend < 0.333f) "winter_storm_snow" else if (blend < 0.666f) "winter_storm_snow2" else "winter_storm_snow3" else if (blend < 0.2f) "" else if (blend < 0.333f) "autumn_storm_leaf" else if (blend < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"

        // When calm, looping is turned off so the current storm entry plays out instead of being
        // cut. Clearing the name makes the next gust start a fresh entry.
        if (animationName == "") {
            this.stormAnimation = ""
            if (trackEntry == null) return
            trackEntry.setLoop(false)
        } else {
            // The animation is set only when the level changes, so repeated sky changes at the
            // same level do not restart the loop.
            if (this.stormAnimation != animationName) {
                this.stormAnimation = animationName
                trackEntry = treeState.setAnimation(0, animationName, true)
            }
        }
        // The time scale goes either to the new entry or, when calm, to the entry that is winding
        // down.
        trackEntry?.setTimeScale(0.35f + 1.2f * MathUtil.normalize(blend, 0.2f, 1.0f))
    }

    /**
     * The chickens are cleared and the container's children disposed first. Each actor is then
     * disposed only if it is not already, and the cat and grandma are also checked for
     * initialization.
     */
    private fun disposeActors() {
        this.chickenFlock.clear()
        this.container.disposeChildren()
        if (!this.dogActor.isDisposed) this.dogActor.dispose()
        if (this::catActor.isInitialized) {
            if (!this.catActor.isDisposed) this.catActor.dispose()
        }
        if (!this.horseActor.isDisposed) this.horseActor.dispose()
        if (!this.cowActor.isDisposed) this.cowActor.dispose()
        if (!this.pigActor.isDisposed) this.pigActor.dispose()
        if (!this.tractorActor.isDisposed) this.tractorActor.dispose()
        if (this::grandmaActor.isInitialized && !this.grandmaActor.isDisposed) this.grandmaActor.dispose()
        if (!this.grandpaActor.isDisposed) this.grandpaActor.dispose()
    }

    override fun createSpineLoaders(): Task {
        // Five spine loads are always queued, and the snowman only while it is recent. Each
        // callback stores its spine through a setter, and the started task is returned so the
        // caller can wait for it.
        val tasks = CompositeTask()
        tasks.add(villageActors.loadDoor { spineObject ->
            this.setDoorSpine(spineObject)
        })
        tasks.add(villageActors.loadWell { spineObject ->
            this.setWellSpine(spineObject)
        })
        tasks.add(villageActors.loadStump { spineObject ->
            this.setStumpSpine(spineObject)
        })
        tasks.add(villageActors.loadTree { spineObject ->
            this.setTreeSpine(spineObject)
        })
        tasks.add(villageActors.loadTreeAdd { spineObject ->
            this.setTreeAddSpine(spineObject)
        })
        if (this.isSnowmanRecent()) {
            tasks.add(villageActors.loadSnowman { spineObject ->
                this.setSnowmanSpine(spineObject)
            })
        }
        tasks.start()
        return tasks
    }

    private fun isSnowmanRecent(): Boolean {
        // Compares the landscape clock with the stored build time; a week is 604,800,000 ms.
        val millis = view.context.time.value
        val ts = JsonHelper.getLong(this.landscape.info?.customJson, "snowman_build_timestamp", 0L)
        val diff = millis - ts
        val weekMillis = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS)
        // Exactly seven days still counts as recent, and a build time later than the clock gives a
        // negative difference, which also counts as recent.
        return diff <= weekMillis
    }

    fun getShadowColor(): Color4 {
        // Winter shadows use a different tint and about half the alpha of the black shadow used in
        // other seasons.
        return if (view.context.season.value == "winter") Color4(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        else Color4(0.0f, 0.0f, 0.0f, 0.27450982f)
    }

    @get:JvmName("shadowColorValue")
    val shadowColor: Color4
        get() = getShadowColor()

    /**
     * Returns the searched spot nearest on the x axis that lies on the side given by direction and
     * at least minDistance away, or -1 if none qualifies.
     */
    fun findNearestSpot(pos: Vector2, direction: Int, minDistance: Float): Int {
        var closest = Float.MAX_VALUE
        var nearest = -1
        for (spotId in this.spotIds) {
            val dx = getPositionProvider().getSpot(spotId).position.data[0] - pos.data[0]
            // Because a distance equal to the current best is accepted, a later spot in the list
            // wins a tie.
            if (DirectionUtil.toSign(direction) == NumberUtil.signOf(dx) && !(Math.abs(dx) < minDistance) && !(Math.abs(dx) > closest)) {
                closest = Math.abs(dx)
                nearest = spotId
            }
        }
        return nearest
    }
}
