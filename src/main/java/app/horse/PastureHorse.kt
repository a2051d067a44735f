/*
 * Drives a horse on the pasture scene. onStart places it by startType and queues its first
 * commands: 0–1 walk in from a side, 2–5 pull a cart or sleigh carrying the main actor, and 6–7
 * are winter starts. Later, onCommandsEmpty refills the queue with wandering, grazing or kicks.
 * setState and onUpdate handle commands 1000 and above, and pass lower ones to WalkingActor. Two
 * cooldown slots layer tail and head animations on tracks 1 and 2 over base track 0; playAnimation
 * arms or stops them whenever track 0 changes, and onUpdate ticks them during some commands.
 */
package app.horse

import app.actor.SpineActor
import math.Vector2
import app.grandpa.SceneController
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import math.MathUtil
import util.WeightedRandomPicker
import rs.core.log
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.scene.WalkingActor
import app.core.AppContext
import app.core.DebugFlags
import util.DirectionUtil

class PastureHorse(actor: SpineActor, private val startType: Int) :
    WalkingActor("horse", actor) {
    /**
     * delay is in seconds, because it is compared with elapsed seconds; startTime is in
     * milliseconds from AppContext.now(). A startTime of 0 marks the slot as disarmed.
     */
    class Cooldown(var delay: Float, var startTime: Long)

    /**
     * Winter starts use the larger spawn list and send 14 with 32 instead of 22 when the horse
     * leaves in onCommandsEmpty.
     */
    private val isWinter = listOf(6, 7).contains(startType)
    /**
     * Slot i drives track i + 1: slot 0 plays tail animations on track 1, and slot 1 plays head
     * animations on track 2. restartSlot takes the 1-based index.
     */
    private val slots = arrayOf(Cooldown(0f, 0), Cooldown(0f, 0))
    /**
     * Route-node indices used as wander targets. Walk-in starts begin at the second or
     * second-to-last entry. Winter starts use entry 1 and the last entry.
     */
    private val spawnIndices = if (isWinter) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
    /**
     * Referenced by index everywhere: 0 and 1 are steps, 2 is grazing, 3 is kicks and 4 is the
     * mane wave.
     */
    private val animationNames = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/kicks",
        "idle/waving_mane",
    )

    /**
     * Set for start types 2–5. onUpdate makes it follow the horse every frame, and dispose
     * detaches and disposes it.
     */
    private var vehicle: SpineActor? = null

    /**
     * The scene's main actor. The vehicle setups drive its script as a SceneController and attach
     * its skeleton into the vehicle's "Grandpa" slot.
     */
    private val mountActor: SpineActor
        get() {
            return worldModel.mainActor
        }

    private val skeleton2: SpineObject
        get() {
            return mountActor.spineObject
        }

    init {
        inertia = 1f
        walkSpeed = 220f
        runSpeed = 800f
        turnStart = 1f;
        turnEnd = 1f;
        walkSpeedFactor = 1f
        transitionTime = 4f
    }


    /**
     * Queues 29 commands in total: seven rounds of step, pause, step, pause, then 1005. Each pause
     * is 2000 to 9999, since nextInt excludes its upper bound. Nothing else is queued until the
     * queue drains.
     */
    private fun queueIdleSequence() {
        // grazing steps (1002, 1003) with random pauses (4) in between
        for (i in 0 until 7) {
            addCmd(1002, 0)
            addCmd(4, random.nextInt(2000, 10000))
            addCmd(1003, 0)
            addCmd(4, random.nextInt(2000, 10000))
        }
        // 1005 ends the sequence by playing head_up on track 2.
        addCmd(1005, 0)
    }

    /**
     * True for start types 2 to 5. These starts never refill their queue in onCommandsEmpty, and
     * slot 1 plays nothing for them.
     */
    private val isCartOrSleighStart: Boolean
        get() {
            val startType = startType
            return 2 <= startType && startType < 6
        }

    /**
     * Shows the cart, adds it to the world layer and container, gives it one of three skins at
     * random and loops "default". It then starts the main actor's SceneController on "sleigh/idle"
     * and attaches the main skeleton to the slot. It does not assign vehicle; onActorStart stores
     * the value createSkeletonActor returns.
     */
    private fun setupCartActor(actor: SpineActor) {
        actor.visible = true
        worldModel.worldLayer.addActor(actor)
        actor.spineObject.skeleton.skin =
            listOf("harvest", "haymaking", "pigs").random()
        (actor.spineObject.setAnimation(0, "default", true, false))
        container.addChild(actor)
        val sceneController = mountActor.script as SceneController
        sceneController.isEnabled = true
        sceneController.start()
        sceneController.playSceneAnimation("sleigh/idle")
        // Differs from the sleigh attachment only in this scale term, which has no 0.75 factor,
        // and in the -150 offset where the sleigh uses -200. For example, mount scale 0.5 and cart
        // scale 1 give -0.5 here, but -0.375 for a sleigh.
        actor.spineObject.attachSkeletonToSlot(
            "Grandpa",
            "Grandpa",
            0f,
            -mountActor.scale / actor.scale,
            180f,
            0f,
            0f,
            -150f,
            -500f,
            0f,
            true,
            skeleton2
        )
    }

    /**
     * Same steps as setupCartActor, except that it keeps the default skin and assigns vehicle
     * itself.
     */
    private fun setupSleighActor(actor: SpineActor) {
        actor.visible = true
        worldModel.worldLayer.addActor(actor)
        (actor.spineObject.setAnimation(0, "default", true, false))
        container.addChild(actor)
        vehicle = actor

        val sceneController = mountActor.script as SceneController
        sceneController.isEnabled = true
        sceneController.start()
        sceneController.playSceneAnimation("sleigh/idle")

        actor.spineObject.attachSkeletonToSlot(
            "Grandpa",
            "Grandpa",
            0f,
            mountActor.scale * -0.75f / actor.scale,
            180f,
            0f,
            0f,
            -200f,
            -500f,
            0f,
            true,
            skeleton2
        )
    }

    /**
     * Reset slot time.
     */
    private fun restartSlot(i: Int) {
        // Backdating by 1000 ms with a zero delay makes the slot fire on the next tick of mode 2,
        // unless its track still plays an animation at least a second long. This also re-arms a
        // disarmed slot.
        slots[i - 1].startTime = AppContext.now() - 1000
        slots[i - 1].delay = 0f
    }


    /**
     * Mode 0 arms the idle slots, 1 stops them, 2 plays the slot animations that are due.
     */
    private fun updateAnimationSlots(i: Int) {
        // Arming only touches slots whose startTime is 0, so repeated calls while walking never
        // push back a running timer. For slot 0, a random value r of 0.6 gives 8 + (4 ×
        // 0.6).toInt() = 10 seconds. The truncation keeps slot-0 delays at whole seconds from 8 to
        // 11. Slot 1 gets 1 to 3 seconds.
        if (i == 0) {
            if (slots[0].startTime == 0L) {
                slots[0].startTime = AppContext.now()
                slots[0].delay =
                    idleRange.start + ((idleRange.endInclusive - idleRange.start) * random.nextFloat()).toInt()
            }
            if (slots[1].startTime == 0L) {
                slots[1].startTime = AppContext.now()
                slots[1].delay = Random.nextFloat() * 2f + 1
            }

        } else if (i == 1) {
            // Fades out tracks 1 and 2 over 0.2 and disarms both slots, so mode 2 skips them until
            // they are armed again.
            for (i in slots.indices) {
                val trackIndex = i + 1
                stopTrack(trackIndex, 0.2f)
                slots[i].startTime = 0
            }
        } else if (i == 2) {
            val now = AppContext.now()
            for (i in slots.indices) {
                val trackIndex = i + 1
                val slot = slots[i]
                if (slot.startTime != 0L) {
                    val currentTrack = trackEntries[trackIndex]
                    // The slot fires once the time since startTime exceeds the length of the
                    // animation on its track plus the delay. The length is 0 if the track has no
                    // entry. For example, a 2-second tail animation with a 10-second delay fires
                    // 12 seconds after startTime.
                    val animationLength =
                        if (currentTrack == null) 0f else (currentTrack.animationEnd - currentTrack.animationStart)
                    val delta = (now - slot.startTime) * 1e-3f
                    val idle = delta - animationLength
                    if (!(idle <= slot.delay)) {
                        //start next
                        when (i) {
                            // Track 1 gets a tail animation picked with weights 3, 1, 1, 1, 3,
                            // followed by a fresh 8–11 second delay.
                            0 -> {
                                //tail

                                this.playAnimation(
                                    trackIndex,
                                    WeightedRandomPicker(
                                        Pair(3f, "idle/tail"),
                                        Pair(1f, "idle/tail_1"),
                                        Pair(1f, "idle/tail_2"),
                                        Pair(1f, "idle/tail_3"),
                                        Pair(3f, "idle/tail_4"),
                                    ).pick(),
                                    false,
                                    false
                                )

                                slot.delay = idleRange.start +
                                    ((idleRange.endInclusive - idleRange.start) * random.nextFloat()).toInt()
                            }

                            // Chooses by what track 0 plays. While running, it plays the mane
                            // wave. During a step, it plays the looping grazing animation.
                            // Otherwise, it plays the mane wave or a neigh at random. Cart and
                            // sleigh starts skip playback but still reset the delay and time, so
                            // the timer keeps cycling.
                            1 -> {
                                if (!isCartOrSleighStart) {
                                    val currentName = currentAnimationNames[0]
                                    if (currentName == "run/default") {
                                        this.playAnimation(
                                            trackIndex,
                                            listOf(
                                                animationNames[4],
                                            ).random(),
                                            false,
                                            false
                                        )
                                    } else if (currentName == animationNames[0] || currentName == animationNames[1]) {
                                        playAnimation(trackIndex, animationNames[2], true, false)
                                    } else {
                                        this.playAnimation(
                                            trackIndex,
                                            listOf(
                                                animationNames[4],
                                                "idle/head_neighs"
                                            ).random(),
                                            false,
                                            false

                                        )
                                    }


                                }
                                slot.delay = Random.nextFloat() * 2f + 2f
                            }

                            else -> continue
                        }
                        // Restarting the clock here makes the next firing wait for the newly
                        // played animation's length plus the new delay.
                        slot.startTime = AppContext.now()
                    }
                }
            }
        }
    }

    /**
     * Commands below 1000 go to WalkingActor unchanged. Higher ones are recorded and start their
     * animation here; onUpdate then advances them. An unknown command of 1000 or above is recorded
     * but plays nothing.
     */
    override fun setState(cmd: Int, param: Int) {
        if (DebugFlags.isDebug && isDebug) {
            log("===" + displayActor.name + ".setState(" + getCmdName(cmd) + ", " + param + ")")
        }

        if (cmd < 1000) {
            super.setState(cmd, param)
            return
        }

        currentCommand = cmd
        commandParamValue = param


        when (currentCommand) {
            // TURN
            1000 -> {
                displayActor.visible = true
                // param is not read here. onUpdate waits for this turn animation to complete,
                // flips facing and moves to state 3.
                startWalking()
                this.playAnimation(0, "$moveType/turn", false)
            }

            // WALK_STEP1
            1002 -> {
                displayActor.visible = true
                this.playAnimation(0, animationNames[0], false)
                // Resetting slot 1 at each first step lets the head slot fire almost at once, and
                // during a step it picks the grazing loop.
                restartSlot(2)
            }

            // WALK_STEP2
            1003 -> {
                displayActor.visible = true
                this.playAnimation(0, animationNames[1], false)

            }

            // WALK_PASTURE_STOP
            1005 -> {
                // This plays on track 2 rather than 0, and onUpdate advances only track 2 for this
                // command.
                this.playAnimation(2, "idle/head_up", false)
            }

            //KICKS
            1006 -> {
                displayActor.visible = true
                this.playAnimation(0, animationNames[3], false)
                // One kick plus param queued repeats, so param 2 gives three kicks.
                // onCommandsEmpty passes 1 to 3, giving 2 to 4 kicks.
                for (i in 1..param) {
                    this.playAnimation(0, animationNames[3], false, true)
                }
            }

            // WAVING
            1007 -> {
                displayActor.visible = true
                this.playAnimation(0, animationNames[4], false)
            }

            else -> {

            }
        }
    }


    /**
     * time is the track-0 entry's progress divided by its duration. run/end moves at runSpeed
     * below 0.207, at walkSpeed below 0.793, then stops; at 0.5 it yields walkSpeed. Steps move at
     * half walkSpeed, 110 with the init value, for the first 80%, then stop.
     */
    override fun getTrackSpeed(): Float {
        val entry = spineObject.state.getCurrent(0)
        var speed = 0f
        if (entry == null) return speed
        val animationName = entry.animationName ?: return speed
        val time = entry.trackTime / entry.trackDuration

        if (animationName == "run/end") {
            speed = if (time < 0.20731707f) {
                runSpeed
            } else if (time < 0.79268295f) {
                walkSpeed
            } else {
                0f
            }
        } else if (setOf(animationNames[0], animationNames[1]).contains(animationName)) {
            speed = if (time < 0.8f) {
                walkSpeed * 0.5f
            } else {
                0f
            }
        } else {
            speed = super.getTrackSpeed()
        }

        return speed
    }

    /**
     * Only a track-0 play that replaces the previous entry touches the slots. Walk, run, stay and
     * step animations arm them; anything else, such as a turn, kicks or run/end, stops tracks 1
     * and 2. Slot playback uses tracks 1 and 2, so it never re-enters this branch.
     */
    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        addToExisting: Boolean,
        callEvents: Boolean,
        startTime: Float
    ): SpineTrackEntry? {
        val oldTrack0 = trackEntries[0]
        val track = super.playAnimation(trackIndex, name, loop, addToExisting, callEvents, startTime)
        if (trackIndex == 0) {
            if (oldTrack0 != trackEntries[0]) {
                if (setOf(
                        "walk/default",
                        "run/default",
                        "walk/stay",
                        animationNames[0],
                        animationNames[1]
                    ).contains(currentAnimationNames[0])
                ) {
                    updateAnimationSlots(0)
                } else {
                    updateAnimationSlots(1)
                }
            }
        }

        return track
    }

    /**
     * The first matching rule wins, so order matters. walk/default to walk/turn gets 0.2 before
     * the general walk/turn rule of 0.35. Any change into or out of grazing gets 0.8. run/end to
     * the first step gets 0.4 before the general 0.2 step rule.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }

        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }

        if (cur == animationNames[2] || next == animationNames[2]) {
            return 0.8f
        }

        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }

        if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        }

        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }

        if (cur == "run/end" && next == animationNames[0]) {
            return 0.4f
        }

        if (next == animationNames[0]) {
            return 0.2f
        }

        if (next == animationNames[3]) {
            return 0.2f
        }

        if (next == "walk/turn") {
            return 0.35f
        }

        return super.getTransitionMix(cur, next)
    }


    /**
     * Once elapsed exceeds 120, the horse leaves. If it faces direction 1, it turns first, then
     * queues 9, 14 and 5 and returns without wandering. Otherwise it picks, with weights 2, 1 and
     * 1, a walk between spawn nodes, the grazing sequence or kicks.
     */
    override fun onCommandsEmpty() {
        if (isCartOrSleighStart) return
        if (elapsed > 2 * 60f) {
            if (facingDirection == 1) {
                addCmd(1000, 1)
            }
            addCmd(9, 0)
            if (isWinter) {
                addCmd(14, 32)
            } else {
                addCmd(14, 22)
            }
            addCmd(5, 0)
            return
        }

        val roll = WeightedRandomPicker(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
        ).pick()
        when (roll) {
            0 -> {
                // Starts at the spawn node nearest the horse and redraws the target until it
                // differs. Both lists hold distinct entries, so another node always exists.
                val startNode = routeGraph.nearestNode(worldPos, spawnIndices.toIntArray())
                var endNode = startNode
                while (endNode == startNode) {
                    endNode = spawnIndices.random()
                }
                addRouteNodes(startNode, endNode)
                addCmd(7, 0)

            }

            1 -> {
                queueIdleSequence()
            }

            2 -> {
                //KICKS
                addCmd(1006, random.nextInt(1..3))
            }
        }
    }

    /**
     * Stops the slot tracks after the base disposal. With a vehicle, it disables the main actor's
     * controller, frees the main skeleton from the slot and disposes the vehicle.
     */
    override fun dispose() {
        super.dispose()
        updateAnimationSlots(1)
        vehicle?.let { vehicle ->
            (mountActor.script as? SceneController)?.isEnabled = false
            vehicle.spineObject.removeSkeletonFromSlot("Grandpa")
            vehicle.dispose()
        }
    }

    /**
     * These names appear in the debug log that setState writes.
     */
    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "KICKS"
            1007 -> "WAVING"
            1000 -> "TURN"
            else -> super.getCmdName(cmd)
        }


    }

    /**
     * Hides the actor, places it and queues commands by startType, then calls super.onStart and
     * stopMoving. Any type outside 0 to 7 throws.
     */
    override fun onStart() {
        if (DebugFlags.isDebug && isDebug) {
            log("===" + displayActor.name + ".doStart(" + startType + ")")
        }
        displayActor.visible = false
        moveSpeed = walkSpeed
        when (startType) {
            0, 1 -> {

                routeGraph = worldModel.routeFinder.findRoute(worldModel.spawnNodes)
                // startType 0 gives direction 1 and an x of 0; startType 1 gives -1 and the
                // landscape's minimum x. The offset below then shifts type 0 left by 100 and type
                // 1 right by 100.
                val direction = (1 - startType) * 2 - 1
                val p = Vector2(if (direction > 0) 0f else landscape.bounds.min.x, 0f)
                // Five passes, each snapping Z to the route from the current world position plus
                // the camera offset, then resetting screenX from p.
                for (i in 0 until 5) {
                    routeGraph.snap(displayActor.worldPositionXZ).let { pp ->
                        displayActor.worldZ = pp.toArray()[1] + cameraOffset.toArray()[1]
                    }
                    displayActor.screenX = container.globalToLocal(p).toArray()[0]
                }
                displayActor.worldX = displayActor.worldX - direction * 100f
                facingDirection = DirectionUtil.sideOf(direction)
                addCmd(9, 0)
                // Facing right starts from the second-to-last spawn entry; facing left starts from
                // entry 1.
                val startIndex = if (direction > 0) {
                    spawnIndices[spawnIndices.size - 2]
                } else {
                    spawnIndices[1]
                }
                addCmd(1, startIndex)
                addCmd(7)
                addCmd(8)

            }

            // Cart (2) and sleigh (4) start 80 left of the snapped position, face direction 2 and
            // head for the first spawn node. Types 3 and 5 below mirror this with +80, direction
            // 1, the last node, -150 and 24.
            2, 4 -> {
                routeGraph = worldModel.routeFinder.findRoute(worldModel.spawnNodes)
                val p = Vector2(0f, 0f)
                for (i in 0 until 5) {
                    val pp = Vector2(displayActor.worldX, displayActor.worldZ)
                    routeGraph.snap(pp).let {
                        displayActor.worldZ = it.toArray()[1]
                    }
                    displayActor.screenX = container.globalToLocal(p).toArray()[0]
                }
                displayActor.worldX = displayActor.worldX - 80f
                facingDirection = 2
                moveToNode(worldModel.spawnNodes.first())
                addCmd(12, 150)
                addCmd(11, 22)
                addCmd(5, 0)
            }

            3, 5 -> {
                routeGraph = worldModel.routeFinder.findRoute(worldModel.spawnNodes)
                val p = Vector2(landscape.bounds.min.x, 0f)
                for (i in 0 until 5) {
                    val pp = Vector2(displayActor.worldX, displayActor.worldZ)
                    routeGraph.snap(pp).let {
                        displayActor.worldZ = it.toArray()[1]
                    }
                    displayActor.screenX = container.globalToLocal(p).toArray()[0]
                }
                displayActor.worldX = displayActor.worldX + 80f
                facingDirection = 1
                moveToNode(worldModel.spawnNodes.last())
                addCmd(12, -150)
                addCmd(11, 24)
                addCmd(5, 0)
            }


            // Winter type 6 takes its Z from the last winter spawn node and its x from the
            // landscape's left edge plus 100. That x is clamped to at least the x of spawn entry
            // 1. Command 9 is queued first in one start out of ten.
            6 -> {
                routeGraph = worldModel.routeFinder.findRoute(worldModel.exitNodes)

                val p = Vector2(landscape.bounds.min.x, 0f)

                val endNode = routeGraph.nodeAt(spawnIndices[1])
                val endPoint = endNode.position()
                displayActor.worldZ = routeGraph.nodeAt(spawnIndices.last()).position().toArray()[1]
                displayActor.screenX =
                    (container.globalToLocal(p, p)).toArray()[0]


                displayActor.worldX = displayActor.worldX + 100f

                displayActor.worldX = max(displayActor.worldX, endPoint.toArray()[0])
                facingDirection = 1


                if (random.nextInt(10) == 0) {
                    addCmd(9, 0)
                }
                addCmd(1, 43)
                addCmd(7, 0)
                addCmd(8, 0)
                addCmd(6, 0)

            }

            // Type 7 keeps the last winter node's Z, faces a random way and starts the grazing
            // sequence at once.
            7 -> {
                routeGraph = worldModel.routeFinder.findRoute(worldModel.exitNodes)

                displayActor.worldZ = routeGraph.nodeAt(spawnIndices.last()).position().toArray()[1]
                displayActor.screenX =
                    (MathUtil.lerp(
                        0f, landscape.width
                    ))
                facingDirection = listOf(1, 2).random()
                queueIdleSequence()
            }


            else -> {
                throw Exception("Unknown start type: $startType")
            }
        }
        // Commands are queued before the base start runs, and movement is stopped after it.
        super.onStart()
        stopMoving()
    }

    /**
     * Each command advances only the track that its animation plays on. Slots tick during commands
     * 1, 4, 1002 and 1003.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val deltaSec = dt * 1e-3f
        when (currentCommand) {
            1 -> {
                updateAnimationSlots(2)
            }

            4 -> {
                applyForce(Vector2(0f), 6f, deltaSec)
                updateAnimationSlots(2)
            }


            1002, 1003 -> {
                advanceTrack(0, deltaSec)
                updateAnimationSlots(2)

            }

            1005 -> {
                advanceTrack(2, deltaSec)
            }


            1006, 1007 -> {
                advanceTrack(0, deltaSec)
            }

            1000 -> {
                applyForce(Vector2(0f), 4f, deltaSec)
                // A missing track-0 entry counts as complete, so a turn never stalls. The flip,
                // stop and state 3 happen once per finished turn.
                if (trackEntries[0]?.isComplete ?: true) {
                    this.facingDirection = DirectionUtil.opposite(facingDirection)
                    stopMoving()
                    this.setState(3)
                }

            }

        }

        // The vehicle copies the horse's direction and x and y, with its Z one less. Once its
        // skeleton loads, its track-0 time follows the horse's track 0, keeping both animations in
        // step.
        vehicle?.let {
            it.direction = displayActor.direction
            it.worldX = displayActor.worldX
            it.worldY = displayActor.worldY
            it.worldZ = displayActor.worldZ - 1f
            it.spineObject.takeIf { spine -> spine.isLoaded() }?.let { spine ->
                val track = spine.state.getCurrent(0)
                val actorTrack = trackEntries[0]
                if (actorTrack != null && track != null) {
                    track.trackTime = actorTrack.trackTime
                }
            }
        }
    }


    /**
     * Adds the step, kick and mane animations to the base set, but not grazing.
     */
    override fun getWalkAnimSet(): Set<String> {
            return super.getWalkAnimSet() + setOf(
                animationNames[0], animationNames[1], animationNames[3], animationNames[4]
            )
        }

    /**
     * Types 2 and 3 build a cart, 4 and 5 a sleigh, both at the horse's scale; other types have no
     * vehicle.
     */
    override fun onActorStart() {
        super.onActorStart()
        val startType = startType
        if (2 <= startType && startType < 4) {
            vehicle = createSkeletonActor("cart", "cart", "default", displayActor.scale) {
                setupCartActor(it)
            }
        } else if (4 <= startType && startType < 6) {
            vehicle = createSkeletonActor("sleigh", "sleigh", "default", displayActor.scale) {
                setupSleighActor(it)
            }
        }
    }

    companion object {
        /**
         * In seconds; truncation in the slot code limits slot-0 delays to 8 through 11.
         */
        private val idleRange = 8.0f..12.00f
    }
}

/** The horse's main actor: the grandpa, whom its cart or sleigh carries (the grandpa's bench names the grandma so). */
private val app.scene.VillageLifePart.mainActor: SpineActor get() = grandpaActor
