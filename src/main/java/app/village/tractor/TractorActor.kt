/*
 * Drives a tractor across the village scene from one screen edge to the other, sometimes towing a
 * randomly chosen cistern or cart. doStart picks the trailer variant and the entry side, places
 * the body off screen on the route graph, queues the stop and lights commands, pushes the body
 * toward the far side and starts a looping engine sound. Each doTick then updates light brightness
 * during some commands, drags the loaded trailer behind the body and passes the engine sound to
 * updateSound. doFinish releases the trailer and the sound and cancels the road warning posted at
 * start.
 */
package app.village.tractor

import app.actor.SpineActor
import color.ColorTransformUtil
import app.core.DebugFlags
import util.DirectionUtil
import events.EventBus
import math.Vector2
import rs.core.log
import sound.SoundEffect
import app.scene.RegionTracker
import app.scene.WalkingActor
import kotlin.random.Random

class TractorActor internal constructor(actor: SpineActor, private var startType: Int, mode: Int) : WalkingActor("tractor", actor, mode.toUInt()) {

    /**
     * Assigned only in doStart, so doTick and doFinish depend on doStart having run first.
     */
    private lateinit var engineSound: SoundEffect
    /**
     * Stays null until the trailer from onActorStart finishes loading, and always null for variant
     * 0; doTick and doFinish skip it while null.
     */
    private var attachedCart: SpineActor? = null
    /**
     * 0 means no trailer, 1 a cistern, 2 a cart.
     */
    private var variant = 0
    private val animationNames = arrayOf("default", "lights", "dirt_winter")
    private val lightSlots = arrayOf("Light_R", "light_line2", "Light_L", "light_line")
    /**
     * Arguments for CMD_SET_LIGHTS: start type 0 queues 22 (last) and start type 1 queues 24
     * (first).
     */
    private val lightValues = arrayOf(24, 22)
    private var skin = ""

    init {
        inertia = 1.0f
        setSpeedLimit(600f)
        turnStart = 1.0f
        turnEnd = 1.0f
        setAcceleration(1.0f)
        setTransitionTime(4f)
        routeGraph = getVillage().getRouteGraph()
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.isEnabled && isDebug) {
            log("===${body.name}.setState(${getCmdName(state)}, ${arg})")
        }
        // States of 1000 or more are dropped entirely; every accepted state also replays the
        // lights animation on track 1.
        if (state < 1000) {
            super.setState(state, arg)
            playAnimation(1, animationNames[1])
        }
    }

    override fun getDefaultWalkAnim(): String =
        if (landscapeView.context.season.value == "winter") animationNames[2] else animationNames[0]

    /**
     * Runs command 5 each time the command queue empties.
     */
    override fun onCommandsEmpty() {
        runCmd(5)
    }

    override fun doFinish() {
        super.doFinish()
        this.attachedCart?.dispose()
        this.engineSound.dispose()
        this.timelineLayer.cancel("beware_road")
    }

    override fun doStart() {
        body.setVisible(true)
        val groundpoint: Vector2
        // nextInt(3) yields 0, 1 or 2, one value per trailer variant.
        variant = getRandom().nextInt(3)
        if (variant == 1) {
            // The cistern gets a random skin; only "Cistern_3" for start type 1 or in the west region.
            val region = getVillage().getRegionTracker().getRegion()
            val barrels = arrayOf("Cistern_1", "Cistern_2", "Cistern_3")

            skin = (if (startType != 1 && region != RegionTracker.Region.WEST) listOf(*barrels) else listOf("Cistern_3")).random(Random.Default)
        }

        when (startType) {
            0 -> {
                groundpoint = Vector2(0.0f, 0.0f)
                // Five passes, each snapping world depth to the nearest route-graph point and
                // pinning screen X to the view's left edge.
                for (i in 0..4) {
                    val point = Vector2(body.getWorldX(), body.getWorldZ())
                    val closestPoint = routeGraph.findClosestPoint(point)
                    body.setWorldZ(closestPoint.toArray()[1])
                    val screen = container.globalToLocal(groundpoint)
                    body.setScreenX(screen.toArray()[0])
                }
                // With flag 1 the tractor starts just past the edge, 110 units left or 510 when
                // dark (-110 then -400); without it, 1000 units left.
                if (hasFlag(1)) {
                    body.setWorldX(body.getWorldX() - 110)
                    if (landscapeView.context.isDark()) {
                        body.setWorldX(body.getWorldX() - 400)
                    }
                } else {
                    body.setWorldX(body.getWorldX() - 1000)
                }

                // Entering from the left it faces direction 2 and queues a stop distance of +200;
                // start type 1 mirrors this with direction 1 and -200.
                val direction = 2

                setFacingDirection(direction)
                addCmd(CMD_STOP_AFTER, 200)
                addCmd(CMD_SET_LIGHTS, lightValues.last())
            }
            1 -> {
                // Mirror of start type 0: the view's right edge is pinned and every offset is
                // added instead of subtracted.
                groundpoint = Vector2(landscapeView.width, 0.0f)
                for (i in 0..4) {
                    val point = Vector2(body.getWorldX(), body.getWorldZ())
                    val closestPoint = routeGraph.findClosestPoint(point)
                    body.setWorldZ(closestPoint.toArray()[1])
                    val screen = container.globalToLocal(groundpoint)
                    body.setScreenX(screen.toArray()[0])
                }
                if (hasFlag(1)) {
                    body.setWorldX(body.getWorldX() + 110)
                    if (landscapeView.context.isDark()) {
                        body.setWorldX(body.getWorldX() + 400)
                    }
                } else {
                    body.setWorldX(body.getWorldX() + 1000)
                }

                val direction = 1

                setFacingDirection(direction)
                addCmd(CMD_STOP_AFTER, -200)
                addCmd(CMD_SET_LIGHTS, lightValues.first())
            }
            else -> {
                // Only start types 0 and 1 exist; TractorController passes nextInt(2), which
                // yields just these.
                throw Exception("Unknown start type: $startType")
            }
        }
        // Initial push along X only, signed by the facing direction and spread over
        // transitionTime, which init sets to 4.
        applyImpulse(Vector2(walkSpeed * DirectionUtil.toSign(facingDirection), 0f), transitionTime)

        engineSound = loadSoundEffect("village_tractor_loop.ogg", true)
        engineSound.setVolume(0f)

        // All light slots start at zero brightness until doTick raises them.
        for (item in lightSlots) {
            spineObject.setSlotColorTransform(item, ColorTransformUtil.fromBrightness(0f))
        }
        // Cancelled by the same name in doFinish.
        this.timelineLayer.post(EventBus.EventMessage("beware_road", this, 0, true))

        super.doStart()
        startWalking()
    }

    override fun doTick(time: Long) {
        super.doTick(time)

        // Lights are on while it is dark.
        val commandIndex = commandIndex
        // Brightness is recomputed only while command 1, 10 or 11 is current; during other
        // commands the slots keep their last value.
        if (commandIndex == 1 || commandIndex == 10 || commandIndex == 11) {
            val colorTransform = if (landscapeView.context.isDark()) ColorTransformUtil.fromBrightness(0.75f) else ColorTransformUtil.fromBrightness(0f)

            for (item in lightSlots) {
                spineObject.setSlotColorTransform(item, colorTransform)
            }
        }

        val cart = this.attachedCart
        if (cart != null) {
            val c1 = DirectionUtil.toSign(body.getDirection())
            cart.setDirection(body.getDirection())
            // Keeps the trailer 130 units behind: a sign of +1 with the tractor at X 500 puts it
            // at 370, a sign of -1 puts it at 630; Z is one unit greater.
            cart.setWorldX(body.getWorldX() - (c1 * 130))
            cart.setWorldY(body.getWorldY())
            cart.setWorldZ(body.getWorldZ() + 1)
        }
        this.updateSound(this.engineSound)
    }

    override fun onActorStart() {
        super.onActorStart()
        // Variant 0 attaches nothing; the trailer becomes attachedCart only inside the load
        // callback, after it is prepared, given its skin and added to the container.
        when (variant) {
            1 -> {
                val actor = SpineActor(landscape)
                actor.setAssetName("tractor")
                actor.setAtlasName("tractor")
                actor.setTextureNames(arrayOf("cistern.skel"))
                actor.setAnimationName("move")
                actor.setScale(body.getScale())
                actor.runWhenLoaded {
                    worldModel.sceneFactory.prepare(actor)
                    actor.spineObject.getSkeleton().setSkin(skin)
                    actor.spineObject.state.setAnimation(0, "move", true)
                    container.addChild(actor)
                    this.attachedCart = actor
                }
            }
            2 -> {
                val actor = SpineActor(landscape)
                actor.setAssetName("tractor")
                actor.setAtlasName("tractor")
                actor.setTextureNames(arrayOf("cart.skel"))
                actor.setAnimationName("move")
                actor.setScale(body.getScale())
                actor.runWhenLoaded {
                    worldModel.sceneFactory.prepare(actor)
                    actor.spineObject.state.setAnimation(0, "move", true)
                    container.addChild(actor)
                    this.attachedCart = actor
                }
            }
        }
    }

    companion object {
        const val CMD_STOP_AFTER = 12
        const val CMD_SET_LIGHTS = 15
    }
}
