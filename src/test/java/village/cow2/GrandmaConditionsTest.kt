package village.cow2

import app.scene.HomeLandscape
import events.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import t5.Clock
import testutil.AppStart
import java.util.Calendar

/**
 * The grandma's brain runs a scene only when its conditions hold: none at night (her
 * scenes don't ignore sleep), one by day.
 */
class GrandmaConditionsTest : AppStart(firstStart = false) {

    /** Moves the app's clock so that the local time is [hour] o'clock today. */
    private fun setLocalHour(hour: Int) {
        Clock.setTimeOffset(0)
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
        }
        Clock.setTimeOffset(at.timeInMillis - System.currentTimeMillis())
    }

    @Test
    fun theGrandmasBrainRunsASceneByDayAndNoneAtNight() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        device.runUntil { life.grandmaActor.getScript() is CowController }
        val controller = life.grandmaActor.getScript() as CowController
        // A scene that starts tells the village it appears (once the grandma is loaded).
        val appeared = ArrayList<String>()
        win.glThreadController.post {
            life.getEventBus().subscribe("appear", EventBus.EventListener {
                val sender = (it as EventBus.EventMessage).sender
                if (sender is GrandmaBase) appeared.add(sender.id)
            })
            setLocalHour(3)
            controller.tryStartState()
        }
        device.runFor(2.0)
        val atNight = appeared.toList()
        win.glThreadController.post {
            setLocalHour(12)
            controller.tryStartState()
        }
        try {
            device.runUntil { appeared.isNotEmpty() }
        } finally {
            Clock.setTimeOffset(0)
        }
        assertTrue(atNight.toString(), atNight.isEmpty())
        assertTrue(appeared.toString(), appeared[0].startsWith("grandma_"))
    }
}
