package rs.lib.mp.ui

/**
 * A screen's model, kept apart from its views; [dispose] releases it once.
 */
open class ViewModel {
    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected open fun onDispose() {
    }
}
