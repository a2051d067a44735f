/*
 * Lets the grandpa wander between route nodes chosen by weather. Pauses between walks are filled
 * with random mini-scene animations, issued as the single command Action whose parameter indexes
 * animations. updateFrame advances the mini-scene track by hand, at a speed derived from
 * mood.fadeValue. After 90 elapsed seconds, or on a "rain" event, the queue ends with a walk to
 * node 2 and closing commands. onStart must fill points before chooseNextAction draws from them.
 */
package app.grandpa

import app.mood.MoodIndicator
import events.EventBus.EventListener
import events.EventBus.EventMessage
import kotlin.random.Random
import rs.core.p
import app.core.DebugFlags
import app.actor.SpineActor

class WanderScene(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, endingIndex: Int = 0): GrandpaHomeActor("grandpa_wander", controller, actor, endingIndex), EventListener {
    private lateinit var points: List<Int>
    override val random = Random(Random.nextLong())
    private var speedFactor = 1.0f
    /**
     * Index 7, "sweat", is only queued directly in hot weather; random picks use 0 to 6.
     */
    private val animations = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower", "mini_scene/thinkig_like_steve", "mini_scene/sweat")

    init {
        // Base walking speed for this scene.
        moveSpeed = 0.65f
    }

    override fun setState(cmd: Int, params: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmd)}, $params)")
        if (cmd < 2000) {
            super.setState(cmd, params)
            return
        }
        currentState = cmd
        stateParam = params
        when (cmd) {
            // stateParam selects the animation; for example, Action with 3 plays scratch_beard.
            Action -> startAnimation(0, animations[stateParam])
        }

    }

    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        // Mini scenes rotate only when going forward; backward rotation falls through to the base
        // class.
        if (animations.contains(walkAnim) && forward) return "rotation/0"
        return super.getRotationAnimation(walkAnim, forward)
    }

    override fun chooseNextAction() {
        if (elapsed > 90) {
            walkTo(2)
            addCmdAfter(18)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        // retry with other points until a walk could be planned
        while (walkTo(points.random()) == 0) {
        }
        // A hot mood with weather intensity above 0.7 brackets the mini scenes with a sweat
        // animation before and after.
        if (mood.isHot() && weather.intensity > 0.7f) {
            addCmd(Action, 7)
        }
        // nextInt(2, 5) queues 2, 3 or 4 mini scenes.
        for (i in 0 until random.nextInt(2, 5)) {
            addCmd(Action, random.nextInt(7))
        }
        if (mood.isHot() && weather.intensity > 0.7f) {
            addCmd(Action, 7)
        }
    }

    override fun initialize() {
        super.initialize()
        timelineLayer.addListener(this)
    }

    override fun getCmdName(value: Int): String = when(value) {
        Action -> "ACTION"
        else -> super.getCmdName(value)
    }

    override fun onStart() {
        // Snowy weather uses a separate set of route nodes.
        points = if (weather.isSnowy) {
            listOf(8, 9, 34, 2, 3, 18)
        }
        else {
            listOf(1, 23, 0, 5)
        }
        addCmd(1001, 0)
        addCmd(1002, 0)
        val testHome = testFlag(1)
        if (testHome) {
            val p = getRouteGraph().getNode(points.random()).worldPosition
            actor.worldX = p.x
            actor.worldZ = p.y
        }
        else {
            addCmdAfter(18)
            addCmdAfter(501)
            if (mood.tryStretchGrandpa() && !hasHandItem) addCmd(1009, 0)
        }
        super.onStart()
        timelineLayer.addEventListener("rain", this)
    }
    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        // A fadeValue of 0 gives 0.7 and 1 gives about 0.5, so the mini scenes slow as the value
        // grows.
        speedFactor = 0.7f - 0.19999999f * mood.fadeValue
        val dt = ms * 0.001f
        if (currentState == Action) advanceTrack(0, dt)
    }

    override fun onEvent(id: Any) {
        handleRainEvent(id as EventMessage)
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        return if (animations.contains(name)) speedFactor else super.getTrackTimeScale(track, name)
    }

    fun handleRainEvent(e: EventMessage) {
        if (e.type == "rain") {
            // States 500 and 5 belong to the closing sequence, so a rain event arriving then
            // changes nothing.
            if (listOf(500, 5).contains(currentState)) return
            // Drops the pending wander commands so the rain sequence runs next.
            clearCmds()
            addCmd(1010, 0)
            addCmd(14, 2)
            addCmd(1011, 0)
            addCmdAfter(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
    }
    override fun onActorStart() {
        super.onActorStart()
        playUmbrellaAnimation()
    }

    companion object {
        const val Action = 2000
    }
}
