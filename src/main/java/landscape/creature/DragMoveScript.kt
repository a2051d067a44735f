/*
 * Pointer-driven script that lets the user drag a creature vertically after an upward drag starts.
 * begin saves the creature's current script, animation speed, animation name, looping flag and
 * mirroring, takes over the creature's script slot and switches the body to a walk animation;
 * activate puts those saved values back and returns the slot to the previous script. During moves,
 * the pointer offset is converted through the parent and the projector into world coordinates, and
 * a horizontal drag ends the script. On release away from worldY 0, a ReturnToPointScript child
 * moves the creature back toward its starting world Y.
 */
package landscape.creature

import math.Vector2
import rs.lib.mp.pixi.PointerEvent
import script.Script

class DragMoveScript(creature: Creature) : CreatureScriptBase(creature) {
    private var animationSpeed = 1f
    private var animationName: String? = null
    private var wasMirrored = false
    private var loopAnimation = false
    private val dragStartLocal = Vector2()
    private val dragCurrentLocal = Vector2()
    private var previousScript: Script? = null
    private var dragVertical = false
    private lateinit var dragScreenPoint: Vector2
    private lateinit var startScreenPoint: Vector2
    private lateinit var oldWorldPoint: Vector2

    private fun onScriptDone(script: Script) {
        if (script.isFinished) return
        this.endScript()
    }

    override fun activate() {
        // Once finished, the saved animation and script are not restored again.
        if (this.isFinished) return

        creature.getBodyPart().setMirrored(wasMirrored)
        val controller = creature.getBodyPart().holder() ?: error("Required value was null.")
        val animationState = controller.animationState()
        animationState.setSpeed(animationSpeed)
        if (loopAnimation) {
            animationState.play(this.animationName)
        } else {
            animationState.setAnimation(animationName)
        }
        creature.setScript(previousScript)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        this.creature.getBodyPart().setMirrored(visible)
    }

    override fun begin() {
        super.begin()
        // An inactive creature cancels before any state is saved or the script slot is taken.
        if (!creature.isActive) {
            cancel()
            return
        }

        previousScript = creature.getScript()
        // The previous script is only deactivated, not cancelled, so activate can hand the slot
        // back to it.
        previousScript?.setActive(false)

        creature.setScript(this)
        dragScreenPoint = Vector2(creature.screenX, creature.screenY)
        // Shares the same Vector2 instance, but onPointerEvent replaces dragScreenPoint rather
        // than mutating it, so this keeps the value from begin.
        startScreenPoint = this.dragScreenPoint
        oldWorldPoint = Vector2(creature.worldX, creature.worldY)

        val controller = creature.getBodyPart().holder() ?: error("Required value was null.")
        val animationState = controller.animationState()
        // Speed, name, mirroring and looping are saved so activate can restore the exact
        // animation; with no current track, looping counts as false.
        animationSpeed = animationState.getSpeed()
        val track = animationState.currentTrack()
        animationName = track?.name()
        wasMirrored = creature.getBodyPart().isMirrored
        this.loopAnimation = animationState.currentTrack()?.isLooping() == true

        creature.getBodyPart().setDefaultAnimation("walk")
        creature.getBodyPart().refresh()
        creature.getBodyPart().setMirrored(this.shouldMirror())
    }

    override fun onPointerEvent(e: PointerEvent) {
        // Events pass through to other handlers until a vertical drag has been claimed.
        e.passThrough = !dragVertical
        // Pressing re-anchors the drag at the creature's current screen spot and cancels a running
        // return child, so the creature can be grabbed mid-return.
        if (e.isDown()) {
            val x: Float = creature.screenX
            val y: Float = creature.screenY
            dragScreenPoint = Vector2(x, y)
            val child = this.childScript
            child?.cancel()
            return
        }

        if (e.isMove()) {
            val dragStartPoint = this.pointer.dragStartPoint
            if (dragStartPoint == null) return

            if (pointer.isHorizontalDragged && !dragVertical) {
                this.endScript()
                return
            }

            val dragYDelta = e.y - dragStartPoint.coords()[1]
            // A drag is claimed only if it is vertical, not horizontal, and the pointer moved up
            // (negative y delta); once set, dragVertical stays true for the rest of this script.
            if (pointer.isVerticalDragged && !pointer.isHorizontalDragged) {
                if (dragYDelta < 0) {
                    this.dragVertical = true
                }
            }
            if (!this.dragVertical) return

            dragStartLocal.coords()[0] = dragStartPoint.coords()[0]
            dragStartLocal.coords()[1] = dragStartPoint.coords()[1]
            dragCurrentLocal.coords()[0] = e.x
            dragCurrentLocal.coords()[1] = e.y

            val parent = creature.parent ?: error("Required value was null.")
            // Both points are converted in place from global into the parent's local space.
            parent.globalToLocal(this.dragStartLocal, dragStartLocal)
            parent.globalToLocal(this.dragCurrentLocal, dragCurrentLocal)

            val dragXDelta = this.dragCurrentLocal.coords()[0] - this.dragStartLocal.coords()[0]
            val dragYDeltaLocal = this.dragCurrentLocal.coords()[1] - this.dragStartLocal.coords()[1]
            // e.g. anchor (100, 200) plus local offset (5, -30) gives screen position (105, 170).
            var x: Float = this.dragScreenPoint.coords()[0] + dragXDelta
            var y: Float = this.dragScreenPoint.coords()[1] + dragYDeltaLocal

            val projector = creature.getProjector()
            // The projector turns the screen position into world coordinates at the creature's
            // depth; without one the screen values are used as world values.
            if (projector != null) {
                x = projector.projectX(x, creature.worldZ)
                y = projector.projectY(y, creature.worldZ)
            }

            if (y < 0) y = 0f

            // Only fixed-direction creatures follow the horizontal offset; others move vertically
            // only.
            if (this.creature.isFixedDirection) {
                this.creature.worldX = x
            }

            this.creature.worldY = y

            val controller = creature.getBodyPart().holder() ?: error("Required value was null.")
            val animationState = controller.animationState()
            animationState.setSpeed(2f)
        } else if (e.isUp()) {
            // Released at worldY 0, the script ends at once with no return animation.
            if (creature.worldY == 0f) {
                this.endScript()
                return
            }
            val targetY = this.oldWorldPoint.coords()[1]
            val script: Script = ReturnToPointScript(creature, targetY)
            script.addFinishListener {
                this.onScriptDone(it)
            }
            this.setChildScript(script)
        }
    }
}
