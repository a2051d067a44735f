package app.main

import android.view.View
import androidx.fragment.app.Fragment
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
        model.refresh()
    }

    override fun requestPermissionsFromFragment(
        permissions: Array<out String>,
        callback: PermissionResultCallback
    ) {
        (fragment as MainFragment).requestPermissions(permissions, callback)
    }

    override fun requestInitialState() {
        // In full screen the initial UI refresh is skipped.
        if (isFullScreen()) {
            return
        }
        (fragment as MainFragment).refreshUi()
    }

    override fun onDetach() {
        (fragment as MainFragment).layoutListener.remove(refreshListener)
        super.onDetach()
    }

    /**
     * The main screen's guides (made on first use).
     */
    fun guideController(): AndroidGuideController = guides

    override fun selectPage(page: Int) {
        (fragment as MainFragment).openSubscriptionActivity(page)
    }

}

/*
 * The controller's names for its fragment and the fragment's calls.
 */
private val MainActivity2.fragment: Fragment
    get() = getFragment()

private fun MainFragment.requestPermissions(permissions: Array<out String>, callback: PermissionResultCallback) =
    requestPermissionsWithCallback(arrayOf(*permissions), callback)

private fun MainFragment.refreshUi() = updateSystemUi()

private fun MainFragment.openSubscriptionActivity(page: Int) = openSubscription(page)
