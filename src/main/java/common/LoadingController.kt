package common

/**
 * The loading state a panel shows: hidden, loading or an error. Each change of the state runs
 * [callback], so the panel can act on it.
 */
class LoadingController(private val callback: () -> Unit) {
    var debugName: String? = null

    /** 0 hidden, 1 loading, 2 error. */
    var state = 0
        private set
    private var isDisposed = false

    fun isShown(): Boolean = state != 0

    fun show() = setState(1)

    fun showError() = setState(2)

    fun reset() = setState(0)

    fun dispose() {
        isDisposed = true
    }

    private fun setState(value: Int) {
        if (state == value || isDisposed) return
        state = value
        callback()
    }

    override fun toString(): String = "LoadingController, $debugName, state=$state"
}
