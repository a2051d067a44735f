package app.landscape

import rs.lib.mp.pixi.Container

/**
 * A scene over a window's landscape: a container the window holds (addScene). Showing and hiding
 * it (setVisible) calls onShow and onHide; [isVisibleFlag] says whether its window is active, and
 * a change of it calls onVisibilityChanged.
 */
abstract class BaseScene(protected val window: LandscapeWindow) : Container() {
    var isVisibleFlag = true
        private set

    fun setVisibleFlag(value: Boolean) {
        if (isVisibleFlag == value) return
        isVisibleFlag = value
        onVisibilityChanged(value)
    }

    /** The scene spans the landscape's view. */
    fun getWidth(): Float = window.getLandscape().getView().getWidth()

    fun getHeight(): Float = window.getLandscape().getView().stage?.height ?: 0f

    override fun setVisible(value: Boolean) {
        val changed = value != isVisible
        super.setVisible(value)
        if (!changed) return
        if (value) onShow() else onHide()
    }

    open fun onShow() {
    }

    open fun onHide() {
    }

    /** Returns true when the scene used the back key. */
    open fun handleBackKey(isMenu: Boolean): Boolean = false

    open fun onVisibilityChanged(value: Boolean) {
    }
}
