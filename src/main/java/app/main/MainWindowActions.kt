package app.main

import activityresult.StorageAccessRequest
import activityresult.StorageRequestReason
import android.app.AlertDialog
import app.locale.ErrorMessages
import app.preload.AppWindow
import android.content.Context
import app.core.AppContext
import app.preload.DebugInfo
import app.preload.SceneState
import app.ui.WindowScene
import gl.GlSurfaceView
import rs.core.task.Task2
import rs.core.task.CompositeTask
import rs.core.task.LambdaTask
import landscape.OpenLandscapeTask
import landscape.repository.ImportedLandscapeRepository
import android.net.Uri
import rs.lib.mp.pixi.MpRenderer
import rs.core.thread.ThreadController
import runtime.AppMode
import yo.lib.mp.window.edit.EditLandscapeController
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
    fun scene(): WindowScene = win.getScene()

    fun landscapeLoader(): LandscapeLoader = LandscapeLoader()

    fun glView(): GlSurfaceView {
        val layout = win.getMainLayout()
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            if (view is GlSurfaceView) return view
        }
        error("The main layout has no GL view")
    }
}

/**
 * Opens the landscape file [id] (OpenLandscapeTask reads its manifest), keeps a copy among the
 * imported landscapes, then selects it for the window's location, which shows it.
 */
fun MainWindow.createLandscapeLoadTask(id: String): Task2 {
    val task = CompositeTask()
    task.add(OpenLandscapeTask(Uri.parse(id)), false, "successive")
    task.add(LambdaTask { ImportedLandscapeRepository.importLandscape(id) }, false, "successive")
    task.add(LambdaTask { AppContext.mainThreadController.post { selectLandscape(id, true) } }, false, "successive")
    return task
}

/**
 * Starts a landscape load task from the main thread.
 */
class LandscapeLoader {
    fun load(task: Task2, select: Boolean) {
        AppContext.mainThreadController.post { task.start() }
    }
}

fun MainWindow.stage(): MainStage = MainStage(this)

/*
 * MainFragment's names for the window's own calls.
 */

fun MainWindow.isGlReady(): Boolean = getSurfaceReady()

fun MainWindow.glThread(): ThreadController = glThreadController

fun MainWindow.model(): SceneState = getSceneState()

fun MainWindow.getModel(): SceneState = getSceneState()

fun MainWindow.getThreadController(): ThreadController = glThreadController

/**
 * The controller of the window's weather view: the window itself.
 */
fun MainWindow.getWeatherController(): MainWindow = this

fun MainWindow.getRenderer(): MpRenderer = glView.renderer

fun MainWindow.context(): Context = getContext()

fun MainWindow.editLandscapeController(): EditLandscapeController = editLandscapeController

fun MainWindow.debugInfo(): DebugInfo = debugInfo

fun MainWindow.onBeforeChildViewOpen() = beforeNativeWindowOpen()

fun MainWindow.onAfterChildViewClosed() = afterNativeWindowClosed()

fun MainWindow.setChildWindowCount(value: Int) = restoreNativeWindowCounter(value)

fun MainWindow.selectLocation(locationId: String?, needStartAction: Boolean) = atomicSelectLocation(locationId, needStartAction)

fun MainWindow.onStop() = stop()
