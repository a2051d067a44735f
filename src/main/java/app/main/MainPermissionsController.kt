package app.main

import android.view.View
import app.startup.MainActivity2
import app.storage.PermissionResultCallback
import guide.AndroidGuideController

/**
 * Registers for layout changes so the view is refreshed on each layout. The listener is removed in
 * onDetach.
 */
class MainPermissionsController(fragment: MainFragment, androidView: View): MainActivity2(fragment.requireActivity(), androidView, "app") {
    private val refreshListener: () -> Unit = {refreshView()}
    private val guides by lazy { AndroidGuideController(getFragment() as MainFragment) }

    init {
        requireFragmentAttach(fragment)
        fragment.layoutListener.add(refreshListener)
    }

    private fun refreshView() {
        // The scene state is the GL view's: layouts before the GL preload has made it have nothing to refresh.
        if (!isGlStarted) return
        getSceneState().refresh()
    }

    override fun requestPermissionsFromFragment(
        permissions: Array<out String>,
        callback: PermissionResultCallback
    ) {
        (getFragment() as MainFragment).requestPermissionsWithCallback(arrayOf(*permissions), callback)
    }

    override fun requestInitialState() {
        // In full screen the initial UI refresh is skipped.
        if (isFullScreen()) {
            return
        }
        (getFragment() as MainFragment).updateSystemUi()
    }

    override fun onDetach() {
        (getFragment() as MainFragment).layoutListener.remove(refreshListener)
        super.onDetach()
    }

    /**
     * The main screen's guides (made on first use).
     */
    fun guideController(): AndroidGuideController = guides

    override fun selectPage(page: Int) {
        (getFragment() as MainFragment).openSubscription(page)
    }

}
