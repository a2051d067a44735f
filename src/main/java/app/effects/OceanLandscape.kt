/*
 * Builds the ocean landscape. doInit creates the view, the water, life and reflection layers and
 * the birds. onLoadTasks queues downloads of the water resource and a sinking sound, wrapped in a
 * TimeoutTask of 2000. onPrepare then sizes and inserts the water layer, sets up the projector and
 * the reflection, and may add the egg part. The info's custom JSON flags sand, ice and
 * fishAndShips control the water layer and whether birds and life are in the root, and they are
 * read again on every info delta.
 */
package app.effects

import app.json.JsonHelper
import oc.BirdsSprite as BirdsPart
import device.GpuProfiler
import platform.Settings
import download.FileDownloadTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import gl.Projector
import kotlin.math.max
import landscape.ColorSet
import landscape.Palette
import landscape.LandscapeContent
import landscape.LandscapeView
import landscape.ReflectionLayer
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.Task2 as Task
import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.GlInfo
import app.core.AppContext
import sky.Sky
import water.WaterLayer
import water.WaterPreloadTask
import water.WaterResource
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : LandscapeContent() {
    lateinit var waterLayer: WaterLayer
    lateinit var life: LifeLayer
    private lateinit var birds: BirdsPart
    lateinit var reflection: ReflectionLayer
    private var loadTask: WaterResource.LoadTask? = null
    var sinkingSoundFile: FileHandle? = null
    private var hasFishAndShips = false
    lateinit var projector: Projector
    private val palette = Palette()

    fun getPalette(): Palette = palette

    /**
     * Life belongs in the root only when fishAndShips is on and it is not both winter and frozen
     * water. For example, fishAndShips on, winter and frozen removes it, while fishAndShips on in
     * summer keeps it. The early return makes calls a no-op when membership already matches.
     */
    private fun updateLifeVisibility() {
        var isFishEnabled = context.season.value == "winter"
        val isWaterVisible = isFishEnabled && waterLayer.isFrozen()
        val needFishLayer = hasFishAndShips && !isWaterVisible
        val wasFishLayer = life.parent != null
        if (needFishLayer == wasFishLayer) return
        if (needFishLayer) {
            getRoot().add(life)
        } else {
            getRoot().remove(life)
        }
    }

    /**
     * The water layer is disposed at once, but the cancel of a pending load is posted to the main
     * thread, the thread given to the ThreadSwitchTask in onLoadTasks.
     */
    override fun doDispose() {
        waterLayer.dispose()
        AppContext.getMainThread().post {
            cancelLoad(this)
        }
        super.doDispose()
    }

    override fun doInit() {
        this.setView(LandscapeView(this))

        getView().setOrigin(0f, 0f)
        getView().setZoom(1f)
        // Its projector's field of view, the eye 0.4 m above the sea: the egg hunt's eggs (70 to 150 away) float on the lower screen.
        getView().setPerspective(25f, 0.4f)

        waterLayer = WaterLayer(getView())
        life = LifeLayer(waterLayer)
        getRoot().add(life)

        birds = BirdsPart(300f, "birds", "life").also {
            it.setTopY(-100f)
            it.species = "seagull"
            it.setBottomY(0f)
            getRoot().add(it)
        }

        reflection = ReflectionLayer(context)
        if (context.mode == 4) {
            getPalette().setColors(ColorSet(-12029034, -9660233, -9261852))
        }
    }

    /**
     * This runs from onPrepare, so info must be set by then, or checkNotNull throws. Sand defaults
     * to on and ice to off when the JSON lacks them.
     */
    private fun setupWaterLayer() {
        val manifest = checkNotNull(info)
        val json = manifest.getCustomJson()
        val sand = JsonHelper.getBoolean(json, "sand", true)
        val ice = JsonHelper.getBoolean(json, "ice", false)
        val stage = getRoot().getContainer()
        val waterLayer = this@OceanLandscape.waterLayer

        waterLayer.apply {
            setReflection(reflection)

            setX(0f)
            setY(0f)
            setSize(getLandscapeWidth(), getLandscapeHeight())

            // The shader, ripples and waves follow isWaterSupported; depth also needs a high-end
            // GPU.
            val waterSupported = Companion.isWaterSupported()

            setShaderEnabled(waterSupported)
            setSand(sand)
            setSurfEnabled(false)
            setHorizonEnabled(true)

            setRipplesEnabled(waterSupported)
            setWavesEnabled(waterSupported)
            setDepthEnabled(GlInfo.isHighEnd() and waterSupported)

            setIce(ice)

            // Index 0 puts the water first in the root container's child list.
            stage.addChildAt(this, 0)
        }
    }


    override fun onPrepare() {
        setupWaterLayer()
        // The projector's vertical range runs from minus to plus the landscape height.
        projector = Projector().apply {
            setFov(25f)
            setMinY(-getLandscapeHeight().toFloat())
            setMaxY(getLandscapeHeight())
        }

        // The reflection layer becomes the view's first child, and the sky is registered as one of
        // its items.
        view.addChildAt(reflection, 0)
        val statsListener = Sky.ReflectionItem(view.sky)
        reflection.add(statsListener)

        // applySettings must come first, because updateLifeVisibility reads the hasFishAndShips
        // flag it sets.
        applySettings()
        updateLifeVisibility()
        // The egg hunt shows its egg in the sea, unless the window has it off (EggHuntOptions).
        if (context.eggHunt.isEnabled && context.enabled) {
            getRoot().add(OceanEggPart())
        }
    }

    override fun makeShot(shotId: String, callback: Runnable) {
        life.reset()
        life.prepareScreenshot()
        callback.run()
    }

    override fun onLoadTasks(parent: CompositeTask) {

        val preload = CompositeTask()

        preload.setName("OceanLandscape.preloadTask")
        val ctx = context


        // The builder chains work through callbacks. A successful water download starts a load
        // task, which is kept in loadTask so doDispose can cancel it. A successful load with
        // non-empty data installs a managed WaterResource on the water layer. Any failed step
        // returns quietly and leaves the water layer as it was. sinkingSoundFile is set only when
        // the sound download succeeds and stays null otherwise.
        val threadTask =
            ThreadSwitchTask(AppContext.getMainThread(), object : TaskBuilder {
                override fun build(): Task? {
                    val mainTask = CompositeTask()
                    mainTask.setName("Ocean.main")

                    val task = WaterResource.createDownloadTask().apply {
                        setOnFinishCallbackFun { onDownloadFinished(this, ctx) }
                    }
                    mainTask.add(task)

                    mainTask.add(AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000L).apply {
                        setOnFinishCallbackFun { onSoundDownloaded(it.getTask()) }
                    })

                    return mainTask
                }

                private fun onDownloadFinished(t: FileDownloadTask, ctx: LandscapeContext) {
                    if (!t.isSuccess()) {
                        return
                    }

                    val subTask = WaterResource.createLoadTask(ctx, FileHandle(t.getResult().getPath()))
                    subTask.setOnFinishCallbackFun { onLoadFinished(subTask, ctx) }
                    subTask.start()

                    loadTask = subTask
                }

                private fun onLoadFinished(t: WaterResource.LoadTask, ctx: LandscapeContext) {
                    if (!t.isSuccess() || t.getData().isEmpty()) {
                        return
                    }

                    val layer = waterLayer
                    val water = WaterResource(ctx, t).apply {
                        setManaged(true)
                    }
                    layer.setResource(water)
                }

                private fun onSoundDownloaded(t: Task) {
                    t as AppdataFileDownloadTask

                    if (t.isSuccess()) {
                        sinkingSoundFile = t.getResultFile()
                    }

                }
            })
        // When the thread switch starts, runTaskOnMain hands it to watchTask.
        threadTask.onStartSignal.listen { runTaskOnMain(threadTask) }

        preload.add(threadTask)
        preload.add(WaterPreloadTask(waterLayer))
        parent.add(TimeoutTask(2000, preload))
    }

    private fun runTaskOnMain(mainThreadTask: ThreadSwitchTask) {
        watchTask(mainThreadTask)
    }

    override fun onTrackChanged(trackId: String) {
        life.reset()
        life.playTrack(trackId)
    }

    override fun onInfoDelta(delta: LandscapeInfoDelta) {
        applySettings()
        updateLifeVisibility()
    }

    override fun onResumeFlags() {
        updateLifeVisibility()
    }

    private fun applySettings() {
        val manifest = checkNotNull(info)
        val json = manifest.getCustomJson()
        val sand = JsonHelper.getBoolean(json, "sand", true)
        waterLayer.setSand(sand)


        // fishAndShips defaults to on. Birds are added or removed only when their membership
        // differs from the flag, so repeated deltas never add them twice.
        hasFishAndShips = JsonHelper.getBoolean(json, "fishAndShips", true)
        if (hasFishAndShips != (birds.parent != null)) {
            if (hasFishAndShips) {
                getRoot().add(birds)
            } else {
                getRoot().remove(birds)
            }
        }
        val ice = JsonHelper.getBoolean(json, "ice", false)
        waterLayer.setIce(ice)


    }

    companion object {
        /**
         * Returns false on Android below SDK 24 whatever the GPU. When the longer screen side is
         * at least 1400, a known GPU profile scoring under 3 also returns false. For example,
         * 1080×2400 with score 2.5 gives false, while 720×1280 skips the GPU check.
         */
        fun isWaterSupported(): Boolean {
            val android = (Settings.getPlatform() == "Android" && Settings.getSdkVersion() < 24)

            val megaPixels = max(Settings.getScreenWidth(), Settings.getScreenHeight())
            var tiny = megaPixels < 1400

            if (!tiny) {
                val tier = GpuProfiler.getProfile()
                if (tier != null && tier.getScore() < 3f) return false
            }

            return !android
        }

        private fun cancelLoad(t: OceanLandscape) {
            t.loadTask?.cancel()
        }

    }
}
