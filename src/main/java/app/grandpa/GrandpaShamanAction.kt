/*
 * Runs a grandpa rain-dance routine as a queue of numbered commands. onInit queues setup commands
 * built from a random spot between two route nodes, then the shaman start, idle and dance clips,
 * and onCommandsEmpty queues the finish and closing steps once the queue runs dry. Codes from 2000
 * up are handled in setState here, and every lower code goes to GrandpaHomeActor. A "rain" event
 * from the timeline layer cuts the dance short with the finish and joy clips and raises the mood
 * indicator.
 */
package app.grandpa

import app.actor.SpineActor
import app.mood.MoodIndicator
import app.core.DebugFlags
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import rs.core.log

class GrandpaShamanAction(
    controller: SceneController,
    actor: SpineActor,
    private val mood: MoodIndicator,
    mode: Int = 0
) : GrandpaHomeActor("grandpa_shaman", controller, actor, mode), EventListener {
    /**
     * getTrackTimeScale returns this for every clip below, so with playbackSpeed 2 they get a time
     * scale of 0.5.
     */
    private val speedFactor = 1.0f / this.playbackSpeed

    /**
     * stateParam indexes this in SHAMAN_START: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump. The
     * same list is the membership set that the rotation, time-scale and rain checks test.
     */
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun setState(cmd: Int, index: Int) {
        if (DebugFlags.enabled && isDebug) {
            log("===${actor.getName()}.setState(${getCmdName(cmd)}, $index)")
        }
        if (cmd < 2000) {
            super.setState(cmd, index)
        } else {
            currentState = cmd
            stateParam = index
            when (cmd) {
                SHAMAN_START -> {
                    // Plays once without looping; a stateParam above 4 would throw an index error
                    // here.
                    playAnimation(0, animations[stateParam], false)
                    // Zeroes only the x and z components of the velocity, leaving y as it was.
                    val velocity = velocity
                    val vect = Vector2(0f)
                    velocity.values[0] = vect.values[0]
                    velocity.values[2] = vect.values[1]
                }
            }
        }
    }

    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim in animations) {
            // For a shaman clip, rotation is "rotation/0" when z is set and none otherwise.
            if (z) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    override fun onCommandsEmpty() {
        // Finish clip followed by the closing commands, the same tail that onRainEvent queues.
        addCmd(SHAMAN_START, 1)
        addCmd(14, 2)
        addCmd(18)
        addCmd(500)
        addCmd(5)
    }

    override fun initialize() {
        super.initialize()
        // Detaches from the timeline layer after base setup; onInit attaches it again for "rain".
        timelineLayer.removeListener(this)
    }

    public override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            SHAMAN_START -> "ACTION"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onInit() {
        // Picks one of two pairs: key node 2 with value node 0, or key node 3 with value node 1.
        val cell = mapOf(2 to 0, 3 to 1).entries.random()
        // Uniform in [0.4, 0.6).
        val scale = (random.nextFloat() * 0.2f + 0.4f)
        // Scaled offset from the key node toward the value node, e.g. nodes (20,0) and (100,40)
        // with scale 0.5 give (40,20).
        val target = routeGraph.getNode(cell.value).position.minus(routeGraph.getNode(cell.key).position).times(scale)
        addCmd(1001)
        addCmd(1002)
        // With flag 1 the actor is placed straight at value node minus target, e.g. (100,40) -
        // (40,20) = (60,20), and the commands below are not queued.
        if (testFlag(1)) {
            val position = routeGraph.getNode(cell.value).position.minus(target)
            actor.setWorldX(position.values[0])
            actor.setWorldZ(position.values[1])
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.isLow() && !hasHandItem()) {
                addCmd(1009, 0)
            }
            if (cell.value == 1) {
                addCmd(1, 3)
            }
            // Components are truncated then negated, so 40.7 and 20.2 pass as -40 and -20.
            addCmd(12,  -target.values[0].toInt())
            addCmd(13,  -target.values[1].toInt())
            addCmd(11,  cell.value)
        }
        // Start, idle, dance, and half the time a second idle.
        addCmd(SHAMAN_START, 0)
        addCmd(SHAMAN_START, 2)
        addCmd(SHAMAN_START, 3)
        if (random.nextBoolean()) {
            addCmd(SHAMAN_START, 2)
        }

        setDirectionLocked(true)
        addAttachment(
            1,
            0,
            "buben",
            null,
            0f,
            1f,
            Vector2(0f, -25f)
        )
        super.onInit()
        // Rain listening starts only after the base onInit has run.
        timelineLayer.addListener("rain", this)
    }

    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        // Milliseconds to seconds, e.g. 16 ms becomes 0.016.
        val s = ms / 1000f
        when(this.currentState) {
            SHAMAN_START -> {
                updateSequenceAnimActor(0, s)
            }
        }
    }

    override fun onEvent(value: Any) {
        // A message that is not an EventMessage makes this cast throw.
        onRainEvent(value as EventMessage)
    }

    override fun getTrackTimeScale(index: Int, animationName: String): Float {
        val a = animationName
        when {
            a in animations -> {
                return speedFactor
            }
            else -> {
                return super.getTrackTimeScale(index, animationName)
            }
        }
    }

    fun onRainEvent(event: EventMessage) {
        when {
            event.name == "rain" -> {
                val am = animationNames[0]
                // A rain event while track 0 holds no shaman clip, before the dance or after it,
                // is ignored.
                if (am !in animations) {
                    return
                }

                updateCharacterDirection()
                addCmd(SHAMAN_START, 1)
                addCmd(SHAMAN_START, 4)
                addCmd(14, 2)
                addCmd(18)
                addCmd(500)
                addCmd(5)
                // Mood rises by 0.5 for each rain event that passes the check.
                mood.increaseMood(0.5f)
            }
        }
    }


    override fun onActorStart() {
        super.onActorStart()
        // This local shadows the class's actor; it is a separate hidden actor named "buben".
        val actor =
            SpineActor(
                landscape,
            )
        actor.setVisible(false)
        actor.setName("buben")
        actor.setAssetName("grandpa")
        actor.setAtlasName("grandpa")
        actor.setTextureNames(arrayOf("buben.skel"))
        actor.setAnimationName("animation")
        actor.setScale(1f)
        actor.runWhenLoaded {
            val w = worldModel
            // Added only after loading, and only if the world model has not been disposed
            // meanwhile.
            if (!w.isDisposed) w.container.addChild(actor)
        }
    }

    companion object {
        const val SHAMAN_START = 2000


    }
}
