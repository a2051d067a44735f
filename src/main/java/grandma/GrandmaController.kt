package grandma

import app.actor.SpineActor
import rs.lib.mp.gl.actor.ActorScript

/**
 * The grandma's script: her scenes (her round, the portrait "mona", milking the cow) with their
 * variant; the scene she leaves runs its finish callback.
 */
class GrandmaController(val spineActor: SpineActor) : ActorScript(spineActor) {
    var scene: String? = null
        private set
    var variant = 0
        private set
    private var onSceneFinish: (() -> Unit)? = null

    private fun startScene(name: String, variant: Int, onFinish: (() -> Unit)? = null) {
        finishScene()
        scene = name
        this.variant = variant
        onSceneFinish = onFinish
    }

    fun finishScene() {
        val callback = onSceneFinish
        scene = null
        onSceneFinish = null
        callback?.invoke()
    }

    override fun doFinish() {
        finishScene()
    }

    fun startDefault(variant: Int) = startScene("default", variant)
    fun startMona(variant: Int, onFinish: () -> Unit) = startScene("mona", variant, onFinish)
    fun startMilking(variant: Int) = startScene("milking", variant)
}
