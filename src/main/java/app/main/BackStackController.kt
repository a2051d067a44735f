package app.main

import app.startup.MainActivity2

/**
 * The locations the user went through on the main screen: back returns to the previous one.
 * A location picked as the initial home starts the stack afresh.
 */
class BackStackController(private val win: MainActivity2) {
    private val stack = ArrayList<String>()

    fun push(locationId: String) {
        if (stack.lastOrNull() == locationId) return
        stack.add(locationId)
    }

    /**
     * A location picked (in the location search) is pushed and selected in the window.
     */
    fun onLocationSelected(locationId: String, isInitialHome: Boolean) {
        if (isInitialHome) stack.clear()
        push(locationId)
        win.glThreadController.post { win.atomicSelectLocation(locationId, true) }
    }

    /**
     * Selects the previous location; false when there is none to go back to.
     */
    fun back(): Boolean {
        if (stack.size < 2) return false
        stack.removeAt(stack.size - 1)
        val locationId = stack.last()
        win.glThreadController.post { win.atomicSelectLocation(locationId, true) }
        return true
    }

    fun dispose() {
        stack.clear()
    }
}
