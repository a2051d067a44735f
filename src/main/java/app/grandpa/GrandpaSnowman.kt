/*
 * Plays a grandpa building a snowman, with the snowman as a second spine actor that the grandpa's
 * 2000 commands animate. onActorStart creates that snowman unless one exists. onEnter either
 * reuses one already in the container, ending at once unless flag 2 is set, or queues the walk,
 * three build steps, the look_in_the_sky clip, three jumps and the way home. updateFrame marks the
 * build done from step 2 on, registers the snowman with the world model and saves a build
 * timestamp. initialize disposes the snowman while built is still false.
 */
package app.grandpa

import app.actor.SpineActor
import app.json.JsonHelper
import app.mood.MoodIndicator
import app.core.DebugFlags
import math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject
import text.util.CacheBuster
import kotlinx.serialization.json.JsonObject

class GrandpaSnowman(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, index: Int): GrandpaHomeActor("grandpa_snowman", controller, actor, index) {
    /**
     * Set once the build reaches step 2 or a standing snowman is found; initialize keeps the
     * snowman only when this is true.
     */
    private var built = false
    private var snowmanActor: SpineActor? = null
    private val scaleFactor: Float

    init {
        scaleFactor = 1.0F / playbackSpeed
    }

    override fun setState(cmdIndex: Int, stateParam: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmdIndex)}, $stateParam)")
        if (cmdIndex < 2000) {
            super.setState(cmdIndex, stateParam)
            return
        }
        currentState = cmdIndex
        this.stateParam = stateParam
        when (cmdIndex) {
            2000 -> {
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, snowmanAnimations[stateParam], false)
                // Parameters 0 to 3 also drive the snowman with the part animation of the same
                // index; 4 (joy_jump) leaves it as it is.
                if (this.stateParam < 4) {
                    snowmanActor?.setVisible((true))
                    snowmanObject?.setUseCulling(false)
                    // The first step puts the snowman on the grandpa's spot, scale and direction,
                    // 1 unit further in Z.
                    if (this.stateParam == 0) {
                        snowmanActor?.setScale(actor.scale)
                        snowmanActor?.setWorldX(actor.worldX)
                        snowmanActor?.setWorldY(actor.worldY)
                        snowmanActor?.setWorldZ(actor.worldZ + 1f)
                        snowmanActor?.setDirection(actor.direction)
                    }
                    snowmanObject?.setAnimation(0, SnowmanScript.partAnimations[this.stateParam], false)
                }
            }
        }
    }

    override fun queueActions() {
        queueCmd(5)
    }

    override fun initialize() {
        super.initialize()
        // A snowman whose build never reached step 2 is disposed here.
        if (!built) {
            snowmanActor?.dispose()
        }
    }

    override fun onEnter() {
        val children = container.children
        val hash = CacheBuster.jenkinsHash("snowman_spn")
        val e = children.firstOrNull { it.nameHash == hash } as? SpineActor
        // onActorStart (it runs first) made a new snowman: a snowman that stands already is kept instead.
        if (e != null) snowmanActor?.dispose()
        snowmanActor = e ?: snowmanActor
        if (e != null && !testFlag(2)) {
            built = true
            finish()
            return
        }
        // From node 9 the spot lies about 125 units toward negative X; toInt below truncates
        // -124.99999 to -124.
        val start = Vector2(-124.99999f, 0f)
        queueCmd(1001)
        queueCmd(1002)
        if (testFlag(1)) {
            val nodePosition = this.routeGraph.node(9).position()
            val point = nodePosition.add(start)
            this.actor.setWorldX(point.values()[0])
            this.actor.setWorldZ(point.values()[1])
            facingDirection = 1
        } else {
            queueCmd(18)
            queueCmd(501)
            // Command 1009 is only queued when tryStretchGrandpa returns true and the grandpa
            // holds nothing.
            if (mood.tryStretchGrandpa() && !hasHandItem()) {
                queueCmd(1009)
            }
            addCmd(12, (start.values()[0].toInt()))
            addCmd(13, (start.values()[1].toInt()))
            addCmd(11, 9)
        }
        // Order: 2001 first, then steps 0 to 3, joy_jump three times, then 14 with 2, 18, 500 and
        // 5.
        queueCmd(2001)
        for (i in 0..3) addCmd(2000, i)
        for (i in 0..2) addCmd(2000, 4)
        addCmd(14, 2)
        queueCmd(18)
        queueCmd(500)
        queueCmd(5)
        super.onEnter()
        spine.setUseCulling(false)
    }

    override fun pickSceneIndex() = 0

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val u = dt / 1000f
        when (state2) {
            2000 -> {
                scheduleAction(0, u) {
                    // Step 2 turns the snowman's head and sets the grandpa to direction 2; it
                    // throws if the snowman has no spine object.
                    if (stateParam == 2) {
                        val o = snowmanObject ?: error("Required value was null.")
                        SnowmanScript.turnHead(o)
                        facingDirection = 2
                        resetFrame()
                    }
                    // Runs for steps 2, 3 and 4 alike, so the world model and the timestamp are
                    // set again on each.
                    if (stateParam >= 2) {
                        built = true
                        worldModel.setSnowman(snowmanObject)
                        saveBuildTimestamp()
                    }
                }
            }
            2001 -> {
                val o = snowmanObject
                // Effect 3 only plays once the snowman's spine object has loaded.
                if ((o != null) && o.isLoaded) {
                    playEffect(3)
                }
            }
        }
    }

    override fun getTrackTimeScale(track: Int, animationName: String): Float {
        // Same reciprocal time scale as scaleFactor: at playbackSpeed 2 these clips run at 0.5.
        if (animationName in snowmanAnimations) return scaleFactor
        return super.getTrackTimeScale(track, animationName)
    }

    override fun onActorStart() {
        super.onActorStart()
        if (snowmanActor == null) {
            // Named "snowman_spn" so onEnter's hash lookup finds it among the container's
            // children; its callback starts SnowmanScript.blink on the new spine object.
            val f = createSkeletonActorNamed("snowman", "idle", 1f) {
                SnowmanScript.blink(it.spineObject)
            }
            snowmanActor = f
            f?.name = ("snowman_spn")
        }
    }

    private fun saveBuildTimestamp() {
        val timestamp = this.landscape.context().clock.timeMs()
        val info = this.villageLandscape.info()
        // The timestamp key is merged into the existing custom JSON, keeping its other keys,
        // before apply.
        val json = JsonHelper.toMutableMap(info.customJson)
        JsonHelper.put(json, "snowman_build_timestamp", timestamp)
        info.customJson = JsonObject(json)
        info.apply()
    }

    private val snowmanObject: SpineObject?
        get() = snowmanActor?.spineObject

    companion object {
        private val snowmanAnimations = arrayOf(
            "snowman/part_1", // 0
            "snowman/part_2", // 1
            "snowman/part_3", // 2
            "mini_scene/look_in_the_sky", // 3
            "joy/joy_jump" // 4
        )
    }
}
