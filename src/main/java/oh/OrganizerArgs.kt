package oh

import landscape.LandscapePart
import rs.core.task.Task2
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The village house: a Spine object (house.skel in the village's grandpa.zip) at scene point
 * ([y], [z]), [distance] away. Its door animations play in step with the characters that go in
 * and out ([playAnimation]).
 */
class OrganizerArgs(distance: Float) : LandscapePart("house") {
    var y = 0f
    var z = 0f
    var spineObject: SpineObject? = null
        private set

    init {
        setDistance(distance)
    }

    override fun createSpineLoaders(): Task2 {
        val task = SpineLoadTask(landscape.renderer, landscape.spineManager, landscape.dirPath + "/grandpa.zip", "grandpa", arrayOf("house.skel"))
        task.onFinishCallback = Task2.FinishCallback {
            val obj = task.obj ?: return@FinishCallback
            obj.name = "house"
            obj.y = y
            spineObject = obj
            if (isAttached) container.addChild(obj)
        }
        task.start()
        return task
    }

    override fun doAttach() {
        spineObject?.let { container.addChild(it) }
    }

    override fun doDetach() {
        spineObject?.let { it.parent?.removeChild(it) }
    }

    override fun doDispose() {
        spineObject?.dispose()
        spineObject = null
    }

    /** Plays [name] once on [track]; null while the house is not loaded. */
    fun playAnimation(name: String, track: Int): SpineTrackEntry? {
        val obj = spineObject?.takeIf { it.isLoaded() } ?: return null
        return obj.state.setAnimation(track, name, false)
    }

    /** Plays [name] on the first track at [timeScale]. */
    fun play(name: String, timeScale: Float, loop: Boolean) {
        playAnimation(name, 0)?.let {
            it.timeScale = timeScale
            it.isLooping = loop
        }
    }

    fun playAnimation(name: String, timeScale: Float, loop: Boolean) = play(name, timeScale, loop)

    fun transition(name: String, timeScale: Float) = play(name, timeScale, false)

    /** The house as the actor whose depth the grandpa's scenes read. */
    val actor: OrganizerArgs get() = this
    val worldZ: Float get() = z

    fun hasAnimation(name: String): Boolean = spineObject?.takeIf { it.isLoaded() }?.state?.hasAnimation(name) == true

    /** Plays [name] once at [timeScale]; its entry, null while the house is not loaded. */
    fun play(name: String, timeScale: Float): SpineTrackEntry? = playAnimation(name, 0)?.also { it.timeScale = timeScale }

    fun setAnimation(name: String, timeScale: Float, loop: Boolean) = play(name, timeScale, loop)

    fun setAnimation(name: String, timeScale: Float) = play(name, timeScale)

    fun playAnimation(name: String, timeScale: Float): SpineTrackEntry? = play(name, timeScale)

    /** Plays [name] on the first track after the clip playing there. */
    fun addAnimation(name: String, timeScale: Float, loop: Boolean) {
        val obj = spineObject?.takeIf { it.isLoaded() } ?: return
        obj.state.addAnimation(0, name, loop, 0f).timeScale = timeScale
    }
}
