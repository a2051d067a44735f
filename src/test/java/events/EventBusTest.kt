/*
 * Checks that EventBus delivers by type: the rain listener gets only rain, and a message with no
 * listener is not kept. A persistent message still reaches a listener that subscribes after it,
 * and an unsubscribed listener gets nothing more.
 */
package events

import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {
    @Test
    fun listenersGetTheirTypeAndALaterSubscriberGetsAPersistentMessage() {
        val bus = EventBus()
        val got = ArrayList<String>()
        val rain = EventBus.EventListener { got.add("rain:" + (it as EventBus.EventMessage).type) }
        bus.subscribe("rain", rain)
        bus.dispatch(EventBus.EventMessage("rain", null))
        bus.dispatch(EventBus.EventMessage("dog_bark", this))
        bus.dispatch(EventBus.EventMessage("music_play", this, persistent = true))
        bus.subscribe("music_play", EventBus.EventListener { got.add("late:" + (it as EventBus.EventMessage).type) })
        bus.unsubscribe(rain)
        bus.dispatch(EventBus.EventMessage("rain", null))
        assertEquals(listOf("rain:rain", "late:music_play"), got)
    }
}
