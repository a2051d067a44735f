package rs.core.thread

/**
 * An object owned by one thread: assertThread() fails on any other. Without a controller the object
 * is not bound yet and every thread may use it. Inter-thread children follow their parent when it
 * is handed to another thread.
 */
open class ThreadObject @JvmOverloads constructor(threadController: ThreadController? = null) {
    private var controller: ThreadController? = threadController
    private val interThreadChildren = ArrayList<ThreadObject>()

    val threadController: ThreadController?
        get() = controller

    fun assertThread() {
        controller?.checkThread()
    }

    /** A sealed object takes no more changes: its setters call assertSeal(). */
    var isSealed = false

    fun assertSeal() {
        check(!isSealed) { "$this is sealed" }
    }

    /**
     * Runs [block], which changes the object, with the seal lifted for it.
     */
    fun modifySealed(block: () -> Unit) {
        val sealed = isSealed
        isSealed = false
        try {
            block()
        } finally {
            isSealed = sealed
        }
    }

    fun setThreadController(value: ThreadController?) {
        controller = value
        for (child in interThreadChildren) {
            child.setThreadController(value)
        }
    }

    fun addInterThreadChild(child: ThreadObject) {
        interThreadChildren.add(child)
        child.setThreadController(controller)
    }

    fun removeInterThreadChild(child: ThreadObject) {
        interThreadChildren.remove(child)
    }
}
