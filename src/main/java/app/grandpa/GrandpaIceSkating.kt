/*
 * Drives a grandpa actor who skates, with one state of its own, SKATING, whose parameter indexes
 * the animations array. onEnter queues the walk-in or a direct placement, then the start
 * animation. onCommandsEmpty queues random skating figures until elapsed passes 180, then the
 * finish animation and the leaving commands. updateFrame advances track 0 only while skating.
 */
package app.grandpa

import app.actor.SpineActor
import app.mood.MoodIndicator
import app.core.DebugFlags
import rs.core.p

class GrandpaIceSkating(
        controller: SceneController,
        actor: SpineActor,
        private val mood: MoodIndicator,
        race: Int = 0) : GrandpaHomeActor("grandpa_ice_skating", controller, actor, race) {
    /**
     * The mood comes from controller.getWalkerState().
     */
    constructor(controller: SceneController, actor: SpineActor, race: Int) : this(controller, actor, controller.getWalkerState(), race)

    private var isStarted: Boolean = false
    private val alphaRatio = 1f / playbackSpeed

    private val animations = arrayOf<String>("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")

    override fun setState(state: Int, stateParam: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===${worldActor.name}.setState(${getCmdName(state)}, $stateParam)")
        // Culling is switched on at every state change and off only while SKATING plays.
        requireSpineObject().setUseCulling(true)
        if (state < 2000) {
            super.setState(state, stateParam)
            return
        }
        setCurrentState(state)
        stateParam1 = stateParam
        if (state == SKATING) {
            playAnimation(0, animations[stateParam1], false)
            requireSpineObject().setUseCulling(false)
            setFacingDirection(1)
            updateDirection(false)
        }
    }

    override fun onCommandsEmpty() {
        if (!isStarted && !(elapsed > 180f)) {
            // nextInt(2, 6) picks index 2 to 5: skating, skating2, toe_loop or lastochka.
            addCmd(SKATING, randomGenerator.nextInt(2, 6))
        } else {
            // Index 1 is skates/finish, played before the leaving commands.
            addCmd(SKATING, 1)
            addCmd(1, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
        }
    }

    // skating animations play at their own speed, regardless of the playback speed
    override fun getTrackTimeScale(track: Int, animation: String): Float {

        // With playbackSpeed 2 the scale is 0.5.
        return if (animation in animations) alphaRatio else super.getTrackTimeScale(track, animation)
    }

    override fun onEnter() {
        addCmd(1001)
        addCmd(1002)
        if (testFlag(1)) {
            val entries = getRouteGraph().getNode(18).getPosition()
            worldActor.worldX = (entries.getCoords()[0])
            worldActor.worldZ = (entries.getCoords()[1])
        } else {
            addCmd(18)
            addCmd(501)
            addCmd(1, 3)
            addCmd(1, 18)
        }
        addCmd(SKATING, 0)
        super.onEnter()
    }

    override fun updateFrame(time: Long) {
        super.updateFrame(time)
        val dt = time * 0.001f
        if (state == SKATING) {
            advanceAnimation(0, dt)
        }
    }

    companion object {
        private const val SKATING = 2000
    }
}
