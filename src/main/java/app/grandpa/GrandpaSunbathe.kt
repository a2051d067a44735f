/*
 * Drives a sunbathing routine for a Spine actor. setUpActor picks one of three randomly offset
 * spots, then either places the actor there directly or queues movement commands, and finally
 * starts state 2000. setState maps states 2000 to 2006 onto animNames and zeroes horizontal
 * velocity. Whenever the queue empties, onCommandsEmpty picks a weighted next pose, and while
 * lying on the stomach it chooses between staying and rolling back. Once rain is flagged or
 * elapsed passes 120, it rolls back if needed and queues the end sequence.
 */
package app.grandpa

import app.actor.SpineActor
import collection.CollectionUtil
import app.core.DebugFlags
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import util.WeightedRandomPicker
import rs.core.log
import util.WeightedItem

class GrandpaSunbathe(controller: SceneController, actor: SpineActor, value: Int = 0) :
    GrandpaHomeActor("grandpa_sunbathe", controller, actor, value), EventListener {
    private var isRaining = false

    /**
     * With a playbackSpeed of 1, sunbathe animations run at 0.75.
     */
    private val speedScale: Float = 0.75f / playbackSpeed

    private val animNames = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.enabled && isDebug) log("===" + actor.name + ".setState(" + this.getCmdName(state) + ", " + param + ")")
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        currentState = state
        stateParam = param
        when (state) {
            // The index is state minus 2000, so 2004 plays idle_stomach, 2005 rotation and 2006
            // rotation2.
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                val name = this.animNames[state - 2000]
                playAnimation(0, name, false)
                // Zeroes x and z velocity so every pose holds the actor in place.
                velocity.coords[0] = 0f
                velocity.coords[2] = 0f
            }
        }
    }

    override fun getRotationAnimation(walkAnim: String, resolved: Boolean): String? {
        if (walkAnim == animNames[1]) {
            return if (resolved) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.getRotationAnimation(walkAnim, resolved)
    }

    override fun onCommandsEmpty() {
        val rotations = arrayOf(
            animNames[4],
            animNames[5]
        )
        // True when track 0 is currently playing idle_stomach or rotation, meaning the actor is
        // face down.
        val isRotatingOrBelly = CollectionUtil.listOf(rotations).contains(currentAnimNames[0])
        if (isRaining || elapsed > 120f) {
            if (isRotatingOrBelly) {
                // A face-down actor first rolls back with rotation2 before the end animation.
                this.addCmd(2006, 0)
            }
            this.addCmd(2001, 0)
            this.addCmd(14, 2)
            this.addCmd(18)
            this.addCmd(500, 0)
            this.addCmd(5, 0)
            return
        } else if (isRotatingOrBelly) {
            // From face down, the actor stays there 3 times in 4 (2004) and rolls back once in 4
            // (2006).
            val n2 = WeightedRandomPicker(
                arrayOf(
                    WeightedItem(3f, 0),
                    WeightedItem(1f, 1)
                )
            ).pick()
            if (n2 == 0) {
                this.addCmd(2004, 0)
            } else {
                this.addCmd(2006, 0)
            }
            return
        }
        // Weights 2:2:1 give idle (2002) 40%, idle2 (2003) 40%, and rolling over (2005) 20%.
        val n = WeightedRandomPicker(
            arrayOf(
                WeightedItem(2f, 0),
                WeightedItem(2f, 1),
                WeightedItem(1f, 2)
            )
        ).pick()
        if (n == 0) {
            this.addCmd(2002, 0)
            return
        } else if (n != 1) {
            this.addCmd(2005, 0)
            return
        }
        this.addCmd(2003, 0)
    }

    override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        val rotateAnims = arrayOf(
            animNames[4],
            animNames[5],
            animNames[6]
        )
        // The three stomach and rotation clips are refused as base animations.
        if (CollectionUtil.listOf(rotateAnims).contains(baseAnim)) return false
        return super.isBaseAnimAllowed(baseAnim)
    }

    override fun initialize() {
        super.initialize()
        // As in setUpActor, the rain listener is added only after the base setup.
        timelineLayer.removeListener(this)
    }

    override fun getCmdName(i: Int): String {
        return when (i) {
            2000 -> "SUNBATHE_START"
            2001 -> "SUNBATHE_STOP"
            2002 -> "IDLE_1"
            2003 -> "IDLE_2"
            2004 -> "IDLE_FLIPPED"
            2005 -> "ROTATION_TO"
            2006 -> "ROTATION_FROM"
            else -> super.getCmdName(i)
        }
    }

    override fun setUpActor() {
        // v falls in [0.4, 0.6) and scales the offset from the chosen route point.
        val v = weatherModel.nextFloat() * 0.2f + 0.4f
        val v2Pos: Vector2
        // Offset from one of the route points; spotIndex ends up as the route point to start from
        var spotIndex = weatherModel.nextInt(3)
        if (spotIndex == 0) {
            v2Pos = routeGraph.node(0).position.sub(routeGraph.node(2).position).scale(v)
        } else if (spotIndex != 1) {
            v2Pos = Vector2(v * 50f, 100f)
            spotIndex = 0
        } else {
            v2Pos = routeGraph.node(1).position.sub(routeGraph.node(3).position).scale(v)
        }
        this.addCmd(1001, 0)
        this.addCmd(1003, 0)
        // With flag 1 set, the actor is placed at the node minus the offset at once, and faces
        // direction 2 when at node 0.
        if (testFlag(1)) {
            val v3Pos = routeGraph.node(spotIndex).position.sub(v2Pos)
            actor.setWorldX(v3Pos.values[0])
            actor.setWorldZ(v3Pos.values[1])
            if (spotIndex == 0) {
                this.setFacingDirection(2)
            }
        } else {
            this.addCmd(18)
            this.addCmd(501)
            if (spotIndex == 1) {
                this.addCmd(1, 3)
            }
            // The offset is negated and truncated to ints for commands 12 and 13.
            this.addCmd(12, -v2Pos.values[0].toInt())
            this.addCmd(13, -v2Pos.values[1].toInt())
            this.addCmd(11, spotIndex)
        }
        this.addCmd(2000, 0)
        super.setUpActor()
        timelineLayer.addListener("rain", this)
    }

    override fun updateFrame(elapsed: Long) {
        super.updateFrame(elapsed)
        val deltaS = elapsed / 1000f
        when (currentState) {
            // Outside these states, no sunbathe animation is advanced here.
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> updateAnimation(
                0,
                deltaS
            )
        }
    }

    override fun onEvent(event: Any) {
        handleRainEvent(event as EventMessage)
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        for (animName in animNames) {
            if (animName == name) {
                return speedScale
            }
        }
        return super.getTrackTimeScale(trackIndex, name)
    }

    fun handleRainEvent(e: EventMessage) {
        // Only sets the flag, so the pose change waits until the command queue next empties.
        if (e.type == "rain") {
            isRaining = true
        }
    }

    companion object {
    }
}
