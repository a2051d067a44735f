package chicken

import app.actor.SpineActor
import app.scene.HomeLandscape
import game.chicken.ChickenActor
import landscape.LandscapeView

/**
 * The village's chickens: [start] lets them out into the village's layer (each walks by its own
 * ChickenActor script), [update] shades them anew when the light changes, [clear] takes them away.
 */
class ChickenFlock(private val view: LandscapeView) {
    val chickens = ArrayList<SpineActor>()

    fun start() {
        val life = (view.landscape as HomeLandscape).life
        for (skel in SKELETONS) {
            val chicken = life.getSceneFactory().createChicken(skel)
            // Each bird starts on the ground around the route node of its pose.
            (chicken.getScript() as ChickenActor).let { it.scatter(it.pose) }
            chickens.add(chicken)
            life.contentLayer.addChild(chicken)
        }
    }

    fun update() {
        for (chicken in chickens) chicken.updateColorTransform()
    }

    /** Calls the chickens to peck at the route step [step]. */
    fun feed(step: Int) {
        for (chicken in chickens) (chicken.getScript() as? ChickenActor)?.graze(step)
    }

    fun clear() {
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.dispose()
        }
        chickens.clear()
    }

    companion object {
        private val SKELETONS = listOf("rooster", "chicken", "chicken")
    }
}
