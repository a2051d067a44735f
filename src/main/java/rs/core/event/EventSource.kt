package rs.core.event

/** A signal its owner disposes: after dispose() it holds and calls no listener. */
class EventSource : Signal() {
    private var disposed = false

    fun dispose() {
        disposed = true
        clear()
    }

    fun isDisposed(): Boolean = disposed
}
