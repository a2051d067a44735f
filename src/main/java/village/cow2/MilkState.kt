/*
 * Makes the actor walk to a spot beside the cow, wait for it, turn towards it and milk it with a
 * bucket actor. onEnter queues the commands, and this class's setState handles states 2000 and up;
 * lower states go to GrandmaBase. Each update WAIT_COW polls the cow's behaviour, while ACTION
 * adds to milkTime and eases her towards the cow's side. onCommandsEmpty repeats the milk
 * animation until a "rain" event arrives or milkTime passes 10. Then it sends the finish event and
 * queues the end animation and the closing commands. The rain subscription is taken in onEnter and
 * dropped in release.
 */
package village.cow2

import app.actor.SpineActor
import events.EventBus
import math.Vector2
import rs.core.p as printLog
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.core.DebugFlags
import util.DirectionUtil
import village.cow.CowActor
import grandma.ScriptGrandmaMilkCow
import village.cow.CowIdleScheduler as ScriptCowController
import kotlin.math.exp

class MilkState(controller: CowController, actor: SpineActor, i: Int) : GrandmaBase("grandma_milk_cow", controller, actor, i),
    rs.core.event.EventListener<EventBus.EventMessage>, ScriptGrandmaMilkCow {



    /**
     * Set by onEvent and read in onCommandsEmpty; once true, the next empty queue ends the
     * milking.
     */
    private var rainReceived = false
    /**
     * Sum of the clamped update steps, taken only while stateParam is 2 or 3.
     */
    private var milkTime = 0f
    private var bucketRaised = false
    private var bucketLowered = false
    private lateinit var bucketActor: SpineActor

    /**
     * Indexed by the ACTION stateParam: 0/1 start, 2/3 milk, 4/5 end; milkVariant picks one of
     * each pair.
     */
    private val milkAnimations = arrayOf(
        "milk/start",
        "milk/start2",
        "milk/milk",
        "milk/milk2",
        "milk/end",
        "milk/end2"
    )
    /**
     * 0 or 1, fixed for the whole script, and added to 0, 2 or 4 to pick the animation.
     */
    private val milkVariant = getRandom().nextInt(2)
    /**
     * A route graph node index; it keeps 42 until onEnter chooses, and getOffset depends on it.
     */
    private var milkPosition = 42
    /**
     * Reused instance: getOffset rewrites x on every call, and onEnter sets y.
     */
    private val offset = Vector2(0f)


    init {
        setDirectionLocked(true)
    }

    /**
     * Reached after the flip in TURN_TO_COW; setState(3, 0) is posted to the renderer rather than
     * called inside the flip callback.
     */
    private fun onBucketReady() {
        applyDirection()

        getLandscapeView().renderer.post {
            resetState()
        }
    }

    private fun resetState() {
        super.setState(3, 0)
    }

    private fun updateMilk() {
        // End animations (param 4 or 5) reverse her facing, raise the bucket and show "full".
        // Start animations (param 0 or 1) play "filling" with timeScale duration/10, so the fill
        // always spans 10 time units: duration 2 gives scale 0.2 and 2 / 0.2 = 10.
        if (getStateParam() >= 4) {
            setFacingDirection(DirectionUtil.reverse(getFacingDirection()))
            applyDirection()
            setBucketRaised(true)
            getBucketSpine().setAnimation(0, "full", false)
        } else if (getStateParam() <= 1) {
            val holder = getBucketSpine().setAnimation(0, "filling", false)
            holder.setTimeScale(holder.getTrackDuration() / 10f)
        }
    }

    private fun getBucketSpine(): SpineObject {
        return bucketActor.spineObject
    }

    private fun getCowActor(): SpineActor {
        return getWorldModel().getCow()
    }

    private fun getCowBehavior(): CowActor? {
        // The cast throws ClassCastException if the cow's script is of another type; a
        // non-CowActor active script gives null.
        val adapter = getCowActor().getScript() as ScriptCowController
        return adapter.getActiveScript() as? CowActor
    }

    private fun isCowReady(): Boolean {
        return getCowActor().spineObject.isLoaded() && getCowBehavior() != null
    }


    private fun setupBucket(it: SpineActor) {
        val spineObject = it.spineObject
        // Animations on the bucket blend over 0.25 and start from "empty".
        spineObject.setDefaultMix(0.25f)
        spineObject.setAnimation(0, "empty", false)
    }

    private fun startMilkEvent(t: SpineActor) {
        val cow = getCowActor().script as ScriptCowController
        // Flag 2 or a cow not yet ready spawns the cow at 2 before cow_init_milk is sent on this
        // script's layer.
        if (testFlag(2) || !isCowReady()) {
            cow.spawnCowAt(2)
        }
        timelineLayer.send(EventBus.EventMessage("cow_init_milk", this, layerIndex))
    }

    /**
     * Both bucket setters remove "bucket" first, so at most one bucket attachment exists; false
     * only removes it.
     */
    private fun setBucketLowered(z: Boolean) {
        bucketLowered = z
        if (z) {
            removeAttachment("bucket")
            setAttachment("bucket", "bucket")
            addAttachment(0, 3, "bucket", null, 0f, 1f, Vector2(0f, 30f))
        } else {
            removeAttachment("bucket")
        }
    }

    private fun setBucketRaised(z: Boolean) {
        bucketRaised = z
        if (z) {
            removeAttachment("bucket")
            addAttachment(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            removeAttachment("bucket")
        }
    }

    private fun onBucketOn(
        s: SpineAnimationState,
        i: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        if (name == "on") {
            setBucketLowered(true)
        }
    }

    private fun onMilkSound(
        s: SpineAnimationState,
        i: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Only event "milk" on track 5 plays a sound, picking milking_1.ogg to milking_3.ogg at
        // random.
        if (i == 5 && name == "milk") {
            addSound(createSound("milking_" + (getRandom().nextInt(3) + 1) + ".ogg"))
        }
    }

    private fun onBucketOff(
        s: SpineAnimationState,
        i: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        if (name == "off") {
            setBucketLowered(false)
        }
    }

    override fun setState(i: Int, i1: Int) {
        if (DebugFlags.isDebug && isLogEnabled()) {
            printLog("===" + actor.getName() + ".setState(" + getCmdName(i) + ", " + i1 + ")")
        }
        // Lower states go to GrandmaBase unchanged; higher states are recorded here, then acted
        // on.
        if (i < 2000) {
            super.setState(i, i1)
            return
        }
        setCurrentState(i)
        setStateParam(i1)
        when (i) {
            ACTION -> {
                // stateParam indexes milkAnimations, so it must be 0..5; a null holder skips the
                // animation listener.
                val holder = playAnimation(0, milkAnimations[getStateParam()], false)
                when (getStateParam()) {
                    0, 1 -> {
                        setBucketRaised(false)
                        holder?.setListener { s,i,trackEntry,name ->
                            onBucketOn(s,i,trackEntry,name)
                        }
                    }

                    2, 3 -> {
                        holder?.setListener { s,i,trackEntry,name ->
                            onMilkSound(s, i,trackEntry,name)
                        }
                    }

                    4, 5 -> {
                        holder?.setListener { s,i,trackEntry,name ->
                            onBucketOff(s, i,trackEntry,name)
                        }
                    }
                }
            }

            TURN_TO_COW -> {
                // Both branches end in state 3 with param 0: directly when the cow already faces
                // her way, otherwise after a "walk/0" flip and onBucketReady.
                if (getCowActor().getDirection() != getFacingDirection()) {
                    setFacingDirection(DirectionUtil.reverse(getFacingDirection()))
                    flipTo(true, "walk/0") {
                        onBucketReady()
                    }
                } else {
                    super.setState(3, 0)
                }
            }
        }
    }

    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        // End animations rotate with "rotation/0" only when z is true and use no rotation
        // otherwise; other animations defer to GrandmaBase.
        return if (walkAnim == milkAnimations[4] || walkAnim == milkAnimations[5]) {
            if (z) {
                "rotation/0"
            } else null
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        val from = arrayOf(
            milkAnimations[0],
            milkAnimations[1]
        )
        // Zero mix into either start animation, so it begins without blending from the previous
        // one.
        if (listOf(*from).contains(next)) return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // Example: with no rain and milkTime 7, milkVariant 1 queues index 3 again; at milkTime
        // 10.2 the finish path queues index 5.
        if (!rainReceived && !(milkTime > 10f)) {
            addCmd(ACTION, milkVariant + 2)
            return
        }
        timelineLayer.send(EventBus.EventMessage(EVENT_FINISH_MILK, this))
        addCmd(ACTION, milkVariant + 4)
        addCmd(14, 2)
        pushCmd(18)
        pushCmd(500)
        pushCmd(5)
    }

    override fun release() {
        super.release()
        setBucketRaised(false)
        // bucketActor is lateinit, so release must follow onActorStart or the access throws
        // UninitializedPropertyAccessException.
        bucketActor.dispose()
        timelineLayer.unsubscribe(this)
    }


    override fun getCmdName(i: Int): String {
        return when (i) {
            ACTION -> "ACTION"
            WAIT_COW -> "WAIT_COW"
            TURN_TO_COW -> "TURN_TO_COW"
            else -> super.getCmdName(i)
        }
    }

    override fun onEnter() {
        pushCmd(1000)
        // Flag 1 places her straight at node 42, 60 left of the offset, without the walk commands.
        // Otherwise flag 2 or a cow that isn't ready gives node 25 with y offset 10. In the
        // remaining case the cow's x is compared with the midpoint of nodes 15 and 11. Example:
        // node x values 100 and 300 give 200; a cow at 150 chooses 37, a cow at 250 chooses 42.
        if (testFlag(1)) {
            milkPosition = 42
            getOffset().coords[1] = 0f
            val f = getRouteGraph().getNode(milkPosition).position
            actor.setWorldX(f.coords[0] + getOffset().coords[0] + -60f)
            actor.setWorldZ(f.coords[1] + getOffset().coords[1])
        } else {
            if (testFlag(2) || !isCowReady()) {
                milkPosition = 25
                getOffset().coords[1] = 10f
            } else {
                val s = getRouteGraph().getNode(15).position
                val w = getRouteGraph().getNode(11).position
                val f2 = (s.coords[0] + w.coords[0]) / 2f
                milkPosition = if (getCowActor().getWorldX() < f2) 37 else 42
                getOffset().coords[1] = 0f
            }
            pushCmd(18)
            // Command 501 gets 1 only for position 37.
            addCmd(501, if (milkPosition == 37) 1 else 0)
            addCmd(12, getOffset().coords[0].toInt())
            addCmd(15, milkPosition)
            pushCmd(7)
        }
        pushCmd(WAIT_COW)
        pushCmd(TURN_TO_COW)
        addCmd(ACTION, milkVariant)
        setBucketRaised(true)
        super.onEnter()
        // The rain subscription starts only after the commands are queued and super.onEnter has
        // run.
        timelineLayer.subscribe("rain", this)
    }

    override fun update(j: Long) {
        super.update(j)
        // Frame step is j/1000 capped at 0.05: j 16 gives 0.016 and j 200 gives 0.05, so one long
        // frame cannot jump far.
        val f = Math.min(j.toFloat() / 1000f, 0.05f)
        when (getCurrentState()) {
            WAIT_COW -> {
                val cow = getCowBehavior()
                // Leaves WAIT_COW only once the cow is loaded, has a CowActor behaviour and that
                // behaviour is in state 19.
                if (getCowActor().spineObject.isLoaded() && cow != null && cow.getCurrentState() == 19) {
                    switchState(3)
                }
            }

            ACTION -> {
                if (getStateParam() == 2 || getStateParam() == 3) {
                    milkTime += f
                }
                tickAnimation(0, f) {
                    updateMilk()
                }
                if (getStateParam() < 2) {
                    // Cow direction 2 puts the target 60 left of the cow; any other direction puts
                    // it 60 right.
                    val cowHeadOffset = if (getCowActor().getDirection() == 2) -60f else 60f
                    // Eases towards the side of the cow
                    val worldX = actor.getWorldX()
                    val targetX = getCowActor().getWorldX() + cowHeadOffset
                    // Each tick keeps exp(-f) of the distance: f 0.05 keeps about 0.951, so she
                    // closes roughly 5% per tick.
                    actor.setWorldX(targetX + (worldX - targetX) * exp(-f * 1f))
                }
            }
        }
        // If she is past one unit before the cow's z, her z velocity is zeroed and she eases back
        // at rate 10: f 0.05 keeps about 0.607 of the excess.
        val cowZ = getCowActor().getWorldZ() - 1f
        if (actor.getWorldZ() > cowZ) {
            getVelocity().values[2] = 0f
            actor.setWorldZ(cowZ + (actor.getWorldZ() - cowZ) * exp(-f * 10f))
        }
    }

    override fun onEvent(event: EventBus.EventMessage) {
        if (event.type == "rain") {
            rainReceived = true
        }
    }


    override fun getMilkPosition() = milkPosition

    // Horizontal offset from the milking spot, depends on the chosen position
    override fun getOffset(): Vector2 {
        // 37 gives 100, 42 gives 50, and any other position, such as 25, gives 0.
        offset.coords[0] = when (milkPosition) {
            37 -> 100f
            42 -> 50f
            else -> 0f
        }
        return offset
    }

    override fun onActorStart() {
        super.onActorStart()
        // The bucket is created when the actor starts; the cow event waits until the cow actor has
        // loaded.
        bucketActor = createSkeletonActorNamed("bucket", "empty", 1f) {
            setupBucket(it)
        }
        getCowActor().runWhenLoaded {
            startMilkEvent(it)
        }
    }


    companion object {
        private const val EVENT_FINISH_MILK = "cow_finish_milk"
        /**
         * All three are at least 2000, so setState here handles them rather than GrandmaBase.
         */
        private const val WAIT_COW = 2001
        private const val TURN_TO_COW = 2002
        private const val ACTION = 2000
    }

}
