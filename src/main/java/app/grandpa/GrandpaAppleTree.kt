/*
 * Drives grandpa's apple-tree mini scene. playShakeSequence queues a season-dependent run of
 * commands, and setState turns commands 2000 (ACTION, with a parameter) and 2001 into animations
 * on three objects: grandpa, the tree_spn child and an extra tree_add overlay. While those states
 * run, updateFrame pulls grandpa to route node 8. The season helpers map a parameter to indices
 * into the three animation arrays, so the order of those arrays must stay in step with them. Once
 * the command queue empties, the overlay fades. A rain event from the timeline layer drops the
 * queue and queues a fixed run ending in 500 and 5.
 */
package app.grandpa

import app.actor.SpineActor
import color.ColorTransformUtil
import app.core.DebugFlags
import events.EventBus as ActorEventBus
import math.Vector2
import math.Vector3
import app.mood.MoodIndicator
import kotlin.math.exp
import rs.core.p
import rs.lib.mp.spine.SpineObject

class GrandpaAppleTree(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, index: Int = 0) :
    GrandpaHomeActor(
        "grandpa_apple_tree", controller, actor, index), ActorEventBus.EventListener {
    /**
     * Second tree spine made in onActorStart. It is shown only for seasonal tree animations,
     * follows grandpa while shaking and fades out after onCommandsEmpty.
     */
    private var overlay: SpineActor? = null
    /**
     * Set by onCommandsEmpty and not cleared anywhere in this class, so the fade in updateFrame
     * keeps running from then on.
     */
    private var isFading = false
    /**
     * Grandpa's animations, indexed by the ACTION parameter after seasonIndex. Membership in this
     * array also selects the overrides for rotation, time scale and mix.
     */
    private val animationNames: Array<String> =
        arrayOf("mini_scene/kick_the_apple_tree", "apple/shake_apple_tree", "apple/shake_apple_tree_mega", "apple/juggle apples",
            "mini_scene/look_in_the_sky", "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega",
            "apple/collection", "apple/eat")
    /**
     * Animations for tree_spn, indexed by seasonTrackIndex or by the fixed indices in the 2001
     * branch. Index 8, idle, is looped once both tracks finish.
     */
    private val trackAnimations = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2",
        "kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree", "shake_winter_tree_mega", "idle")
    /**
     * Overlay animations, indexed by findSeasonTrack (0 to 2).
     */
    private val treeAnimations = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
    private val summerList = listOf("summer")
    /**
     * Computed once, at construction, from playbackSpeed. For example, a speed of 2 gives 0.5.
     */
    private val animationScale: Float = 1f / playbackSpeed

    /**
     * Swaps the kick (0) and the mega shake (2) for their winter versions, index 5 and index 6.
     * Every other parameter passes through unchanged, e.g. 4 stays look_in_the_sky.
     */
    private fun seasonIndex(i: Int): Int {
        var index: Int = i
        if (index == 0) {
            if (landscape.context.seasonState.seasonId == "winter") {
                index = 5
            }
        } else if (index == 2) {
            if (landscape.context.seasonState.seasonId == "winter") {
                index = 6
            }
        }
        return index
    }

    /**
     * Looked up by name on each access, so every use finds the current tree_spn child.
     */
    private val spine2: SpineObject
        get() = treeActor.spineObject

    private val treeActor: SpineActor
        get() = container.getChildByName("tree_spn") as SpineActor

    private val overlaySpine: SpineObject?
        get() = overlay?.spineObject

    /**
     * Picks the overlay animation, or -1 for no overlay. Parameters 0 and 1 give kick_winter_tree
     * only in winter. Parameters 2 and 3 give the autumn mega (1) or the winter mega (2). Any
     * other parameter or season gives -1.
     */
    private fun findSeasonTrack(i: Int): Int {
        when (i) {
            0 -> {
                if (landscape.context.seasonState.seasonId == "winter") {
                    return 0
                }
                return -1
            }
            1 -> {
                if (landscape.context.seasonState.seasonId == "winter") {
                    return 0
                }
                return -1
            }
            else -> {
                return if (i in 2 until 4) {
                    val season = landscape.context.seasonState.seasonId
                    if (season == "autumn") {
                        1
                    } else if (season == "winter") {
                        2
                    } else {
                        -1
                    }
                } else {
                    -1
                }
            }
        }
    }

    /**
     * Chooses the tree_spn animation for an ACTION parameter. For example, 0 in autumn becomes 4
     * (kick_autumn_tree) and 2 in winter becomes 7 (shake_winter_tree_mega), while 1 and every
     * summer value index the array directly.
     */
    private fun seasonTrackIndex(i: Int): Int {
        var index = i
        if (index == 0) {
            val season = landscape.context.seasonState.seasonId
            if (season == "autumn") {
                index = 4
            } else if (season == "winter") {
                index = 6
            }
        } else if (index in 2 until 4) {
            val season = landscape.context.seasonState.seasonId
            if (season == "autumn") {
                index = 5
            } else if (season == "winter") {
                index = 7
            }
        }
        return index
    }

    override fun setState(i: Int, i_param: Int) {
        if (DebugFlags.enabled && isDebug) {
            p("===" + actor.name + ".setState(" + getCmdName(i) + ", " + i_param + ")")
        }
        // Commands below 2000 belong to the base class; only this class's own commands go past
        // this point.
        if (i < 2000) {
            super.setState(i, i_param)
            return
        }
        val cmd_param = i_param
        setCurrentState(i)
        stateParam = cmd_param
        when (i) {
            // Mega shake with no parameter. Grandpa plays the mega shake (the winter one in
            // winter), and the tree plays the autumn or winter mega, or otherwise
            // shake_apple_tree_mega2.
            0x7d1 -> {
                // Zeroes the x and z parts of the velocity from a 2D zero vector and leaves y as
                // it is.
                velocity.data[0] = Vector2(0.0f).data[0]
                velocity.data[2] = Vector2(0.0f).data[1]
                val four = seasonIndex(2)
                // Event type 5 carrying the name "snd" is the cue for the sound. Grandpa's track
                // and the tree's track each get their own sound.
                playAnimation(0, animationNames[four], false)?.listener = { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        playSound(createSound("treeshake2.ogg"))
                    }
                }
                val season = landscape.context.seasonState.seasonId
                val index = if (season == "autumn") {
                    5
                } else if (season == "winter") {
                    7
                } else {
                    3
                }
                spine2.setAnimation(0, trackAnimations[index], false, false).listener = { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        playSound(createSound("kick2.ogg"))
                    }
                }
                // Uses the parameter 2 mapping: autumn gives 1, winter gives 2, and other seasons
                // give no overlay.
                val seasonTrack = findSeasonTrack(2)
                if (seasonTrack >= 0) {
                    if (overlay != null) {
                        overlay!!.visible = true
                    }
                    if (overlay != null) {
                        // Copies grandpa's scale so the overlay lines up with the tree drawn at
                        // his scale.
                        overlay!!.scale = actor.scale
                    }
                    val it = overlaySpine
                    it?.setAnimation(0, treeAnimations[seasonTrack], false, false)
                }
            }
            0x7d0 -> {
                velocity.data[0] = Vector2(0.0f).data[0]
                velocity.data[2] = Vector2(0.0f).data[1]
                // Worked example with parameter 0 in winter: grandpa plays kick_the_winter_tree
                // (5) with kick.ogg, the tree plays kick_winter_tree (7 via seasonTrackIndex gives
                // 6), and the overlay also plays kick_winter_tree.
                val seasonIdx = seasonIndex(stateParam)
                playAnimation(0, animationNames[seasonIdx], false)?.let {
                    // Only indices 0, 1, 2 and 5 get a sound listener. Other animations play
                    // without one.
                    when (seasonIdx) {
                        1 -> it.listener = { _, type, _, eventName ->
                            if (type == 5 && eventName == "snd") {
                                playSound(createSound("treeshake.ogg"))
                            }
                        }
                        2 -> it.listener = { _, type, _, eventName ->
                            if (type == 5 && eventName == "snd") {
                                playSound(createSound("treeshake2.ogg"))
                            }
                        }
                        0, 5 -> it.listener = { _, type, _, eventName ->
                            if (type == 5 && eventName == "snd") {
                                playSound(createSound("kick.ogg"))
                            }
                        }
                    }
                }
                // Parameters 3 and up (juggle, look in the sky, collection, eat) animate only
                // grandpa and leave the tree as it is.
                if (stateParam < 3) {
                    val trackIndex = seasonTrackIndex(stateParam)
                    spine2.setAnimation(0, trackAnimations[trackIndex], false, false).listener = { _, type, _, eventName ->
                        if (type == 5 && eventName == "snd") {
                            playSound(createSound("kick2.ogg"))
                        }
                    }
                    val seasonTrack = findSeasonTrack(stateParam)
                    if (seasonTrack >= 0) {
                        if (overlay != null) {
                            overlay!!.visible = true
                        }
                        if (overlay != null) {
                            overlay!!.scale = actor.scale
                        }
                        val it = overlaySpine
                        it?.setAnimation(0, treeAnimations[seasonTrack], false, false)
                    }
                }
            }
        }
    }

    override fun getRotationAnimation(animation: String, loop: Boolean): String? {
        if (animation in animationNames) {
            // For grandpa's own animations, a loop uses the fixed rotation/0 and a single play
            // uses none.
            return if (loop) "rotation/0" else null
        }
        return super.getRotationAnimation(animation, loop)
    }

    fun onRainEvent(e: ActorEventBus.EventMessage) {
        if (e.id == "rain") {
            // Returns early while state2 is 500 or 5, so a rain event arriving during the closing
            // commands does not restart them.
            if (listOf(500, 5).contains(state2)) {
                return
            }
            interrupt()
            addCmd(0x3f2)
            addCmd(14, 2)
            addCmd(0x3f3)
            addCmd(18)
            addCmd(500)
            addCmd(5)
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Juggling and eating start with a mix of 0, so they cut in instead of blending from the
        // previous animation.
        return if (next != animationNames[3] && next != animationNames[8]) {
            super.getTransitionMix(cur, next)
        } else {
            0f
        }
    }

    override fun onCommandsEmpty() {
        // Starts the overlay fade and then queues the closing commands.
        isFading = true
        addCmd(14, 2)
        addCmd(18)
        addCmd(500)
        addCmd(5)
    }

    override fun initialize() {
        super.initialize()
        // Drops any rain listener left by an earlier playShakeSequence, which registers it again.
        timelineLayer.removeListener(this)
        if (overlaySpine != null) {
            overlaySpine!!.visible = false
        }
    }

    override fun getCmdName(cmd: Int): String {
        return if (cmd == 0x7d0) {
            "ACTION"
        } else {
            super.getCmdName(cmd)
        }
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as ActorEventBus.EventMessage)
    }

    override fun getTrackTimeScale(trackIndex: Int, animation: String): Float {
        if (animation in animationNames) {
            // Grandpa's own animations run at 1 / playbackSpeed. Every other animation keeps the
            // base scale.
            return animationScale
        }
        return super.getTrackTimeScale(trackIndex, animation)
    }

    override fun onActorStart() {
        super.onActorStart()
        playUmbrellaAnimation()
        // Created with the winter mega shake at scale 1. initialize hides it, and setState makes
        // it visible when it is needed.
        overlay = addSpineActor("tree_add", treeAnimations[2], 1.0f)
    }

    override fun playShakeSequence() {
        // Queues the opening commands first. Everything below appends after them.
        addCmd(0x3e9)
        addCmd(0x3ea)
        // In this branch grandpa is placed straight onto node 8, mapping the node's x and y to
        // world x and z, and looks at the sky. He skips the walk-up commands of the other branch.
        if (testFlag(1)) {
            val forwardNode = routeGraph.findNode(8)
            val pos = forwardNode.position
            actor.worldX = pos.data[0]
            actor.worldZ = pos.data[1]
            addCmd(0x7d0, 4)
        } else {
            addCmd(18)
            addCmd(0x1f5)
            // Command 0x3f1 is queued only when tryStretchGrandpa returns true and grandpa holds
            // nothing.
            if (mood.tryStretchGrandpa()) {
                if (!hasHandItem()) {
                    addCmd(0x3f1)
                }
            }
            addCmd(14, 8)
        }
        // The loop runs animationIndex + 1 times. With a value of 1 or 2 from nextInt(1, 3), that
        // queues 2 or 3 kicks, each followed half the time by a look at the sky.
        val animationIndex = random.nextInt(1, 3)
        if (animationIndex >= 0) {
            var i = 0
            while (true) {
                addCmd(0x7d0, 0)
                if (random.nextBoolean()) {
                    addCmd(0x7d0, 4)
                }
                if (i == animationIndex) {
                    break
                }
                i++
            }
        }
        // In winter, both apple slots get createTransform(0f). Then 2 or 3 plain shakes are
        // queued, followed by one mega shake, which setState turns into the winter variants.
        if (landscape.context.seasonState.seasonId == "winter") {
            spine2.setSlotColorTransform("apple_1", ColorTransformUtil.createTransform(0f))
            spine2.setSlotColorTransform("apple_2", ColorTransformUtil.createTransform(0f))
            val animationIndex = random.nextInt(1, 3)
            if (animationIndex >= 0) {
                var i = 0
                while (true) {
                    addCmd(0x7d0, 1)
                    if (i == animationIndex) {
                        break
                    }
                    i++
                }
            }
            addCmd(0x7d0, 2)
        } else if (listOf("spring", "naked").contains(landscape.context.seasonState.seasonId)) {
            spine2.setSlotColorTransform("apple_1", ColorTransformUtil.createTransform(0f))
            spine2.setSlotColorTransform("apple_2", ColorTransformUtil.createTransform(0f))
        } else {
            // Queues 4 to 6 random actions. A roll of 0 becomes a plain shake only in summer; in
            // every other season it is turned into a mega shake, so those seasons choose only
            // between ACTION 2 and 2001.
            val animationIndex = random.nextInt(3, 6)
            if (animationIndex >= 0) {
                var i = 0
                while (true) {
                    val x = random.nextInt(3)
                    val z = if (x == 0 && !summerList.contains(landscape.context.seasonState.seasonId)) {
                        1
                    } else {
                        x
                    }
                    when (z) {
                        0 -> {
                            addCmd(0x7d0, 1)
                        }
                        1 -> {
                            addCmd(0x7d0, 2)
                        }
                        2 -> {
                            addCmd(0x7d1)
                        }
                    }
                    if (i == animationIndex) {
                        break
                    }
                    i++
                }
            }
            // Summer ends with collecting, then either juggling (3) or eating (8).
            if (summerList.contains(landscape.context.seasonState.seasonId)) {
                addCmd(0x7d0, 7)
                if (random.nextBoolean()) {
                    addCmd(0x7d0, 3)
                } else {
                    addCmd(0x7d0, 8)
                }
            }
        }
        // The event is dispatched before this actor subscribes to rain, and the subscription
        // follows the base sequence.
        timelineLayer.dispatch(ActorEventBus.EventMessage("tree_shake", this, isGlobal = true))
        super.playShakeSequence()
        timelineLayer.addListener("rain", this)
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val seconds = dt / 1000f
        val state = state2

        // While shaking, pull the actor towards the tree node and damp its velocity
        if (state in 2000..2001) {
            val forwardNode = routeGraph.findNode(8)
            val pos = forwardNode.position
            // The remaining offset from node 8 decays as exp(-2t). For example, a 500 ms frame
            // gives k ≈ 0.37, so a 1.0 offset shrinks to about 0.37.
            val k = exp(-seconds * 2.0f)
            val offsetX = actor.worldX - pos.data[0]
            val offsetZ = actor.worldZ - pos.data[1]
            actor.worldX = pos.data[0] + offsetX * k
            actor.worldZ = pos.data[1] + offsetZ * k
            val currentVelocity = velocity
            // Scales the velocity by 0.7 on every frame, whatever dt is, so the damping depends on
            // the frame rate.
            velocity = Vector3(currentVelocity.data[0] * 0.7f, currentVelocity.data[1] * 0.7f, currentVelocity.data[2] * 0.7f)
            // The check passes once both grandpa's track 0 and the tree's track 0 are empty or
            // complete. At that point it loops the tree's idle animation and returns true.
            moveUntil(seconds) {
                val entry = getTrackEntries()[0]
                val currentEntry = spine2.state.getCurrent(0)
                if ((entry == null || entry!!.isComplete()) && (currentEntry == null || currentEntry!!.isComplete())) {
                    spine2.setAnimation(0, trackAnimations[8], true, false)
                    true
                } else {
                    false
                }
            }

            if (overlay != null) {
                if (overlay != null) {
                    overlay!!.worldX = actor.worldX
                }
                if (overlay != null) {
                    overlay!!.worldY = actor.worldY
                }
                if (overlay != null) {
                    // The overlay sits one unit lower in z than grandpa, so it does not share his
                    // exact depth.
                    overlay!!.worldZ = actor.worldZ - 1.0f
                }
            }
        }
        val overlaySpine = overlaySpine
        if (isFading && overlaySpine != null) {
            // Lowers alpha by 1 for every 12 seconds of frame time. For example, a 500 ms frame
            // takes off about 0.042.
            overlaySpine.alpha -= seconds / 12.0f
        }
    }

    // ----- the base's members under the names this file uses -----

    private val ActorEventBus.EventMessage.id: String get() = type

    /** Drops the queued commands; the running one ends as it would. */
    private fun interrupt() = clearCommands()

    /**
     * Delegates to createSpineActor with the same name, animation and scale.
     */
    private fun addSpineActor(name: String, animation: String, scale: Float): SpineActor = createSpineActor(name, animation, scale)

    /**
     * The JvmName keeps this function's JVM name apart from the getter for trackEntries.
     */
    @JvmName("getTrackEntriesFn") private fun getTrackEntries() = trackEntries

    /** A node the village's route always has (8, the apple tree). */
    private val route.RouteGraph.Node?.position: Vector2 get() = checkNotNull(this).position
}
