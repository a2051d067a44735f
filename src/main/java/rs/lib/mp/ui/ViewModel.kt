package rs.lib.mp.ui

/**
 * A screen's model, kept apart from its views; [dispose] releases it once. It is an AndroidX
 * ViewModel, so an activity's ViewModelProvider keeps it and disposes it when cleared.
 */
open class ViewModel : androidx.lifecycle.ViewModel() {
    var isDisposed = false
        private set

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected open fun onDispose() {
    }

    override fun onCleared() {
        dispose()
    }
}
