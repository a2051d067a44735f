/*
 * Assembles and runs the home scene. The constructor creates the sky menu and region tracker.
 * doInit starts them, creates a spine manager, builds and configures the view, and adds the
 * sprites, mostly under one season part. onPrepare then sets the view layout. Play changes go to
 * the wind model and sound controller. doDispose shuts these down and destroys the spine manager.
 * Village events and shots are passed on to the life part, which the sprites around the house are
 * added to.
 */
package app.scene

import cd.SoundController
import fd.WindModel
import i5.FloatRange
import landscape.LandscapeContent
import landscape.LandscapeView
import engine.PhysicsEngine
import oc.ForegroundSprite
import qc.BalloonsSprite
import rs.core.task.Task2
import rs.core.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class HomeLandscape : LandscapeContent() {
    val isIgnorePrecip: Boolean get() = ignorePrecipFlag
    val isIgnoreSleep: Boolean get() = ignoreSleepFlag

    /**
     * These lateinit fields are assigned only in doInit; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var foregroundSprite: ForegroundSprite
    private lateinit var ballonsSprite: BalloonsSprite
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    lateinit var house: oh.OrganizerArgs
    lateinit var life: VillageLifePart

    fun getVillage(): VillageLifePart = life

    @JvmName("getLifeFn") fun getLife(): VillageLifePart = life

    /**
     * getAssetsPath, assetPath and path all return the same dirPath.
     */
    fun getAssetsPath(): String = dirPath

    val assetPath: String get() = dirPath

    /** Frees the bodies and joints a scene left in the physics world. */
    fun release() = PhysicsEngine.getManager().world.clear()

    val path: String get() = dirPath

    fun getProjector(): landscape.LandscapeCamera = view.getCamera()


    /**
     * Delegates to the inherited spineManager property, so reads and writes go straight to it. It
     * is set in doInit and reset to 0 in doDispose.
     */
    private var spineManagerId by this::spineManager

    private var ignoreSleepFlag: Boolean = false
    private var debugGridFlag: Boolean = false
    private var ignorePrecipFlag: Boolean = false

    /** Whether the actors draw the trace of their walk: with the debug grid. */
    fun isTraceEnabled(): Boolean = debugGridFlag

    /** The view's camera, which projects the world onto the view. */
    @get:JvmName("projectorValue")
    private val projector: landscape.LandscapeCamera
        get() = view.getCamera()

    /**
     * Built with the scene itself; started in doInit and disposed in doDispose.
     */
    private val skyTopMenu: SkyTopMenu = SkyTopMenu(this)
    val regionTracker: RegionTracker = RegionTracker(this)
    val regionInfo: RegionTracker get() = regionTracker

    /**
     * Draws a 100 by 100 grid of projected lines and adds two actors named "debug_gride" per step,
     * so 200 in all. Example: i = 50 gives fraction 0.5, a column at x 0 from depth 50 to 5050,
     * and a row at depth 2550 from x -2500 to 2500.
     */
    private fun addDebugGrid(container: rs.lib.mp.pixi.DisplayContainer) {
        for (i in 0..99) {
            val fraction = i.toFloat() / 100.0f
            // Columns run from x -2500 (i = 0) to 2450 (i = 99), 50 apart.
            val start = math.Vector2((fraction * 5000.0f) + -2500.0f, 50.0f)
            val end = math.Vector2((fraction * 5000.0f) + -2500.0f, 5050.0f)
            val line = rs.lib.mp.pixi.LineGraphic()
            line.setColor(16746632)
            line.setAlpha(0.8f)
            // The screen y is projected from depth alone, with x passed as 0; the screen x uses
            // both coordinates.
            line.setStart(math.Vector2(view.getCamera().projectX(start.toFloatArray()[0], start.toFloatArray()[1]), view.getCamera().projectY(0f, start.toFloatArray()[1])))
            line.setEnd(math.Vector2(view.getCamera().projectX(end.toFloatArray()[0], end.toFloatArray()[1]), view.getCamera().projectY(0f, end.toFloatArray()[1])))
            line.setThickness(0.25f)
            val actor: rs.lib.mp.pixi.DisplayObject =
                yo.lib.mp.gl.landscape.actor.LandscapeActor(view, line)
            actor.setName("debug_gride")
            container.addChild(actor)
            // Rows lie at depths from 50 to 5000, 50 apart.
            val rowStart = math.Vector2(-2500.0f, (fraction * 5000.0f) + 50.0f)
            val rowEnd = math.Vector2(2500.0f, (fraction * 5000.0f) + 50.0f)
            val rowLine = rs.lib.mp.pixi.LineGraphic()
            rowLine.setColor(16711680)
            rowLine.setAlpha(0.8f)
            rowLine.setStart(
                math.Vector2(
                    projector.projectX(
                        rowStart.toFloatArray()[0],
                        rowStart.toFloatArray()[1]
                    ), projector.projectY(0f, rowStart.toFloatArray()[1])
                )
            )
            rowLine.setEnd(
                math.Vector2(
                    projector.projectX(
                        rowEnd.toFloatArray()[0],
                        rowEnd.toFloatArray()[1]
                    ), projector.projectY(0f, rowEnd.toFloatArray()[1])
                )
            )
            rowLine.setThickness(0.25f)
            val actor2: rs.lib.mp.pixi.DisplayObject =
                yo.lib.mp.gl.landscape.actor.LandscapeActor(view, rowLine)
            actor2.setName("debug_gride")
            container.addChild(actor2)
        }
    }

    /**
     * Disposes its own components before the base class. The consistency check throws
     * IllegalStateException before destroySpineManager runs, so a failed check leaves the manager
     * alive and the id unchanged.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        skyTopMenu.dispose()
        regionTracker.dispose()
        super.doDispose()
        if (!PhysicsEngine.runtime().checkConsistency(spineManagerId)) {
            throw IllegalStateException("Check failed.")
        }
        PhysicsEngine.runtime().spine().destroySpineManager(spineManagerId)
        spineManagerId = 0L
    }

    /**
     * The order matters. The view must be set before parts are added to its rootPart. life is
     * assigned before the sprites near the house are added to it. The wind model must exist before
     * the SoundController, which takes it.
     */
    override fun doInit() {
        skyTopMenu.start()
        regionTracker.start()
        spineManagerId = PhysicsEngine.runtime().spine().createSpineManager()
        val landscapeView = LandscapeView(this)
        // Fixed view projection settings; the layout built in onPrepare uses this view's scale.
        landscapeView.setPerspective(15.0f, 2.0f)
        landscapeView.setContentScale(2.0833333f)
        landscapeView.setDepthFactor(1.0f)
        landscapeView.setLandDistance(1200.0f)
        setView(landscapeView)
        val seasonPart = oc.SeasonPart()
        seasonPart.setContainer(null)
        seasonPart.setLayerName("season")
        landscapeView.rootPart.add(seasonPart)
        // The wind model starts in the scene's current play state; later changes arrive through
        // doPlayChange.
        val wind = WindModel()
        wind.attach(context)
        wind.setPlay(isPlay)
        this.windModel = wind
        val hills = HillsRow()
        hills.setDistance(2000.0f)
        seasonPart.add(hills)
        val firs = oc.SimpleSprite("firs", 800.0f)
        firs.setLightDistance(1200.0f)
        seasonPart.add(firs)
        val lifePart = VillageLifePart(this, "life")
        lifePart.setInteractive(true)
        lifePart.setLightDistance(1200.0f)
        seasonPart.add(lifePart)
        life = lifePart
        val balloons = BalloonsSprite("balloons", "ground")
        // The flight height follows the view scale; for example, a scale of 2 gives 1344.
        balloons.setFlightHeight(672 * landscapeView.scale)
        balloons.setDistance(900.0f)
        seasonPart.add(balloons)
        this.ballonsSprite = balloons
        val birds = oc.BirdsSprite(600.0f, "birds", "ground")
        birds.species = "crow"
        birds.setAltitude(125.0f)
        birds.setDistance(850.0f)
        seasonPart.add(birds)
        val pondWater = PondWater()
        pondWater.setLightDistance(1200.0f)
        pondWater.setFreezeSeason(dd.WaterSprite.Season.WINTER)
        seasonPart.add(pondWater)
        val ground = oc.GroundSprite("ground", 300.0f, 1200.0f)
        ground.snowCovered = true
        ground.setLightDistance(1200.0f)
        seasonPart.add(ground)
        val road = oc.SimpleSprite("road", 300.0f)
        road.seasonal = true
        road.setLightDistance(1200.0f)
        seasonPart.add(road)
        val groundFront = oc.SimpleSprite("ground_front", 300.0f)
        groundFront.seasonal = true
        groundFront.setLightDistance(1200.0f)
        seasonPart.add(groundFront)
        // The fence sits at skyHeight (1700), farther than the hills' 2000 only if distances count
        // differently, so it is kept in the life part rather than the season part.
        val fence = oc.SimpleSprite("fence", skyHeight)
        lifePart.add(fence)
        // The house stands at horizonHigh (1100). Its z of 595.85 must match getDoorWorldZ, which
        // actors use as the house front.
        val houseSprite = oh.OrganizerArgs(horizonHigh)
        houseSprite.y = 384.75f
        houseSprite.z = 595.85f
        lifePart.add(houseSprite)
        house = houseSprite
        val houseGroundCover = oc.SimpleSprite("house_ground_cover", horizonHigh)
        lifePart.add(houseGroundCover)
        val garland = uc.GarlandSprite("garland_mc")
        garland.setDistance(horizonHigh)
        lifePart.add(garland)
        // These sprites are placed relative to horizonHigh: the tree at 1140, the well rocks at
        // 1030, the pond bottom at 1040 and the pond top at 1105.
        val tree = yc.NewYearTreeSprite(horizonHigh + 40.0f, "newyearTree", "pond_top")
        tree.y = 600.0f
        tree.z = 684.0f
        tree.brightness = 1f
        lifePart.add(tree)
        val wellRocks = oc.SimpleSprite("well_rocks", horizonHigh - 70.0f)
        lifePart.add(wellRocks)
        val pondBottom = oc.SimpleSprite("pond_bottom", horizonHigh - 60.0f)
        pondBottom.setUnderWater(true)
        lifePart.add(pondBottom)
        val pondTop = oc.SimpleSprite("pond_top", horizonHigh + 5.0f)
        lifePart.add(pondTop)
        // Added to the view's rootPart directly, not to the season part, and set to span 220 to
        // 600.
        val foreground = oc.ForegroundSprite("foreground")
        foreground.setScale(0.9f)
        foreground.setSpacing(30.0f)
        foreground.setRangeStart(220.0f)
        foreground.setRangeEnd(600.0f)
        foreground.texturePath = "landscape/foreground/burdocks2"
        foreground.setLightDistance(2000.0f)
        foreground.setContainer(null)
        landscapeView.rootPart.add(foreground)
        foregroundSprite = foreground

        val cloudsPart = pc.CloudsPart()
        cloudsPart.heightRange = FloatRange(500.0f, 628.0f)
        cloudsPart.distanceRange = FloatRange(1200.0f, 2000.0f)
        seasonPart.add(cloudsPart)
        // The sound controller receives the wind model and the current play state before it
        // starts.
        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    /**
     * Valid only after doInit has created the sound controller.
     */
    fun getSoundManager(): app.sound.SoundManager = soundController.soundManager

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    /**
     * When the debug grid flag is set, adds the grid to the life part's content layer each time
     * the flags resume.
     */
    override fun onResumeFlags() {
        super.onResumeFlags()
        if (debugGridFlag) {
            val life = life
            addDebugGrid(life.contentLayer)
        }
    }

    /**
     * The layout offsets scale with the view. For example, at scale 2 the shift is -260, the pivot
     * y is 1520 and the pivot x is half the scene width; near and far stay at 570 and 800.
     */
    override fun onPrepare() {
        super.onPrepare()
        val landscapeView = view
        val layout = h7.Layout()
        layout.setShiftX(view.scale * -130.0f)
        layout.setPivotX(view.sceneWidth / 2.0f)
        layout.setPivotY(view.scale * 760.0f)
        layout.setNear(570.0f)
        layout.setFar(800.0f)
        landscapeView.setLayout(layout)
    }

    /**
     * Prepares the village life part and then runs the callback synchronously, on the same call.
     */
    override fun makeShot(shotId: String, callback: Runnable) {
        life.prepareForShot()
        callback.run()
    }

    /**
     * Adds a load step only when the context has an app UI atlas task; otherwise parent gets
     * nothing from this scene.
     */
    override fun onLoadTasks(parent: CompositeTask) {
        val atlasTask = this.context.appUiAtlasTask
        if (atlasTask != null) {
            val task = rs.core.task.AuthorWindowTask(atlasTask)
            task.setOnFinishCallbackFun { event ->
                onAppUiAtlasReady(
                    atlasTask,
                    this,
                    parent,
                    event as rs.core.task.TaskEvent
                )
            }
            parent.add(task)
        }
    }

    override fun onTrackChanged(trackId: String) {
        life.onTrackChanged(trackId)
    }

    /**
     * Refreshes the life part from the full current info rather than from the delta's contents.
     */
    override fun onInfoDelta(delta: LandscapeInfoDelta) {
        life.updateFromInfo()
    }

    override fun getTasks(): List<Any> {
        return skyTopMenu.tasks()
    }

    /**
     * Depths shared across the scene: horizonHigh is 1100, horizonMid 1090, horizonLow 740 and
     * skyHeight 1700.
     */
    companion object {
        val horizonLow: Float = 740.0f
        private val horizonHigh: Float = 1100.0f
        val horizon: Float = horizonHigh
        val horizonMid: Float = horizonHigh - 10.0f
        val skyHeight: Float = 1700.0f

        /** The house door's scene z: the door is on the house's front (the house stands at z 595.85). */
        fun getDoorWorldZ(): Float = 595.85f

        /** The depth of the house's front (its door); an actor just past it draws in front of the house. */
        val horizonY: Float get() = getDoorWorldZ()

        /**
         * Does nothing if the atlas task failed. Otherwise it loads the "ui" atlas under the scene
         * path, adds it to the parent composite task and attaches it to the scene's UI.
         */
        private fun onAppUiAtlasReady(
            appUiAtlasTask: Task2,
            homeLandscape: HomeLandscape,
            parent: CompositeTask,
            it: rs.core.task.TaskEvent
        ) {
            if (!appUiAtlasTask.isSuccess()) return
            val atlas = rs.lib.mp.pixi.UiAtlas(homeLandscape.renderer, "${homeLandscape.path}/ui", 2)
            parent.add(atlas)
            homeLandscape.addChildToUi(atlas)
        }
    }
}
