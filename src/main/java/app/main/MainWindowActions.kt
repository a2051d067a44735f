package app.main

import activityresult.StorageAccessRequest
import activityresult.StorageRequestReason
import android.app.AlertDialog
import app.locale.ErrorMessages
import app.preload.AppWindow
import gl.GlSurfaceView
import runtime.AppMode
import yo.activity.MainActivity
import yo.lib.mp.model.options.UiOptions

/*
 * MainFragment's calls on its window (MainWindow) that the window classes do not hold: back with
 * its answer, the activity's pause, resume and other events, bringing the UI back after a native
 * screen, the special modes' exits and the storage setup hint.
 */

/**
 * Back goes to the window first: it takes it in the landscape editor and while the categories
 * are open; callback tells whether it did (false: the app may exit).
 */
fun MainWindow.handleBackPressed(callback: (Boolean) -> Unit) {
    val handled = getMode() == AppWindow.WindowMode.EDIT_LANDSCAPE || glView.landscapeHost.nest.categoriesViewModel.isOpen
    onBackPressed()
    callback(handled)
}

/**
 * The host activity paused or resumed: the app goes to or comes back from the background.
 */
fun MainWindow.handleActivityEvent() {
    val activity = getActivity() as? MainActivity ?: return
    if (activity.isActivityPaused()) onEnterBackground() else onExitBackground()
}

/**
 * The activity paused: the GL frames stop until onResume.
 */
fun MainWindow.onPause() {
    if (getSurfaceReady()) glThreadController.ticker.setPaused(true)
}

fun MainWindow.onResume() {
    if (getSurfaceReady()) glThreadController.ticker.setPaused(false)
}

/**
 * A native screen or dialog closed: the HUD shows again unless the user hid it.
 */
fun MainWindow.restoreUi() {
    if (!getSurfaceReady()) return
    glThreadController.post {
        if (UiOptions.hud.isVisible) getHud().hud.show()
    }
}

fun MainWindow.mainMenu(): OverflowMenuController = (getFragment() as MainFragment).overflowMenuController

fun MainWindow.kioskController(): SpecialModeController = SpecialModeController(this, kiosk = true)

fun MainWindow.immersiveController(): SpecialModeController = SpecialModeController(this, kiosk = false)

/**
 * Kiosk and immersive mode show the landscape alone; exit() leaves the mode and brings the UI back.
 */
class SpecialModeController(private val win: MainWindow, private val kiosk: Boolean) {
    fun exit() {
        if (kiosk) AppMode.isKioskMode = false else AppMode.isImmersiveMode = false
        win.restoreUi()
    }
}

/**
 * Landscapes the user makes are kept in a folder the user picks: the app offers to pick it now.
 */
fun MainWindow.suggestStorageSetup() {
    val fragment = getFragment() as MainFragment
    val builder = AlertDialog.Builder(fragment.requireActivity())
    builder.setMessage(ErrorMessages.getString("Choose a folder to keep your landscapes in"))
    builder.setPositiveButton(ErrorMessages.getString("OK")) { _, _ ->
        StorageAccessRequest(fragment, fragment.activityResultController).request(StorageRequestReason.SAVE_LANDSCAPE)
    }
    builder.setNegativeButton(ErrorMessages.getString("Cancel"), null)
    builder.create().show()
}

/**
 * MainFragment's stage(): the window's Android side, whose glView() is the GL surface view the
 * preload put in the main layout.
 */
class MainStage(private val win: MainWindow) {
    fun glView(): GlSurfaceView {
        val layout = win.getMainLayout()
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            if (view is GlSurfaceView) return view
        }
        error("The main layout has no GL view")
    }
}

fun MainWindow.stage(): MainStage = MainStage(this)
