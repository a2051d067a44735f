package app.actor

import util.DirectionUtil
import landscape.LandscapeSpineLoadTask
import landscape.LandscapeView
import math.Vector2
import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * Actor of a Spine character in a LandscapeView.
 * [assetName] names the Spine zip inside the landscape folder, [atlasName] and [textureNames] select
 * its atlas and textures, and [animationName], when set, is the animation used to measure the hit area.
 */
open class SpineActor(
    landscapeView: LandscapeView,
    private val body: DisplayObject = SpineObject(
        landscapeView.renderer,
        landscapeView.landscape.spineManager
    )
) : LandscapeActor(landscapeView, body) {
    var assetName = ""
    var atlasName = ""
    var textureNames = emptyArray<String>()
    var animationName: String? = null

    // 1 inverts the direction, 2 passes it through, any other value fixes it to 2
    @get:JvmName("directionModeValue") @set:JvmName("directionModeValue")
    var directionMode = 2

    fun setDirectionMode(value: Int) {
        directionMode = value
    }
    var colorTransform: rs.lib.mp.pixi.DisplayObject? = null
    val landscapeContextSignal = ObservableValue<SpineActor>()
    private val pendingTasks = mutableMapOf<Int, CompositeTask>()
    private var ownerName: String? = null
    val spineObject: SpineObject get() = content as SpineObject

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
    }

    @JvmName("getSpineObjectFn") fun getSpineObject(): SpineObject = spineObject

    fun getSpine(): SpineObject = spineObject

    @JvmName("setAssetNameFn") fun setAssetName(value: String) { assetName = value }

    /** A skeleton loaded from its owner's atlas (WalkingActor.loadSkeletonFromAtlas) comes from the owner's zip too. */
    @JvmName("setAtlasNameFn") fun setAtlasName(value: String) { atlasName = value; if (assetName.isEmpty()) assetName = value }

    @JvmName("setTextureNamesFn") fun setTextureNames(value: Array<String>) { textureNames = value }

    @JvmName("setAnimationNameFn") fun setAnimationName(value: String?) { animationName = value }

    fun setSkeletonFiles(value: Array<String>) { textureNames = value }

    /** The folder (zip) the skeleton loads from, and the atlas's. */
    fun setSkeletonDir(value: String) { assetName = value }

    fun setAtlasDir(value: String) { atlasName = value }

    fun setDefaultAnimation(value: String?) { animationName = value }

    fun load(lambda: (SpineActor) -> Unit): CompositeTask = runWhenLoaded(lambda)

    fun whenReady(lambda: (SpineActor) -> Unit): CompositeTask = runWhenLoaded(lambda)

    /** Names the actor this one belongs to; its load task is named after it. */
    fun setOwnerName(value: String) {
        ownerName = value
    }

    /** A load that finished but whose copy (posted) has not run yet leaves its carrier: it goes with the actor. */
    override fun doDispose() {
        for (task in pendingTasks.values) ((task as? SpineLoadTask)?.obj ?: (task as? LandscapeSpineLoadTask)?.obj)?.dispose()
        super.doDispose()
    }

    fun runWhenLoaded(lambda: (SpineActor) -> Unit): CompositeTask =
        loadSpineTask {
            // Skips the signal and the lambda when the actor was disposed before loading finished.
            if (!this.isDisposed) {
                landscapeContextSignal.dispatch(this)
                lambda(this)
            }
        }

    /**
     * Memoizes one load task per renderer, keyed by the renderer's hashCode, so repeated calls
     * never start a second load for that renderer. A finished task runs the callback once the
     * skeleton is copied, and a running one runs it when it finishes.
     */
    private fun loadSpineTask(callback: () -> Unit): CompositeTask {
        landscape.renderer.threadController.assertThread()
        val rendererId = landscape.renderer.hashCode()
        val task = pendingTasks[rendererId]
        if (task != null) {
            if (task.isFinished()) {
                if (spineObject.isLoaded()) callback()
                // The copy of the loaded skeleton, posted at the finish, has not run yet: run after it.
                else landscape.threadController.post { if (spineObject.isLoaded()) callback() }
            } else {
                // The first caller's finish copies the loaded skeleton in a post; this one runs
                // after it, once the skeleton is there.
                task.onFinishSignal.add { landscape.threadController.post { if (spineObject.isLoaded()) callback() } }
            }
            return task
        }

        val fileName = landscape.dirPath + "/" + assetName + ".zip"

        val isAssetFile = fileName.startsWith("assets://")

        val task2 =
            if (isAssetFile) {
                SpineLoadTask(
                    landscape.renderer,
                    landscape.spineManager,
                    fileName,
                    atlasName,
                    textureNames
                )
            } else {
                LandscapeSpineLoadTask(
                    landscape,
                    atlasName,
                    textureNames,
                    fileName,
                    0
                )
            }
        // The callback fires only for an uncancelled, successful task with a non-null object, so a
        // failed load never invokes the caller's callback.
        task2.apply {
            onFinishCallbackFun = {
                if (!isCancelled && task2.isSuccess) {
                    val spineObject1 =
                        if (isAssetFile) (task2 as SpineLoadTask).obj else (task2 as LandscapeSpineLoadTask).obj
                    if (spineObject1 != null) {
                        // The loaded object is copied into this actor's own SpineObject on the
                        // landscape thread, and only then are the hit rect and callback run, so
                        // both see the loaded skeleton.
                        landscape.threadController.post {
                            // An actor disposed while it loaded (a scene's item put away) takes no copy.
                            if (this@SpineActor.isDisposed) return@post spineObject1.dispose()
                            spineObject.copyFrom(
                                spineObject1
                            )
                            // The task's own object was only the carrier of the loaded skeleton.
                            spineObject1.dispose()
                            spineObject.scale = 1.0001f
                            spineObject.isPlaying = true
                            isZOrderUpdateEnabled = true
                            updateHitRect()
                            callback()
                        }
                    }
                }
            }
            ownerName?.let { name = "$it: $fileName" }
            start()
        }
        pendingTasks[rendererId] = task2
        return task2
    }

    fun setSpineDirection(value: Int) {
        super.direction = when (directionMode) {
            1 -> DirectionUtil.invert(value)
            2 -> value
            else -> 2
        }
    }

    /**
     * Direction as seen by the Spine assets, according to [directionMode].
     */
    fun getMappedDirection() = when (directionMode) {
        1 -> DirectionUtil.invert(super.getDirection())
        2 -> super.getDirection()
        else -> 2
    }

    // Recolors the actor when the whole context or its light changes.
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // A null event or non-LandscapeContextDelta payload throws here.
        val delta = e?.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    fun getBoneLocalPosition(name: String): Vector2 =
        spineObject.getBonePosition(name).mul(scale).apply {
            // Mirrors the bone's x by the direction's sign so the offset follows the way the actor
            // faces.
            values[0] *= DirectionUtil.sign(direction)
        }

    fun getBonePosition(name: String): Vector2 = getBoneLocalPosition(name)

    fun getBoneWorldPosition(name: String): Vector2 = getBoneLocalPosition(name).add(worldPositionXY)

    open fun updateColorTransform() {
        // Converts worldZ from pixels to meters for the color computation; for example, 200 at 100
        // pixels per meter gives 2.
        val someW = worldZ / landscapeView.projection.pixelsPerMeter
        val colorTransform = content.requestColorTransform()
        landscapeView.context.computeColorTransform(colorTransform, someW)
        content.applyColorTransform()
    }

    fun updateHitRect() {
        val bounds1 = resolveBounds()
        val scale = content.scale
        // Bounds are in unscaled skeleton units, so each edge is multiplied by the content scale;
        // for example, x = 10 at scale 0.5 gives 5.
        hitRect =
            Rectangle(bounds1.x * scale, bounds1.y * scale, bounds1.width * scale, bounds1.height * scale)
    }

    private fun resolveBounds(): Rectangle =
        if (animationName != null) {
            spineObject.state.setAnimation(0, checkNotNull(this.animationName), true)
            spineObject.update(0f)
            val bounds1 = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
            bounds1
        } else {
            spineObject.getBounds(1)
        }

    override fun doAdded() {
        super.doAdded()
        spineObject.isPlaying = this.isPlay()
        // Registered on add and removed on remove with the same function reference, so a detached
        // actor no longer recolors.
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
    }

    override fun doPlayChange(play: Boolean) {
        spineObject.isPlaying = this.isPlay()
    }
}
