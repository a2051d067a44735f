package grandpa

import app.actor.SpineActor
import rs.lib.mp.gl.actor.ActorScript

/**
 * The grandpa's script for the village's scripted scenes (the landscape's script actions): each
 * start* call makes its scene, with its variant, the grandpa's [scene]; the scene it replaces
 * ends, and its finish callback runs. The scenes themselves are app/grandpa's (not yet in the
 * build).
 */
class GrandpaSceneController(val spineActor: SpineActor) : ActorScript(spineActor) {
    var scene: String? = null
        private set
    var variant = 0
        private set
    private var onSceneFinish: (() -> Unit)? = null

    private fun startScene(name: String, variant: Int = 0, onFinish: (() -> Unit)? = null) {
        finishScene()
        scene = name
        this.variant = variant
        onSceneFinish = onFinish
    }

    /** Ends the current scene and runs its finish callback. */
    fun finishScene() {
        val callback = onSceneFinish
        scene = null
        onSceneFinish = null
        callback?.invoke()
    }

    override fun doFinish() {
        finishScene()
    }

    fun startDefault() = startScene("default")
    fun startAxe() = startScene("axe")
    fun startBench(item: Int, variant: Int) = startScene("bench", item * 10 + variant)
    fun startBucket() = startScene("bucket")
    fun startArtist(variant: Int) = startScene("artist", variant)
    fun startDogPlay(dog: SpineActor, variant: Int, onFinish: () -> Unit) = startScene("dog_play", variant, onFinish)
    fun startFishing() = startScene("fishing")
    fun startSwim(duck: Boolean) = startScene(if (duck) "duck" else "swim")
    fun startSki(variant: Int) = startScene("ski", variant)
    fun startPigChase() = startScene("pig_chase")
    fun startCup(variant: Int) = startScene("cup", variant)
    fun startScythe() = startScene("scythe")
    fun startKite() = startScene("kite")
    fun startSpade(variant: Int) = startScene("spade", variant)
    fun startSunbathe(variant: Int) = startScene("sunbathe", variant)
    fun startMushroom(variant: Int) = startScene("mushroom", variant)
    fun startTamburin(variant: Int) = startScene("tamburin", variant)
    fun startWorkout(variant: Int) = startScene("workout", variant)
    fun startThinking(variant: Int) = startScene("thinking", variant)
    fun startYoga(variant: Int) = startScene("yoga", variant)
    fun startTurns() = startScene("turns")
    fun startTree(variant: Int) = startScene("tree", variant)
    fun startSleigh(variant: Int) = startScene("sleigh", variant)
    fun startSkating(variant: Int) = startScene("skating", variant)
    fun startSnowman(variant: Int, onFinish: () -> Unit) = startScene("snowman", variant, onFinish)

    /** The grandpa's part after the grandma's portrait scene. */
    fun afterMona(step: Int, variant: Int) = startScene("after_mona", step * 10 + variant)
}
