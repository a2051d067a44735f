package armature

import animation.ArmatureHolder
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Ticker
import kotlin.math.abs

/**
 * STAND-IN for the native armature runtime's factory: the animations its armatures have, with
 * their lengths in seconds, and the names of the child armatures each armature holds.
 */
class ArmatureFactory(private val durations: Map<String, Float>, private val childNames: List<String> = emptyList()) {
    fun buildArmature(name: String): ArmatureHolder = ArmatureHolder(name, durations)

    fun buildChildren(): Map<String, ArmatureHolder> = childNames.associateWith { buildArmature(it) }
}

/**
 * STAND-IN for an armature of the native armature runtime shown in [container]. It draws nothing:
 * load() builds its armature and child armatures from the factory; the animation it is told to
 * play runs in the armature and its children, advanced by the container's stage ticker while
 * playing, and each child fires its own "loopComplete" events (ArmatureHolder). Mirroring and
 * scale go to the container.
 */
open class Armature(private val container: DisplayObject) {
    private var root: ArmatureHolder? = null
    private var children: Map<String, ArmatureHolder> = emptyMap()
    private var animationName: String? = null
    private var defaultAnimation: String? = null
    private var mirrored = false
    private var scale = 1f
    private val contextChanged = Signal()
    private var ticker: Ticker? = null
    private val tick: (Long) -> Unit = { ms -> advanceTime(ms / 1000f) }

    /** The display object whose colour transform the landscape's light sets. */
    val colorHolder: DisplayObject get() = container

    val isMirrored: Boolean get() = mirrored

    fun load(factory: ArmatureFactory) {
        root = factory.buildArmature(container.name ?: "armature")
        children = factory.buildChildren()
    }

    fun holder(): ArmatureHolder? = root

    fun getChildByName(name: String): ArmatureHolder? = children[name]

    /** Told when the armature's look changes (a new animation). */
    fun contextChanged(): Signal = contextChanged

    fun setAnimationName(name: String) {
        animationName = name
    }

    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
    }

    /** Plays the default animation in a loop. */
    fun refresh() {
        defaultAnimation?.let {
            animationName = it
            play()
        }
    }

    /** Plays the animation set by setAnimationName in a loop, in the armature and its children. */
    fun play() {
        for (holder in holders()) {
            holder.animationState().paused = false
            holder.animationState().play(animationName)
        }
        if (ticker == null) {
            ticker = container.stage?.ticker
            ticker?.onTick?.add(tick)
        }
        contextChanged.dispatch()
    }

    fun setPaused(paused: Boolean) {
        for (holder in holders()) holder.animationState().paused = paused
    }

    fun setMirrored(value: Boolean) {
        mirrored = value
        applyScale(scale)
    }

    fun applyScale(value: Float) {
        scale = value
        container.scaleX = abs(value) * if (mirrored) -1 else 1
        container.scaleY = value
    }

    fun advanceTime(seconds: Float) {
        for (holder in holders()) holder.advanceTime(seconds)
    }

    fun dispose() {
        ticker?.onTick?.remove(tick)
        ticker = null
        root = null
        children = emptyMap()
    }

    private fun holders(): List<ArmatureHolder> = listOfNotNull(root) + children.values
}
