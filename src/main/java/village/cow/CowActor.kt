/*
 * Drives a single pasture cow as a WalkingActor. setState handles the commands numbered 1000 and
 * up and passes lower ones to the base class, while doTick advances whichever state is current.
 * Body animation runs on track 0, and tracks 1 and 2 carry idle tail and grazing-head clips timed
 * by the two slots. playAnimation arms or stops those slots each time the track 0 clip changes,
 * and updateIdle(2), called from doTick, fires the ones that are due. When the command queue
 * empties, onCommandsEmpty picks a new routine, except while milking. doStart chooses the entry
 * path from startType and subscribes to the two timeline events that switch milking on and off.
 */
package village.cow

import app.core.AppContext
import app.core.DebugFlags
import util.DirectionUtil
import events.EventBus.EventListener
import events.EventBus.EventMessage
import grandma.ScriptGrandmaMilkCow
import kotlin.random.Random
import math.Vector2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.SpineActor
import util.WeightedRandomPicker
import app.scene.WalkingActor

/**
 * startType must be one of the TYPE_ constants; doStart throws for any other value.
 */
class CowActor(actor: SpineActor, private val startType: Int): WalkingActor("cow", actor), EventListener {
    /**
     * Set between the cow_init_milk and cow_finish_milk events; while true, onCommandsEmpty queues
     * nothing, so the cow only runs the commands the milking handler queued.
     */
    private var milking = false
    private val spine: SpineObject get() = spineObject
    /**
     * Idle timers: index 0 drives track 1 (tail or stay clips) and index 1 drives track 2 (grazing
     * head); a startTime of 0 means the slot is disarmed.
     */
    private val slots = arrayOf(
        TimedCommand(0f, 0L),
        TimedCommand(0f, 0L)
    )
    /**
     * Looked up by index throughout the class, so reordering entries changes which clip each
     * command, idle slot and mix rule uses.
     */
    private val animations: Array<String> = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/head_moo",
        "idle/head_up", // look up
        "idle/tail_1",
        "idle/tail_2",
        "idle/tail_3",
        "idle/tail_4"
    )

    init {
        inertia = 1f
        setMaxWalkSpeed(100f)
        turnAngleStart = 1.333f
        turnAngleEnd = 1f
        turnSpeedMultiplier = 1f
        transitionTime = 4f
        // Node 25 is added to the pasture nodes, so the route graph also reaches the node that
        // handleMilkEvent treats as a milk position.
        routeGraph = worldModel.positionProvider.createSubgraph(worldModel.pastureNodes + 25)
    }

    /**
     * index is 1-based (the track number). Backdating startTime by one second with zero delay arms
     * a disarmed slot and makes it due on the next updateIdle(2), unless the clip on that track is
     * longer than one second.
     */
    private fun resetSlot(index: Int) {
        slots[index - 1].startTime = AppContext.currentTimeMillis() - 1000
        slots[index - 1].delay = 0f
    }

    // 0 starts the idle timers, 1 stops the idle tracks, 2 plays the idle animations that are due
    private fun updateIdle(type: Int) {
        // Only type 2 goes on to fire due slots; 0 and 1 just arm or disarm and return at the
        // check below, as does any other value.
        var callCoolDownPicker = false
        when(type) {
            0 -> callCoolDownPicker = false
            1 -> callCoolDownPicker = false
            2 -> callCoolDownPicker = true
        }

        if (type == 0) {
            // Only disarmed slots are armed, so repeated calls while walking keep running timers.
            // Slot 0 gets 8 + (4 × r).toInt(), which is 8 to 11 seconds because nextFloat stays
            // below 1.
            if (slots[0].startTime == 0L) {
                slots[0].startTime = AppContext.currentTimeMillis()
                slots[0].delay = idleDelayRange.start +
                    ((idleDelayRange.endInclusive - idleDelayRange.start) * random.nextFloat()).toInt()
            }

            if (slots[1].startTime == 0L) {
                slots[1].startTime = AppContext.currentTimeMillis()
                // 1 to 3 seconds before the first grazing head clip.
                slots[1].delay = Random.nextFloat() * 2f + 1f
            }
        }
        else if (type == 1) {
            // Stops tracks 1 and 2 with a 0.2 mix and disarms both slots; the next updateIdle(0)
            // re-arms them with fresh delays.
            for (i in slots.indices) {
                stopTrack(i + 1, 0.2f)
                slots[i].startTime = 0L
            }
        }

        if (!callCoolDownPicker) return

        val now = AppContext.currentTimeMillis()
        for (i in slots.indices) {
            val track = i + 1
            val slot = slots[i]
            if (slot.startTime == 0L) {
                continue
            }
            val entry = trackEntries[track]
            // The current clip's length is subtracted from the time since the last fire, so the
            // delay counts from about when that clip ended. Example: fired at 0 s with a 2 s clip
            // and a 9 s delay; at 11.5 s the run time is 9.5 s, above 9, so it fires.
            val trackDelta = if (entry == null) 0f else entry.animationEnd - entry.animationStart
            val trackRunTime = (now - slot.startTime) * 0.001f - trackDelta
            if (trackRunTime <= slot.delay)  {
                continue
            }
            when(track) {
                2 -> {
                    // Grazing only starts while track 0 shows a step clip or walk/stay; otherwise
                    // nothing plays, but the 2 to 4 second delay is still renewed.
                    val current = trackAnimationNames[0]
                    if (current == animations[0] || current == animations[1] || current == "walk/stay") {
                        playAnimation(track, animations[2], true, false)
                    }
                    slot.delay = Random.nextFloat() * 2f + 2f
                }
                1 -> {
                    val animation = listOf(
                        animations[5],
                        animations[6],
                        animations[7],
                        animations[8],
                        "walk/stay"
                    ).random()
                    // Non-looping one-shot; the next pick waits 8 to 11 seconds after this clip
                    // ends.
                    playAnimation(track, animation, false, false)
                    slot.delay = idleDelayRange.start +
                        ((idleDelayRange.endInclusive - idleDelayRange.start) * random.nextFloat()).toInt()
                }
            }
            // Restarts the timer for whichever slot fired.
            slot.startTime = AppContext.currentTimeMillis()
        }
    }

    override fun setState(cmd: Int, param: Int) {
        if (DebugFlags.logScripts && isDebug) {
            rs.core.p("===${actor.getName()}.setState(${getCmdName(cmd)}, $param)")
        }
        // Commands below 1000 belong to the base class; only the CMD_ constants are handled here.
        if (cmd < 1000) {
            super.setState(cmd, param)
            return
        }
        currentState = cmd
        stateParam = param
        when(state2) {
            CMD_TURN -> {
                // The cow hidden in doStart becomes visible here, when its first turn starts.
                actor.setVisible(true)
                startWalking()
                playAnimation(0, moveType + "/turn", false)
            }
            CMD_WALK_STEP1 -> {
                playAnimation(0, animations[0], false)
                // Makes the grazing head slot (track 2) due at once, so the cow can reach for
                // grass soon after a step begins.
                resetSlot(2)
            }
            CMD_WALK_STEP2 -> {
                playAnimation(0, animations[1], false)
            }
            CMD_WALK_PASTURE_STOP -> {
                // Plays on track 2, which doTick's CMD_WALK_PASTURE_STOP branch moves with.
                playAnimation(2, animations[4], false)
            }
            CMD_SET_SLOW_WALK -> {
                // Slows the walk to 60%. A walk/default clip already playing is rescaled at once
                // instead of waiting for the next clip; then control passes on through
                // setState(3).
                setWalkSpeedFactor(0.6f)
                if (trackAnimationNames[0] == "walk/default") {
                    val entry = trackEntries[0]
                    if (entry != null) {
                        entry.timeScale = timeScale * walkTimeScale
                    }
                }
                setState(3)
            }
        }
    }

    override fun getTrackSpeed(): Float {
        val track = spine.state.getCurrent(0)
        if (track == null) {
            return 0f
        }
        val name = track.animationName
        if (name == null) {
            return 0f
        }
        // Fraction of the clip played. Step clips move the cow at half walkSpeed for the first 80%
        // and hold it still for the rest; for example, 1.7 s into a 2 s clip gives 0.85, so speed
        // 0.
        val progress = track.trackTime / track.trackDuration

        val stepAnimations = setOf(animations[0], animations[1])
        if (stepAnimations.contains(name)) {
            if (progress < 0.8f) {
                return walkSpeed * 0.5f
            }
            return 0f
        }
        return super.getTrackSpeed()
    }

    override fun playAnimation(
        track: Int,
        name: String,
        isLoop: Boolean,
        mix: Boolean,
        nextTrack: Boolean,
        mixDuration: Float
    ): SpineTrackEntry? {
        // The track 0 entry is captured before delegation, so a changed entry shows that a new
        // body clip started. Calls on tracks 1 and 2 from updateIdle skip the idle update, so
        // there is no recursion.
        val lastEntry = trackEntries[0]
        val result = super.playAnimation(track, name, isLoop, mix, nextTrack, mixDuration)
        if (track == 0 && lastEntry != trackEntries[0]) {
            val loopAnims = setOf("walk/default", "walk/stay", animations[0], animations[1])
            // Walking, standing and step clips allow idle layers; any other body clip, such as a
            // turn, stops them.
            if (loopAnims.contains(trackAnimationNames[0])) {
                updateIdle(0)
            }
            else {
                updateIdle(1)
            }
        }
        return result
    }

    /**
     * Checks run in order and the first match wins: walk/default to walk/turn gives 0.2, not the
     * 0.35 of the later walk/turn rule, and any change into or out of the grazing clip gives 0.8.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }
        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }
        if (cur == animations[2] || next == animations[2]) {
            return 0.8f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (next == animations[0]) {
            return 0.2f
        }
        if (next == "walk/turn") {
            return 0.35f
        }
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        if (milking) {
            return
        }
        // Once elapsed passes 180 the random routines stop: the cow turns if it faces direction 1,
        // then queues command 14 (param 32) and command 5.
        if (elapsed > 180f) {
            if (facingDirection == 1) {
                addCmd(CMD_TURN, 1)
            }
            addCmd(14, 32)
            addCmd(5)
            return
        }
        // Weights 2 to 1: the route walk is picked about two times in three, step grazing one time
        // in three.
        val rnd = WeightedRandomPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1)
            )
        )
        when(rnd.pick()) {
            0 -> {
                // Starts from the route node nearest the cow among the reserve spots. The loop
                // redraws until the target differs, so pastureNodes must hold at least one other
                // node.
                val node = routeGraph.subGraph(getVillage().getReserveSpotsList()).findNearestNode(getWorldPos())
                var targetNode = node
                while (targetNode == node) {
                    targetNode = worldModel.pastureNodes.random()
                }
                addRouteNodes(node, targetNode)
                addCmd(7)
            }
            1 -> {
                // 0..6 is seven rounds, fourteen steps in all. Each step is followed by command 4
                // with a random param of 2000 to 9999, and the stop clip comes last.
                for (i in 0..6) {
                    addCmd(CMD_WALK_STEP1)
                    addCmd(4, random.nextInt(2000, 10000))
                    addCmd(CMD_WALK_STEP2)
                    addCmd(4, random.nextInt(2000, 10000))
                }
                addCmd(CMD_WALK_PASTURE_STOP)
            }
        }
    }

    override fun doFinish() {
        // The listener is removed before base teardown, and both idle slots are disarmed
        // afterwards.
        timelineLayer.removeListener(this)
        super.doFinish()
        updateIdle(1)
    }

    override fun getCmdName(cmd: Int): String {
        return when(cmd) {
            CMD_TURN -> "TURN"
            CMD_WALK_STEP1 -> "WALK_STEP1"
            CMD_WALK_STEP2 -> "WALK_STEP2"
            CMD_WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
            CMD_SET_SLOW_WALK -> "SET_SLOW_WALK"
            else -> super.getCmdName(cmd)
        }
    }

    override fun doStart() {
        actor.setVisible(false)
        moveSpeed = walkSpeed
        if (startType == TYPE_FIELD_LEFT) {
            // Entry from the right screen edge: the landscape width is converted to the
            // container's local x.
            val position = Vector2(landscapeView.width, 0f)
            actor.worldZ = routeGraph.getNode(getVillage().getReserveSpotsList().first()).position.toFloatArray()[1]
            actor.screenX = container.globalToLocal(position, position).toFloatArray()[0]

            // Target is the last pasture node whose x lies left of the cow, or 39 if none does;
            // the early break assumes pastureNodes ascend in x. The cow then starts 100 units
            // further right, facing direction 1.
            var target = 39
            for (nodeIndex in worldModel.pastureNodes) {
                val node = routeGraph.getNode(nodeIndex)
                if (node.getPosition().toFloatArray()[0] >= actor.worldX) {
                    break
                }
                target = nodeIndex
            }
            actor.worldX += 100f
            facingDirection = 1
            applyDirection()

            addCmd(1, target)
            addCmd(CMD_SET_SLOW_WALK)
        }
        else if (startType == TYPE_FIELD_RIGHT) {
            actor.worldZ = routeGraph.getNode(getVillage().getReserveSpotsList().first()).position.toFloatArray()[1]
            actor.screenX = container.globalToLocal(Vector2(0f, 0f)).toFloatArray()[0]

            // Mirror of the left entry from local x of the screen origin. Scanning backwards keeps
            // the nearest node still right of the cow, defaulting to 31, and the cow starts 100
            // units further left.
            var target = 31
            for (nodeIndex in worldModel.pastureNodes.reversed()) {
                val node = routeGraph.getNode(nodeIndex)
                if (node.getPosition().toFloatArray()[0] <= actor.worldX) {
                    break
                }
                target = nodeIndex
            }
            actor.worldX -= 100f
            facingDirection = 2
            applyDirection()
            addCmd(1, target)
            addCmd(CMD_SET_SLOW_WALK)
        }
        else if (startType == TYPE_MILK) {
            // Milk start places the cow 150 units left of node 11, facing direction 2, and queues
            // command 15 toward node 42.
            actor.setWorldPositionXZ(routeGraph.getNode(11).getPosition())
            actor.worldX -= 150f
            facingDirection = 2
            applyDirection()
            addCmd(15, 42)
            addCmd(CMD_SET_SLOW_WALK)
        }
        else {
            // Any other startType aborts before the base doStart runs or any listeners are added.
            throw Exception("Unknown start type: $startType")
        }
        super.doStart()
        applyDirection()
        // Registered only after a successful start; doFinish removes this listener.
        timelineLayer.addListener("cow_init_milk", this)
        timelineLayer.addListener("cow_finish_milk", this)
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // Milliseconds to seconds for the force and track movement.
        val dt = delta * 0.001f
        when(state2) {
            1, 11, 19 -> {
                updateIdle(2)
            }
            4 -> {
                applyForce(Vector2(0f), 6f, dt)
                updateIdle(2)
            }
            // Waits until the track 0 turn clip completes (or is gone), then flips facing and
            // passes control on with setState(3).
            CMD_TURN -> {
                applyForce(Vector2(0f), 4f, dt)
                val entry = trackEntries[0]
                if (entry == null || entry.isComplete) {
                    facingDirection = DirectionUtil.opposite(facingDirection)
                    applyDirection()
                    setState(3)
                }
            }
            CMD_WALK_PASTURE_STOP -> {
                // The stop clip runs on track 2, so movement follows that track rather than the
                // body track.
                moveWithTrack(2, dt)
            }
            CMD_WALK_STEP1,
            CMD_WALK_STEP2 -> {
                // Step states move by track 0, whose speed getTrackSpeed sets from the step clip's
                // progress.
                moveWithTrack(0, dt)
                updateIdle(2)
            }
        }
    }

    fun handleMilkEvent(event: EventMessage) {
        if (isDebug) {
            rs.core.p("===${actor.getName()}.onEvent(${event.name})")
        }
        when(event.name) {
            "cow_init_milk" -> {
                val flags = event.flags.toUInt()
                // The sender must be a ScriptGrandmaMilkCow or the cast throws.
                val state = event.sender as ScriptGrandmaMilkCow

                milking = true
                cancelCommands()
                // With flag bit 1 set, the cow jumps straight to the milk node plus offset, faces
                // direction 2 and queues command 19; otherwise it walks in through the queued
                // commands below.
                if ((flags and 1u) != 0u) {
                    actor.setWorldPositionXZ(routeGraph.getNode(state.getMilkPosition()).getPosition().add(state.getOffset()))
                    resetTracks()
                    facingDirection = 2
                    applyDirection()
                    addCmd(19, 1)
                    setState(3)
                }
                else {
                    // Adds 60 to the x offset for milk positions 25 and 42 and subtracts 60
                    // otherwise; for example, offset x 10 at position 42 gives 70 for command 12.
                    val offsetDx = state.getOffset().toFloatArray()[0] + when(state.getMilkPosition()) {
                        25,
                        42 -> 60f
                        else -> -60f
                    }

                    addCmd(12, offsetDx.toInt())
                    addCmd(13, state.getOffset().toFloatArray()[1].toInt())
                    // Position 25 is approached from node 11 shifted by (-190, -100) and routed
                    // with command 11; other positions use command 15.
                    if (state.getMilkPosition() == 25) {
                        actor.setWorldPositionXZ(routeGraph.getNode(11).getPosition().add(Vector2(-190f, -100f)))
                        facingDirection = 2
                        applyDirection()
                        addCmd(11, state.getMilkPosition())
                        addCmd(7)
                        addCmd(19, 1)
                        setState(3)
                    }
                    else {
                        addCmd(15, state.getMilkPosition())
                        addCmd(7)
                        addCmd(19, 1)
                    }
                }
            }
            "cow_finish_milk" -> {
                // Clears milking, so onCommandsEmpty resumes routines after the queued commands 4
                // (1500) and 1 (node 31).
                milking = false
                cancelCommands()
                addCmd(4, 1500)
                addCmd(1, 31)
                setState(3)
            }
        }
    }

    override fun onEvent(event: Any) {
        // Every event is cast to EventMessage; doStart registers this listener for the two milk
        // events only.
        handleMilkEvent(event as EventMessage)
    }

    override fun getWalkAnimSet(): Set<String> {
        val own = setOf(animations[0], animations[1])
        // Step clips count as walk animations alongside the base set.
        return super.getWalkAnimSet() + own
    }

    /**
     * delay is in seconds; startTime is in milliseconds, with 0 meaning disarmed.
     */
    class TimedCommand(var delay: Float, var startTime: Long)

    companion object {
        /**
         * Seconds; with the toInt truncation in updateIdle, picks come out as 8 to 11.
         */
        private val idleDelayRange = 8f..12f

        const val TYPE_FIELD_LEFT = 0
        const val TYPE_FIELD_RIGHT = 1
        const val TYPE_MILK = 2

        /**
         * Values at or above 1000 are handled by this class's setState branch.
         */
        const val CMD_TURN = 1000
        const val CMD_WALK_STEP1 = 1002
        const val CMD_WALK_STEP2 = 1003
        const val CMD_WALK_PASTURE_STOP = 1005
        const val CMD_SET_SLOW_WALK = 1006
    }

}
