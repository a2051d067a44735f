/*
 * Runs the pig pursuit scene. The grandpa actor runs along a route graph built from pig spot ids:
 * all spots when snowy, reserve spots otherwise. The village pig actor is taken off stage, then
 * repositioned every frame 200 units beside the grandpa while random pig sounds play. onStart
 * picks a side at random, places the actor at that stage edge and queues a run to the far end
 * spot, while chooseNextAction adds only command 5 after the queue.
 */
package app.grandpa

import math.Vector2
import kotlin.random.Random
import rs.core.p
import app.core.DebugFlags
import util.DirectionUtil
import app.actor.SpineActor

class PigPursuitScene(controller: SceneController, actor: SpineActor): GrandpaHomeActor("grandpa_pig_pursuit", controller, actor, 0) {
    private var nextSoundTime = 0f
    private val pigs by lazy {
        // Lazy, but first read in init to build the route graph, so the weather is sampled at
        // construction.
        if (weather.isSnowy) worldModel.getSpotIds() else worldModel.getReserveSpots()
    }
    private val spine = worldModel.pigActor.spineObject
    override val random = Random(Random.nextLong())

    init {
        setRouteGraph(worldModel.positionProvider.createRouteGraph(pigs))
        cameraOffset.y = -30f
    }

    private fun playRunAnimation(f: SpineActor) {
        spine.setAnimation(0, "run", loop = true)
    }
    override fun setState(cmd: Int, params: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmd)}, $params)")
        super.setState(cmd, params)
    }

    override fun chooseNextAction() {
        addCmdAfter(5)
        return
    }

    override fun initialize() {
        super.initialize()
        if (worldModel.pigActor.stage != null) {
            worldModel.getChildContainer().removeChild(worldModel.pigActor)
        }
        // Its setup (on the load signal) hands the pig back to the village, hidden and in its setup pose.
        worldModel.pigActor.runWhenLoaded { }
    }


    override fun onStart() {
        addCmdAfter(1001)
        addCmdAfter(1002)
        addCmdAfter(9)
        // Yields -1 or 1; 1 starts at the left edge (x 0) and -1 at the right edge (stage width).
        val direction = random.nextInt(2) * 2 - 1
        val ground = landscape.getStage()
        val start = Vector2(if (direction > 0) 0f else ground.width, 0f)
        for (i in 0 until 5) {
            val pigPos = getRouteGraph().snapToRoute(actor.worldPositionXZ)
            actor.worldZ = pigPos.y + cameraOffset.y
            actor.screenX = container.globalToLocal(start).x
        }
        // Pushes the actor a further 240 units away from the run direction, beyond the starting
        // edge.
        actor.worldX -= direction * 240f
        facingDirection = DirectionUtil.toDirection(direction)
        // Runs toward the last spot when moving right, otherwise toward the first.
        addCmd(14, if (direction > 0) pigs.last() else pigs.first())
        super.onStart()
    }

    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        if (elapsed > nextSoundTime) {
            playSound("pig${random.nextInt(5) + 1}.ogg")
            // The next sound comes 1 to 3 seconds later; at elapsed 10 it falls between 11 and 13.
            nextSoundTime = elapsed + kotlin.random.Random.nextInt(1, 4)
        }
        worldModel.pigActor.visible = true
        worldModel.pigActor.direction = actor.direction
        worldModel.pigActor.worldPosition = actor.worldPosition
        // The pig is offset 200 in x: plus when facing direction 2, minus otherwise.
        if (facingDirection == 2) worldModel.pigActor.worldX += 200
        else worldModel.pigActor.worldX -= 200
    }

    override fun onActorStart() {
        super.onActorStart()
        // Once the pig has loaded, playRunAnimation loops "run" on its spine.
        worldModel.pigActor.runWhenLoaded {
            playRunAnimation(it)
        }
    }
}
