package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeContent
import landscape.LandscapeView
import math.Vector2
import rs.core.event.ObservableValue
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent

/**
 * An actor of a landscape. It plays while its landscape plays, is told when it joins and leaves
 * the stage (doAdded/doRemoved), and turns a tap on it into an [onTap] event.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val landscape: LandscapeContent get() = landscapeView.landscape
    val onTap = ObservableValue<InteractionEvent>()

    val worldPositionXY: Vector2 get() = Vector2(worldX, worldY)

    init {
        onMotion.add { e ->
            if (e.isTap()) onTap.dispatch(InteractionEvent(e))
        }
    }

    fun isPlay(): Boolean = landscape.isPlay

    /** The view the actor lives in. */
    fun getContext(): LandscapeView = landscapeView

    /** Where the view's camera shows the actor's world position. */
    fun getScreenX(): Float = landscapeView.getCamera().projectX(worldX, worldZ)

    /** Moves the actor along x to where the camera shows it at [value], at its depth. */
    fun setScreenX(value: Float) {
        worldX = landscapeView.getCamera().screenToWorldX(value, worldZ)
    }

    @get:JvmName("screenXValue") @set:JvmName("screenXValue")
    var screenX: Float
        get() = getScreenX()
        set(value) = setScreenX(value)

    fun getScreenY(): Float = landscapeView.getCamera().projectY(worldY, worldZ)

    /** How far away the actor stands: worldZ in metres. */
    fun getDistanceMeters(): Float = worldZ / landscapeView.projection.pixelsPerMeter

    internal fun onPlayChange(play: Boolean) {
        doPlayChange(play)
    }

    override fun doStageAdded() {
        doAdded()
    }

    override fun doStageRemoved() {
        doRemoved()
    }

    protected open fun doAdded() {
    }

    protected open fun doRemoved() {
    }

    protected open fun doPlayChange(play: Boolean) {
    }
}
