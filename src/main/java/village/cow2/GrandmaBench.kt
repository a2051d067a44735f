/*
 * Seats the grandma on the village bench and runs her there until she leaves. initialize queues
 * state 1000, a walk to route node 34 (or an instant placement there), and then ACTION 2000 with
 * parameter 0. The ACTION parameter indexes animNames (0 bench/start, 1 bench/end, 2 bench/idle),
 * and update holds her in place while one plays. When the queue runs dry, onCommandsEmpty either
 * queues the departure or, for startMode 0, another idle. Timeline messages drive rain, head turns
 * toward the tractor or a barking source, and a request/response handshake with the grandpa that
 * ends in a randomly chosen paired animation.
 */
package village.cow2

import app.actor.SpineActor
import app.grandpa.GrandpaHomeActor as GrandpaScene
import app.grandpa.SceneController
import app.scene.CharacterActor
import app.scene.WalkingActor
import app.core.DebugFlags
import events.EventBus as EventDispatcher
import events.EventBus.EventMessage
import math.MathUtil
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import ixnovio.AFirstPairSync
import ixnovio.BFirstPairSync
import ixnovio.SpinePairSync

internal class GrandmaBench(controller: CowController, actor: SpineActor, private val startMode: Int, uiStyle: Int = 0)
	: GrandmaBase("grandma_bench", controller, actor, uiStyle), EventDispatcher.EventListener {
	private var rainStarted = false
	private var interactionCount = 0
	private var sceneScale = 1f
	private val animNames = arrayOf("bench/start", "bench/end", "bench/idle", "bench/wake_up_grandpa",
			"bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4", "monalisa/start",
			"monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish")

	init {
		isGravityEnabled = false
		// The grandpa is added as a neighbor so that separateNeighbors in update keeps the two
		// apart while she sits.
		this.neighbors.add(world.grandpa)
	}

	override fun setState(state: Int, stateParam: Int) {
		if (DebugFlags.enabled && isDebug) p("===" + actor.name + ".setState(" + getCmdName(state) + ", " + stateParam + ")")
		if (state < 2000) {
			super.setState(state, stateParam)
			return
		}
		currentState = state
		this.stateParam = stateParam
		// ACTION plays animNames[stateParam] once. Idle (parameter 2) also asks for an
		// interaction, carrying her flags, but only while fewer than two interactions have been
		// accepted.
		if (state == 2000) {
			playAnimation(0, animNames[this.stateParam], false)
			if (this.stateParam == 2 && interactionCount < 2) {
				timelineLayer.dispatch(EventMessage("interaction_request", this, layerIndex))
			}
		}
	}

	/**
	 * The approach registered in initialize fires within distance 100; a null cachedActor throws.
	 */
	override fun onApproachAdded(data: WalkingActor.ApproachData) {
		val grandpa = data.cachedActor ?: error("Required value was null.")
		if (grandpa.name == "grandpa") {
			wakeGrandpa(grandpa)
		}
	}

	override fun getRotationAnimation(walkAnim: String, toLeft: Boolean): String? {
		// Bench start and bench end get the same turning rule as the hand out animations in the
		// base class.
		if (walkAnim == animNames[0] || walkAnim == animNames[1]) {
			return if (toLeft) "rotation/0" else null
		}
		return super.getRotationAnimation(walkAnim, toLeft)
	}

	override fun getTransitionMix(cur: String, next: String): Float {
		return if (cur == animNames[1]) 0.25f else super.getTransitionMix(cur, next)
	}

	/**
	 * Any paired animation left from an interaction is released first. After that, rain or elapsed
	 * above 180 queues bench/end, commands 14/2, 18, 500/0 and 5/0; otherwise only startMode 0
	 * re-queues idle, and any other start mode leaves the queue empty.
	 */
	override fun onCommandsEmpty() {
		collisionArea?.release()
		collisionArea = null
		
		if (rainStarted || elapsed > 180) {
			addCmd(2000, 1)
			addCmd(14, 2)
			addCmd(18)
			addCmd(500, 0)
			addCmd(5, 0)
		} else if (startMode == 0) {
			addCmd(2000, 2)
		}
	}

	override fun dispose() {
		super.dispose()
		timelineLayer.removeListener(this)
	}

	override fun getCmdName(cmd: Int): String {
		if (cmd == 2000) return "ACTION"
		return super.getCmdName(cmd)
	}

	/**
	 * Flag bit 1 places her at once at node 34, shifted in x by her seat offset. Without it, she
	 * walks there with that offset. Either way, ACTION 0 follows.
	 */
	override fun initialize() {
		addCmd(1000)
		val phase = world.seating.offsetFor(actor)
		if (testFlag(1)) {
			val node = routeGraph.node(34).point()
			actor.worldX = node.coords()[0] + phase
			actor.worldZ = node.coords()[1]
		} else {
			addCmd(18)
			addCmd(501, 1)
			addCmd(12, phase)
			addCmd(11, 34)
		}
		addCmd(2000, 0)
		super.initialize()
		// Listeners are added only after the parent's initialize, and dispose removes all of them
		// together.
		timelineLayer.addListener("rain", this)
		timelineLayer.addListener("appear", this)
		timelineLayer.addListener("disappear", this)
		timelineLayer.addListener("dog_bark", this)
		timelineLayer.addListener("beware_road", this)
		timelineLayer.addListener("interaction_request", this)
		timelineLayer.addListener("interaction_response", this)
		addApproach(WalkingActor.ApproachData("grandpa", distance = 100f))
	}

	fun handleEvent(event: EventMessage) {
		if (DebugFlags.enabled && isDebug) p("===" + actor.name + ".onEvent(" + event.type + ")")
		when (event.type) {
			"rain" -> {
				rainStarted = true
				// Rain drops every queued idle ACTION (2000 with parameter 2) and queues command 9
				// with parameter 0.
				removeCmdIf { isSleepingOnBench(it) }
				addCmd(9, 0)
			}

			"dog_bark", "beware_road" -> {
				// The head turns toward the sender's actor, such as the barking source, and not
				// necessarily the grandpa.
				val actor = event.sender?.actor ?: error("Required value was null.")
				wakeGrandpa(actor)
			}

			"appear" -> {
				val sender = event.sender ?: error("Required value was null.")
				if (sender.actor.name == "tractor") setHeadVariation(CharacterActor.HeadVariation.TARGET, sender.actor)
			}
			"disappear" -> {
				val sender = event.sender ?: error("Required value was null.")
				if (sender.actor.name == "tractor" && targetActor == sender.actor) setHeadVariation(CharacterActor.HeadVariation.RANDOM)
			}
			"interaction_request" -> {
				val sender = event.sender ?: error("Required value was null.")
				val script = sender.actor.script ?: error("Required value was null.")
				// The reply is 1 only when the sender is the grandpa running a SceneController
				// whose scene is a GrandpaScene; any other sender gets 0.
				if (sender.actor == world.grandpa && script is SceneController && script.scene is GrandpaScene) {
					timelineLayer.dispatch(EventMessage("interaction_response", this, 1))
				} else {
					timelineLayer.dispatch(EventMessage("interaction_response", this, 0))
				}
			}

			"interaction_response" -> {
				val sender = event.sender ?: error("Required value was null.")
				// An accepted reply picks at random which side leads the paired animation, with
				// both starting together. The sync is kept in collisionArea until the queue next
				// empties.
				if (sender.actor == world.grandpa && event.value == 1) {
					interactionCount++
					collisionArea = if (random.nextInt(2) == 0) AFirstPairSync(sender as WalkingActor, this, SpinePairSync.StartMode.BOTH) else BFirstPairSync(sender as WalkingActor, this, SpinePairSync.StartMode.BOTH)
				}
			}
		}
	}

	override fun update(dt: Long) {
		super.update(dt)
		// Milliseconds become seconds here, so a frame of 16 gives 0.016.
		val stackDt = dt / 1000f
		when (state2) {
			2000 -> {
				separateNeighbors(stackDt)
				// The depth is snapped to the route's projected point plus 1, so she stays just in
				// front of the path.
				actor.worldZ = routeGraph.projectPoint(worldPos).coords()[1] + 1f
				// ease the vertical offset towards the target of the current phase
				when (stateParam) {
					0 -> actor.worldY = MathUtil.damp(actor.worldY, -20f, 2f, stackDt)
					1 -> actor.worldY = MathUtil.damp(actor.worldY, 0f, 2f, stackDt)
					else -> actor.worldY = -20f
				}
				advanceTrack(0, stackDt)
			}

			else -> {}
		}
	}

	override fun onEvent(`object`: Any) {
		handleEvent(`object` as EventMessage)
	}

	override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
		// Every bench and monalisa animation plays at sceneScale and not at the parent's time
		// scale.
		return if (name in animNames) sceneScale else super.getTrackTimeScale(trackIndex, name)
	}

	/**
	 * This matches a queued command only when it is ACTION 2000 with parameter 2, the idle.
	 */
	private fun isSleepingOnBench(it: Pair<*, *>): Boolean {
		val state = it.first as Number
		return state.toInt() == 2000 && listOf(2).contains(it.second)
	}

	private fun wakeGrandpa(grandpa: Actor) {
		val benchStartId = animNames[0]
		val benchIdleId = animNames[2]
		// The head turns, for 8000, only while the first entry of animationNames is bench/start or
		// bench/idle.
		if (listOf(benchStartId, benchIdleId).contains(animationNames[0])) {
			setHeadVariation(CharacterActor.HeadVariation.TARGET, grandpa, 8000)
		}
	}

	companion object BenchCompanion {
	}
}
