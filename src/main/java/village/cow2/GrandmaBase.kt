/*
 * Runs the grandma characters shared by the bench and coffee scenes on top of the walking
 * CharacterActor. States below 1000 pass straight to the parent, and state 1000 restyles and
 * stands her up. Home entry and exit pair a hand animation of hers with a door animation on the
 * house. World gives subclasses live handles to the house, the grandpa and the bench. The
 * lifecycle hooks are routed so that entering calls initialize, each frame calls update, and
 * finishing calls release and then dispose.
 */
package village.cow2

import app.actor.SpineActor
import app.scene.CharacterActor
import app.animation.HandAnimations
import app.scene.WalkingActor
import math.Vector2
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandmaBase(id: String, private val controller: CowController, actor: SpineActor, uiStyle: Int)
	: CharacterActor(id, actor, uiStyle) {

	/**
	 * Reads and writes go straight through to turnSpeedMultiplier, so backSpeed holds no value of
	 * its own.
	 */
	protected var backSpeed by this::turnSpeedMultiplier

	/**
	 * This block runs before any subclass init block, so a subclass can still override these
	 * tuning values (GrandmaCoffee changes its walk scale this way).
	 */
	init {
		inertia = 50f
		walkSpeed = 2.2f
		runSpeed = 5f
		turnStart = 54.687496f
		turnEnd = 42.187496f
		backSpeed = 20.312498f
		setHeadVariation(HeadVariation.NONE)
	}
	
	/**
	 * Index 1 of the out animations is used when facing right and index 0 otherwise; the second
	 * element is the house's matching door animation.
	 */
	fun homeOutAnimations(isDirectionRight: Boolean): Pair<String, String> {
		val animName = HandAnimations.outAnimations()[if (isDirectionRight) 1 else 0]
        return Pair(animName, "grandma/open_home_out")
	}

	/**
	 * Here the state, its parameter and a cleared pendingCommands list are recorded before the
	 * state is acted on.
	 */
	override fun setState(state: Int, stateParam: Int) {
		if (state < 1000) {
			super.setState(state, stateParam)
			return
		}
		currentState = state
		this.stateParam = stateParam
		pendingCommands.clear()
		// apply the controller's season skin, then stand up
		if (state2 == 1000) {
			val season = controller.getSeason()
			val skeleton = spine.skeleton
			skeleton.skin = season
			spine.skeleton.setToSetupPose()
			super.setState(3, 0)
		}
	}

	/**
	 * Her in-animation on track 0 and the door animation on the house's animationTrack start
	 * together, and the house then loops "idle" at speed 1.
	 */
	override fun onHomeIn(toLeft: Boolean) {
		this.facingDirection = 1
		clearTracks()
		val homeInPair = getHomeInAnimation()
		setMaxTrackTime(1f)
		val entry = playAnimation(0, homeInPair.first as String, false, toLeft)
		val parentEntry = world.house.playAnimation(homeInPair.second as String, animationTrack)
		// The pair is recorded only when both entries started; if either failed, nothing is kept.
		if (entry != null && parentEntry != null) {
			pendingCommands.add(Pair(entry, parentEntry))
		}
		world.house.play("idle", 1f, true)
	}

	/**
	 * For hand out animations, only a leftward turn gets "rotation/0", and a rightward one returns
	 * null without consulting the parent.
	 */
	override fun getRotationAnimation(walkAnim: String, toLeft: Boolean): String? {
		if (walkAnim in HandAnimations.outAnimations()) {
			return if (toLeft) "rotation/0" else null
		}
		return super.getRotationAnimation(walkAnim, toLeft)
	}

	/**
	 * Only the right-facing out animation on track 0 gets a listener: event type 2, or type 5
	 * whose event is named "flip", calls the parent's onDirectionChanged(false) directly, which
	 * skips any override.
	 */
	override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, head: Boolean, isTurn: Boolean, cropTime: Float): SpineTrackEntry? {
		val entry = super.playAnimation(trackIndex, name, loop, head, isTurn, cropTime)
		if (trackIndex == 0 && name == HandAnimations.outAnimations()[1] && entry != null) {
			entry.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, name2: String ->
				when (type) {
					2 -> super.onDirectionChanged(false) 
					5 -> if (name2 == "flip") {
						super.onDirectionChanged(false) 
					}
				}
			}
		}
		return entry
	}

	/**
	 * A mix of 0 makes these three animations cut to the next one with no blend.
	 */
	override fun getTransitionMix(cur: String, next: String): Float {
		return if (cur == HandAnimations.outAnimations()[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") 0f else super.getTransitionMix(cur, next)
	}

	/**
	 * The variation is ignored, so every call returns the first in-animation and
	 * "grandma/open_home_in".
	 */
	override fun getHomeInAnimation(variation: Int): Pair<String, String> {
		 val animName = HandAnimations.inAnimations()[0]
        return Pair(animName, "grandma/open_home_in")
	}

	/**
	 * fromScene is passed on as isDirectionRight, so true picks index 1 of the out animations.
	 */
	override fun getHomeAnimations(fromScene: Boolean): Pair<String, String> = homeOutAnimations(fromScene)

	/** The village as the grandma's scenes name it: the house, the grandpa and the bench's seats. */
	protected inner class World {
		val house get() = worldModel.getMainScene()
		val grandpa: SpineActor get() = worldModel.getGrandpa()
		val seating get() = worldModel.benchController
	}

	/**
	 * World keeps no state, and each property reads worldModel again when it is accessed.
	 */
	protected val world = World()

	/** The house's track that plays the door with her. */
	protected val animationTrack = 0

	/** Her flags, handed on with her messages ("cow_init_milk": bit 1 puts the cow at its spot at once). */
	protected val layerIndex: Int get() = flags.toInt()

	val actorId: String get() = id

	/** Her walk's time scale (slower with the cup). */
	protected var scaleX by this::walkTimeScale

	/** The sender of a village message, as the walker it is. */
	protected val Any.actor: SpineActor get() = (this as WalkingActor).actor

	/**
	 * The JvmName annotations keep these functions from clashing on the JVM with the getters
	 * generated for the stateParam, facingDirection and landscapeView properties.
	 */
	@JvmName("getStateParamFn") protected fun getStateParam(): Int = stateParam
	@JvmName("getFacingDirectionFn") protected fun getFacingDirection(): Int = facingDirection
	@JvmName("getLandscapeViewFn") protected fun getLandscapeView() = landscapeView
	protected fun switchState(state: Int) = setState(state)
	protected fun tickAnimation(trackIndex: Int, dt: Float, onFinish: () -> Unit) = advanceTrack(trackIndex, dt, onFinish)
	protected fun removeAttachment(name: String) = detachItem(name)
	protected fun setAttachment(slot: String, name: String) = spine.setAttachment(slot, name)
	protected fun addSound(sound: sound.SoundEffect) = playSound(sound)

	/* The scenes' own hooks: set up on entering, [update] each tick, [release] and [dispose] when she leaves. */
	override fun onEnter() = initialize()
	protected open fun onApproachAdded(data: WalkingActor.ApproachData) {}
	override fun onApproach(data: WalkingActor.ApproachData) = onApproachAdded(data)
	protected open fun update(dt: Long) {}
	override fun updateFrame(delta: Long) = update(delta)
	protected open fun release() {}
	override fun dispose() {}
	/**
	 * The parent finishes first, then release, then dispose; a subclass dispose that calls super
	 * reaches the empty dispose above.
	 */
	override fun doFinish() {
		super.doFinish()
		release()
		dispose()
	}

	companion object BaseCompanion {

	}
}
