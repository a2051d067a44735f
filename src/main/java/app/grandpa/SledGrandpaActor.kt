/*
 * Sleds the grandpa across the home landscape on a fixed route from one screen edge to the other.
 * startSled picks an edge at random, puts the actor there and queues the skeleton, skin, move and
 * route commands. It also attaches the sled, which is detached again in initialize. Every step
 * uses the sled walk clip, slowed by the inverse of the playback speed. When the queue runs dry,
 * command 5 is added again, and once the pig actor has loaded it joins the scene with its own sled
 * clips.
 */
package app.grandpa

import app.actor.SpineActor
import app.color.alphaTransform
import math.Vector2
import app.mood.MoodIndicator
import rs.lib.mp.spine.SpineObject

class SledGrandpaActor(controller: SceneController, actor: SpineActor, mood: MoodIndicator, scale:Int = 0) :
    GrandpaHomeActor("grandpa_pig_sledding",controller, actor, scale) {
    /**
     * This shadows the parent's private pigSpine and reads worldModel's pig on each access.
     */
    private val pigSpine: SpineObject get() = worldModel.pigActor.spineObject
    private val mood: MoodIndicator
    private val walkScale: Float
    private val walkAnimations2 = arrayOf("sled/walk")
    private val sledPositions: Array<Int>

    init {
        this.mood = mood
        // 1 / 1.3 ≈ 0.77, which cancels the 1.3 playback speed, so the sled walk runs at its base
        // speed.
        walkScale = 1 / getPlaybackSpeed()
        sledPositions = arrayOf(24,22)
        // The route starts and ends at the two sled positions, 24 and 22.
        setRouteGraph(worldModel.routeFactory.createRoute(listOf(sledPositions[0], 5, 0, 23, 1, 21, sledPositions[1])))

    }
    /**
     * On "sled/walk", speed is walkSpeed × walkScale; any other clip uses the parent's chain. With
     * no entry on track 0, or an entry with no name, the speed is 0.
     */
    protected override fun getTrackSpeed(): Float {
        val entry = spine.state.getCurrent(0)
        if (entry != null) {
            val name = entry.animationName
            if (name != null) {
                return if (name == walkAnimations2[0]) {
                    this.walkSpeed * walkScale
                } else {
                    super.getTrackSpeed()
                }
            }
        }

        return 0.0f
    }

    override fun onCommandsEmpty() {
        // Command 5 is added each time the queue empties, so the parent's chooseNextAction is
        // never reached here.
        addCmd(5)
    }

    protected override fun initialize() {
        super.initialize()
        // Also takes the sled off the pig when the scene finishes.
        this.detachActor("pig", "sled")
    }

    protected override fun startSled() {
        // The skeleton command comes first, then the default skin, ahead of the move commands
        // added below.
        addCmd(1001)
        addCmd(1002)
        val startType = random.nextInt(2)
        when(startType) {
            1 -> {
                // Start type 1 uses the right edge: the landscape width at screen y 0.
                val upPoint = Vector2(landscape.getWidth(), 0f)
                var i: Int
                var sledRoutePos: Vector2
                var newPos: Vector2
                i = 0
                // snap onto the route and line up with the screen edge
                while (i < 5) {
                    sledRoutePos = Vector2(actor.worldX, actor.worldZ)
                    newPos = routeGraph.snapTo(sledRoutePos)
                    actor.worldZ = newPos.data[1]
                    actor.setScreenX(parentContainer.globalToLocal(upPoint).data[0])

                    i++
                }

                // 35 units past the right edge, facing 1, he gets command 12 with −100 and then
                // command 15 toward position 24. Type 0 below mirrors this at the left edge: −35,
                // facing 2, +100, toward position 22.
                actor.setWorldX(actor.worldX + 35.0F)
                this.setFacingDirection(1)
                this.addCmd(12, -100)
                this.addCmd(15, sledPositions.first())
            }
            0 -> {
                val upPoint = Vector2(0.0F, 0.0F)
                var i: Int
                var sledRoutePos: Vector2
                var newPos: Vector2
                i = 0
                // snap onto the route and line up with the screen edge
                while (i < 5) {
                    sledRoutePos = Vector2(actor.worldX, actor.worldZ)
                    newPos = routeGraph.snapTo(sledRoutePos)
                    actor.worldZ = newPos.data[1]
                    actor.setScreenX(parentContainer.globalToLocal(upPoint).data[0])

                    i++
                }
                actor.setWorldX(actor.worldX - 35.0F)
                this.setFacingDirection(2)
                this.addCmd(12, 100)
                this.addCmd(15, sledPositions.last())
            }
            else -> throw Exception("Unknown start type: $startType")
        }


        // Attaches the "sled" skeleton, named "pig", 5 units below the actor, before the slot
        // alpha is set and culling is turned off.
        attachActor("sled", "sled", 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, -5.0F, 0.0F, 0.0F, false, "pig")
        spine.setSlotColorTransform("wite", alphaTransform(1F))
        super.startSled()
        spine.setUseCulling(false)
    }

    protected override fun pickDirectionAnim(speed: Float, forward: Boolean): String {
        // Every direction and speed gets the same sled walk clip.
        return walkAnimations2[0]
    }

    protected override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        if (name in this.walkAnimations2) {
            return this.walkScale
        }
        return super.getTrackTimeScale(trackIndex, name)
    }

    override fun onActorStart() {
        super.onActorStart()
        val actor = worldModel.pigActor
        // Does nothing while the world is paused. Otherwise the pig is added to the scene and
        // shown, then gets three idle plays, a wave and a looping idle; the last argument is false
        // only on the first call.
        actor.runWhenLoaded {
            if (worldModel.paused) return@runWhenLoaded
            worldModel.scene.addChild(actor)
            worldModel.pigActor.setVisible(true)
            pigSpine.setPlaying(true)
            for(i in 0..2) {
                pigSpine.setAnimation(0, "sled/idle", false, i > 0)
            }
            pigSpine.setAnimation(0, "sled/wave", false, true)
            pigSpine.setAnimation(0, "sled/idle", true, true)
        }
    }

    companion object
}
