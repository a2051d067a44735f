/*
 * Runs the grandma drinking coffee on the bench while she holds a looping cup. The flow matches
 * the bench scene: initialize queues arrival at node 34, then ACTION 2002 with parameter 0, whose
 * parameter indexes animNames (0 start, 1 end, 2 idle). onCommandsEmpty repeats idle until rain or
 * elapsed above 180 triggers the departure. The cup is its own skeleton actor created in
 * onActorStart and attached to her hand while cupVisible is true, which requires onActorStart to
 * run before dispose.
 */
package village.cow2

import app.actor.SpineActor
import app.scene.CharacterActor
import app.core.DebugFlags
import events.EventBus as EventDispatcher
import events.EventBus.EventMessage
import math.MathUtil
import math.Vector2
import rs.core.p

internal class GrandmaCoffee(controller: CowController, actor: SpineActor, uiStyle: Int = 0)
	: GrandmaBase("grandma_coffee", controller, actor, uiStyle), EventDispatcher.EventListener {
	private var rainStarted = false
	private lateinit var cupActor: SpineActor
	private var cupVisible = false
	private val animNames = arrayOf("coffee/start", "coffee/end", "coffee/idle")

	init {
		// This runs after the base class init, so it overrides the walk time scale with 0.65 for
		// her walk with the cup.
		scaleX = 0.65f
		isGravityEnabled = false
		this.neighbors.add(world.grandpa)
	}

	override fun setState(state: Int, stateParam: Int) {
		if (DebugFlags.enabled && isDebug) {
			p("===" + actor.name + ".setState(" + getCmdName(state) + ", " + stateParam + ")")
		}
		if (state < 2000) {
			super.setState(state, stateParam)
			return
		}
		currentState = state
		this.stateParam = stateParam
		if (state == 2002) {
			// Idle hides the cup and end shows it again, while start (parameter 0) leaves it
			// unchanged.
			when (this.stateParam) {
				2 -> setCupVisible(false)
				1 -> setCupVisible(true)
			}
			playAnimation(0, animNames[this.stateParam], false)
		}
	}

	override fun getRotationAnimation(walkAnim: String, toLeft: Boolean): String? {
		return if (walkAnim == animNames[1]) {
			if (toLeft) "rotation/0" else null
		} else super.getRotationAnimation(walkAnim, toLeft)
	}

	/**
	 * End blends out over 0.25 and start cuts with no blend.
	 */
	override fun getTransitionMix(cur: String, next: String): Float {
		if (cur == animNames[1]) {
			return 0.25f
		}
		return if (cur == animNames[0]) 0f else super.getTransitionMix(cur, next)
	}

	/**
	 * Unlike the bench scene, there is no start mode check, so every empty queue before rain or
	 * elapsed 180 re-queues idle.
	 */
	override fun onCommandsEmpty() {
		if (rainStarted || elapsed > 180) {
			addCmd(2002, 1)
			addCmd(14, 2)
			addCmd(18)
			addCmd(500)
			addCmd(5)
		} else {
			addCmd(2002, 2)
		}
	}

	override fun dispose() {
		super.dispose()
		// cupActor is lateinit, so this throws if onActorStart never ran.
		cupActor.dispose()
		detachItem("cup")
		timelineLayer.removeListener(this)
	}

	override fun getCmdName(cmd: Int): String {
		if (cmd == 2002) return "ACTION"
		return super.getCmdName(cmd)
	}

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
		addCmd(2002, 0)
		// The cup is attached as soon as the commands are queued, before she arrives.
		setCupVisible(true)
		super.initialize()
		timelineLayer.addListener("rain", this)
		 timelineLayer.addListener("disappear", this)
	}

	override fun update(dt: Long) {
		super.update(dt)
		val stackDt = dt / 1000f
		when (state2) {
			2002 -> {
				separateNeighbors(stackDt)
				actor.worldZ = routeGraph.projectPoint(worldPos).coords()[1] + 1f
				// Idle (parameter 2) leaves the height as it is, unlike the bench scene, which
				// pins it at -20.
				when (stateParam) {
					0 -> actor.worldY = MathUtil.damp(actor.worldY, -20f, 2f, stackDt)
					1 -> actor.worldY = MathUtil.damp(actor.worldY, 0f, 2f, stackDt)
				}
				advanceTrack(0, stackDt)
			}

			else -> {}
		}
	}

	fun handleEvent(event: EventMessage) {
		when (event.type) {
			"rain" -> {
				rainStarted = true
				// Rain drops every queued coffee ACTION whatever its parameter, then queues
				// command 9.
				removeCmdIf { isCoffeeAction(it) }
				addCmd(9)
			}
			"disappear" -> {
				val sender = event.sender ?: error("Required value was null.")
				if (sender.actor.name == "tractor" && targetActor == sender.actor) {
					setHeadVariation(CharacterActor.HeadVariation.RANDOM)
				}
			}
		}
	}

	override fun onEvent(`object`: Any) {
		handleEvent(`object` as EventMessage)
	}

	override fun onActorStart() {
		super.onActorStart()
		// The callback starts the cup's "animation" looping on the cup skeleton's track 0.
		cupActor = createSkeletonActorNamed("cup", "animation",1f, { this@GrandmaCoffee.playCupAnimation(it as SpineActor) })
	}

	private fun playCupAnimation(it: SpineActor) {
		val cupSkeleton = it.spineObject
		cupSkeleton.setAnimation(0, "animation", true)
	}

	private fun isCoffeeAction(it: Pair<*, *>): Boolean {
		val state = it.first as Number
		return state.toInt() == 2002
	}

	private fun setCupVisible(value: Boolean) {
		// The early return stops a repeated show or hide from attaching or detaching the cup
		// twice; since cupVisible starts false, the first true attaches it.
		if (value == cupVisible) return
		cupVisible = value
		if (cupVisible) {
			// The cup hangs from the hand with an offset of 10 along x.
			attachItemToHand2(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
		} else {
			detachItem("cup")
		}
	}

	companion object CoffeeCompanion {
	}
}
