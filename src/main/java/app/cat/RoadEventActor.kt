/*
 * Moves one actor along the route graph. Mode 0 or 1 places it at one edge of the stage and queues
 * a first command. Each empty queue then gets a weighted random command sequence, usually followed
 * by a walk to a random target node. Timeline events arrive in onEvent: tree_shake and disappear
 * set and clear the treeShaken flag that gates the tree branch, and beware_road can move the actor
 * on Z and replace its queue.
 */
package app.cat

import app.actor.SpineActor
import math.Vector2
import rs.core.log
import app.scene.WalkingActor
import events.EventBus
import util.WeightedRandomPicker
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class RoadEventActor(actor: SpineActor, private val mode: Int) : CatActor(actor),
    EventBus.EventListener {
    /**
     * Set by tree_shake and cleared only when the grandpaActor sends disappear; while it is true,
     * pick 8 falls through to the walk.
     */
    private var treeShaken = false
    private val targetIds = listOf(5, 23, 1)

    /**
     * Matches queued pairs equal to (1012, 1), the repeated middle step of the 1012 sequence; the
     * casts throw if either element is not an Int.
     */
    private fun isWarningEvent(it: Pair<*, *>): Boolean {
        return (it.first as Int == 1012 && it.second as Int == 1)
    }

    override fun onActorStart() {
        when (mode) {
            0 -> {
                // The stage width, taken as a global X and converted to container coordinates,
                // puts mode 0 at the stage's right edge.
                val startGlobal = Vector2(landscape.getRenderer().stage.getWidth().toFloat(), 0f)
                val startX = routeGraph.getNode(0).getPoint().toArray()[0]
                this.actor.worldZ = routeGraph.getNode(24).getPoint().toArray()[1]
                this.actor.screenX = container.globalToLocal(startGlobal, startGlobal).toArray()[0]
                // The actor is moved 100 further, then clamped so world X is never below node 0's
                // X.
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, startX)
                setFacingDirection(1)
                resetPose()
                addCmd(1, 0)
            }

            1 -> {
                // Global X 0 puts mode 1 at the left edge; the offset and clamp mirror mode 0,
                // keeping world X at most node 1's X.
                val startGlobal = Vector2(0f, 0f)
                val startX = routeGraph.getNode(1).getPoint().toArray()[0]
                this.actor.worldZ = routeGraph.getNode(24).getPoint().toArray()[1]
                this.actor.screenX = container.globalToLocal(startGlobal, startGlobal).toArray()[0]
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, startX)
                setFacingDirection(2)
                resetPose()
                addCmd(1, 1)
            }
        }

        // Modes other than 0 and 1 reach this point with no placement and no queued command.
        super.onActorStart()
        // Listeners are added after super.onActorStart and removed in doFinish.
        timelineLayer.addListener("beware_road", this)
        timelineLayer.addListener("tree_shake", this)
        timelineLayer.addListener("disappear", this)
    }

    override fun doFinish() {
        super.doFinish()
        timelineLayer.removeListener(this)
    }

    override fun onCommandsEmpty() {
        // pick a weighted random behaviour
        val mix = WeightedRandomPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(2f, 8)
            )
        )
        // The weights sum to 11, so values 0 and 8 each come up 2 times in 11 and the rest 1 in
        // 11; value 0 matches no branch and goes straight to the walk.
        val value = mix.pick()
        when (value) {
            1 -> {
                addCmd(7, 0)
                addCmd(1004, 0)
                addCmd(6, 0)
            }

            2 -> {
                addCmd(7, 0)
                addCmd(1005, 0)
                // The wait argument ranges from 4000 to 9999.
                addCmd(4, random.nextInt(6000) + 4000)
                addCmd(1006, 0)
                addCmd(6, 0)
            }

            3 -> {
                addCmd(7, 0)
                addCmd(1007, 0)
                addCmd(6, 0)
            }

            4 -> {
                addCmd(7, 0)
                addCmd(1008, 0)
            }

            5 -> {
                addCmd(7, 0)
                addCmd(1009, 0)
                addCmd(6, 0)
            }

            6 -> {
                addCmd(7, 0)
                addCmd(1010, 0)
            }

            7 -> {
                addCmd(7, 0)
                addCmd(1011, 0)
                addCmd(6, 0)
            }

            8 -> {
                if (!treeShaken) {
                    addCmd(12, 160)
                    addCmd(13, 0)
                    addCmd(22, 5)
                    addCmd(1000, 0)
                    addImmediateCmd(1013)
                    addCmd(1012, 0)
                    // count is 5 or 6, and 0..count includes both ends, so the (1012, 1) step is
                    // queued 6 or 7 times.
                    val count = random.nextInt(5, 7)
                    for (i in 0..count) {
                        addCmd(1012, 1)
                    }
                    addCmd(1012, 2)
                    addImmediateCmd(1014)
                    // Returning skips the walk; once treeShaken is true, value 8 falls through to
                    // the walk just as value 0 does.
                    return
                }
            }
        }
        // Retries random targets until addRouteToNode returns a nonzero result; if it never does, this
        // loops forever.
        while (tryWalkTo(targetIds.random(Random)) == 0) {
            // continue trying
        }
    }

    override fun onEvent(value: Any) {
        val e = value as EventBus.EventMessage
        if (isDebug()) {
            log("===${actor.name}.onEvent(${e.type})")
        }
        when (e.type) {
            "tree_shake" -> {
                treeShaken = true
                // When removeCmdIf reports that pending (1012, 1) steps were dropped, the current
                // command is interrupted with command 3.
                if (removeCmdIf { isWarningEvent(it) }) {
                    interruptWithCmd(3)
                }
            }

            "disappear" -> {
                if ((checkNotNull(e.sender) as WalkingActor).actor == getVillage().grandpaActor) {
                    treeShaken = false
                }
            }

            "beware_road" -> {
                // roadLevel is the actor's second world coordinate minus that of the nearest point
                // on the spot subgraph. For example, 115 against 100 gives 15, side 20 and a
                // target Z 5 higher, while -30 gives side -20 and returns, since 30 exceeds 20.
                val closestEntry = routeGraph.subGraph(getVillage().getSpotIdsList()).projectPoint(getWorldPos())
                val roadLevel = worldPos.toArray()[1] - closestEntry.toArray()[1]
                val roadThreshold = 20
                val side = if (roadLevel < 0) -roadThreshold else roadThreshold
                if (abs(roadLevel) > abs(side).toFloat()) {
                    return
                }

                setTargetZ(actor.worldZ + (side - roadLevel))
                setZSmoothTimer(2f)

                val spotIndex = worldModel.findNearestSpot(worldPos, facingDirection, 250f)
                if (spotIndex < 0) {
                    return
                }

                // The queue is replaced by a sequence built from the chosen side and spot index,
                // then command 3 interrupts the current one.
                clearCommands()
                addImmediateCmd(1002)
                addCmd(12, 0)
                addCmd(13, side)
                addCmd(11, spotIndex)
                addImmediateCmd(1001)

                interruptWithCmd(3)
            }
        }
    }
}
