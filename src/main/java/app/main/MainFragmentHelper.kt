/*
 * Gives MainFragment show, hide, size and visibility hooks, all empty.
 */
package app.main

class MainFragmentHelper(private val fragment: MainFragment ) {

    fun onShow() {
    }

    fun onHide() {
    }

    fun onSizeChanged(w: Int, h: Int) {
    }

    fun onVisibilityChanged(isVisible: Boolean) {
    }


}
