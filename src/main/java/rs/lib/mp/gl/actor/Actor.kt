package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import util.DirectionUtil

/**
 * Something that lives in a scene: its [content] on the display tree, its place in the world and
 * the way it faces, and the script that drives it (one at a time; a new one cancels the old).
 */
open class Actor(val content: DisplayObject) : Container() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var direction = DirectionUtil.RIGHT
    var isZOrderUpdateEnabled = false

    /** Horizontal speed in world units a second. */
    var vx = 0f
    private var script: ActorScript? = null

    init {
        addChild(content)
    }

    fun getScript(): ActorScript? = script

    /** Where the actor stands: world x, y and z. */
    var worldPosition: math.Vector3
        get() = math.Vector3(worldX, worldY, worldZ)
        set(value) {
            worldX = value.data[0]
            worldY = value.data[1]
            worldZ = value.data[2]
        }

    /** Places the actor in its upright plane: [p] holds x and y. */
    fun setWorldPositionXY(p: math.Vector2) {
        worldX = p.x
        worldY = p.y
    }

    /** Places the actor on the ground plane: [p] holds x and z. */
    fun setWorldPositionXZ(p: math.Vector2) {
        worldX = p.x
        worldZ = p.y
    }

    fun runScript(value: ActorScript) {
        script?.cancel()
        script = value
        value.start()
    }

    override fun doDispose() {
        script?.cancel()
        script = null
        super.doDispose()
    }
}
