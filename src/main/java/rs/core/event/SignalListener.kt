package rs.core.event

/**
 * A [Signal] listener as an object (it can remove itself): the signal's call goes to onEvent().
 */
interface SignalListener : () -> Unit {
    fun onEvent()

    override fun invoke() = onEvent()
}
