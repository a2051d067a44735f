/*
 * Wraps a creature body as an actor. Animation requests become a name change plus play, pausing
 * goes straight to the body, and loop completions of its "Profile" child are re-emitted through
 * the actor's dispatcher.
 */
package armature

import animation.ArmatureHolder
import app.actor.ActorBase
import landscape.creature.CreatureBody
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.ButtonLabel

class ProfileLoopBinder(
    private val container: ButtonLabel,
    private val armatureBody: CreatureBody
) : ActorBase(container) {
    // Forwards the "Profile" armature's loop completion to this actor's listeners
    private val loopListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            eventDispatcher.emit()
        }
    }
    private var profile: ArmatureHolder? = null

    /**
     * Only the name is used; the index, loop and play arguments are ignored, and the body always
     * starts playing.
     */
    override fun setAnimation(animationIndex: Int, name: String, loop: Boolean, play: Boolean) {
        armatureBody.setAnimationName(name)
        armatureBody.play()
    }

    fun setPaused(paused: Boolean) {
        armatureBody.setPaused(paused)
    }

    fun attachProfile(id: String) {
        val attached = profile
        // The listener moves from the old Profile child to the current one, so re-attaching never
        // leaves two subscriptions; if no child is found, profile becomes null.
        attached?.removeEventListener("loopComplete", loopListener)
        val created = armatureBody.getChildByName("Profile")
        created?.addEventListener("loopComplete", loopListener)
        profile = created
    }
}
