package app.startup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import app.locale.ErrorMessages
import yo.core.options.Options
import androidx.fragment.app.Fragment
import app.alerts.AlertResponse
import app.core.AppContext
import app.core.GlCallback
import app.main.IntentLaunchArgs
import app.main.MainFragment
import app.preload.AppWindow
import app.preload.Hud
import app.preload.NativeUi
import app.preload.PreloadTask
import app.storage.PermissionResultCallback
import app.ui.WindowDialogs
import host.HudActions
import rs.core.event.Signal
import rs.core.log
import rs.lib.mp.pixi.RenderMonitor
import yo.activity.YoActivityInputException
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * The app's window on an Android activity: its GL surface lives in the [view]'s main layout
 * (attachTo), create() makes the preload task, and once the preloaded landscape has drawn its first
 * frame [onFirstFrame] and then onReady go out on the main thread. Subclasses route permission
 * requests, pages and the gallery through their fragment.
 */
open class MainActivity2(private val activity: Activity, val view: View, clientItem: String) : AppWindow(clientItem), HudActions {
    val onFirstFrame = Signal()
    val onOpen = Signal()
    private var fragment: Fragment? = null
    private lateinit var mainLayout: RelativeLayout
    private val renderMonitor = RenderMonitor()
    private var postSplashAdPending = false

    /**
     * True once onReady has gone out.
     */
    var isInitialized = false
        private set

    /**
     * The window's debug information (shown from the debug menu).
     */
    val debugInfo: app.preload.DebugInfo by lazy { WindowDebugInfo(this) }

    fun getContext(): Context = activity

    fun getActivity(): Activity = activity

    fun setFragment(value: Fragment) {
        fragment = value
    }

    fun getFragment(): Fragment = checkNotNull(fragment) { "MainActivity2 has no fragment" }

    /**
     * The window belongs to [value], which must be attached to its activity.
     */
    fun requireFragmentAttach(value: Fragment) {
        check(value.activity === activity) { "The fragment is not attached to the window's activity" }
        setFragment(value)
    }

    /**
     * The layout the GL surface is added to.
     */
    fun attachTo(layout: RelativeLayout) {
        mainLayout = layout
    }

    fun getMainLayout(): RelativeLayout = mainLayout

    fun getRenderMonitor(): RenderMonitor = renderMonitor

    /**
     * Makes the window's preload task (started by the caller through loadTask()).
     */
    fun create() {
        check(getPreloadTask() == null) { "create() called twice" }
        nativeUi = AndroidNativeUi()
        val task = MainActivityPreloadTask(this)
        task.contextConfigurer = { it.momentModel = task.window.getSceneState().momentModel }
        setPreloadTask(task)
    }

    fun loadTask(): PreloadTask? = getPreloadTask()

    /**
     * Before the preload has started, the intent's launch args pick the first location; later ones
     * are the fragment's to apply.
     */
    fun handleIntent(intent: Intent) {
        if (isPreloadStarted) return
        val args = IntentLaunchArgs()
        try {
            args.parse(intent)
        } catch (e: YoActivityInputException) {
            log("MainActivity2.handleIntent(), bad intent: " + e.message)
        }
        launchArgs = args
    }

    fun onHostReady() {
        log("MainActivity2.onHostReady()")
    }

    /**
     * Ads are allowed for this window: the banner and post-splash ad config is made.
     */
    fun setupAds() {
        config = app.preload.WindowAdConfig(true)
    }

    override fun getAdMode(): Int = if (getClientItem() == "app") 1 else 0

    /**
     * The stand-in ad networks never have an interstitial loaded.
     */
    fun canShowInterstitial(): Boolean = false

    fun setPostSplashAdPending(value: Boolean) {
        postSplashAdPending = value
    }

    open fun requestPermissions(permissions: Array<String?>, callback: PermissionResultCallback) {
        requestPermissionsFromFragment(permissions.filterNotNull().toTypedArray(), callback)
    }

    /**
     * Without a fragment to ask the user through, the callback gets the permissions' current state.
     */
    open fun requestPermissionsFromFragment(permissions: Array<out String>, callback: PermissionResultCallback) {
        callback.onResult(IntArray(permissions.size) { activity.checkSelfPermission(permissions[it]) }
            .map { if (it == PackageManager.PERMISSION_GRANTED) it else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    open fun requestInitialState() {
    }

    open fun selectPage(page: Int) {
    }

    open fun openGallery() {
    }

    open fun openStore(option: Int) {
    }

    open fun onDetach() {
        fragment = null
    }

    fun isFullScreen(): Boolean = activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0

    /**
     * The stage (HUD, landscape) and the scene's location and moment live on the GL thread: they
     * are let go there, before the surface ends its thread.
     */
    override fun onDisposed() {
        if (!isGlStarted) return
        glThreadController.post {
            glView.stage.dispose()
            glView.sceneState.dispose()
        }
    }

    override fun onScenePreloaded() {
        log("MainActivity2.onScenePreloaded()")
    }

    override fun onReloadScene() {
        val landscapeId = glView.landscapeHost.landscape.info?.id ?: return
        LandscapeInfoCollection.getOrNull(landscapeId)?.isReloadPending = true
        refreshLandscape(false)
    }

    override fun createBannerController(): BannerController = BannerController()

    override fun createDialogs(): WindowDialogs = WindowDialogs()

    override fun onLandscapeOrganizerAction(action: NativeUi.Action) {
        log("MainActivity2.onLandscapeOrganizerAction(), action=$action")
        refreshLandscape(true)
    }

    override fun createPopupAdController(): NativePopupAdController = NativePopupAdController()

    override fun createHud(): Hud = Hud(glView.landscapeHost)

    /**
     * On the GL thread: once the first frame with the preloaded landscape is drawn, onFirstFrame and
     * then onReady go out on the main thread.
     */
    override fun onPreloadApplied() {
        glView.renderer.doAfterFrame(GlCallback {
            AppContext.mainThreadController.post {
                if (getDisposed()) return@post
                log("MainActivity2, first frame")
                onFirstFrame.dispatch()
                isInitialized = true
                onReady.dispatch()
            }
        })
    }

    override fun onPrepareContent() {
        requestInitialState()
    }

    override fun isVisible(): Boolean = view.isShown

    override fun onPauseScene() {
    }

    /** The window's resume: its landscape's flags may have changed meanwhile (onResumeFlags). */
    override fun onResumeScene() {
        if (isInitialized) glThreadController.post { glView.landscapeHost.landscape.onResumeFlags() }
    }

    override fun onContentStart() {
    }

    override fun onStopContent() {
    }

    override fun onLandscapeOrganizerClosed() {
        requestInitialState()
    }

    override fun openRadar() {
        AppContext.mainThreadController.post { (fragment as? MainFragment)?.openRadarActivity() }
    }

    override fun sendAlert(locationId: String, info: AlertResponse) {
        log("MainActivity2.sendAlert(), locationId=$locationId")
        AppContext.mainThreadController.post { (fragment as? MainFragment)?.openWeatherAlert(locationId, info) }
    }

    override fun performAction() {
        log("MainActivity2.performAction()")
    }

    override fun openMoreMenu(type: Int) {
        log("MainActivity2.openMoreMenu(), type=$type")
        AppContext.mainThreadController.post { (fragment as? MainFragment)?.overflowMenuController?.open(type) }
    }

    override fun shouldConsumeDoubleTouch(): Boolean = false

    override fun openLocationSearch() {
        AppContext.mainThreadController.post { (fragment as? MainFragment)?.openLocationSearch(true) }
    }

    /** Tells the user once how to bring the swiped-away HUD back. */
    override fun showHudHint() {
        Options.setHudHintShown(true)
        Toast.makeText(activity, ErrorMessages.getString("Swipe down to show the controls"), Toast.LENGTH_LONG).show()
    }

    /**
     * The window's native screens on the activity.
     */
    private inner class AndroidNativeUi : NativeUi {
        override fun openLandscapeOrganizer(action: String?, surprise: Map<*, *>?, callback: (Any) -> Unit) {
            val host = fragment as? MainFragment
            if (host == null) {
                log("MainActivity2, no landscape organizer to open")
                return
            }
            val bundle = Bundle()
            bundle.putString("action", action)
            surprise?.forEach { (key, value) -> bundle.putString(key.toString(), value?.toString()) }
            host.landscapeOrganizerController.openLandscapeOrganizer(bundle) { callback(it) }
        }

        override fun showGeoLandscapeBindingDialog(model: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit) {
            val kinds = arrayOf("location", "region")
            android.app.AlertDialog.Builder(activity)
                .setItems(kinds) { _, which -> callback(kinds[which]) }
                .setOnCancelListener { callback(model.selectedId.value) }
                .show()
        }

        override fun createDialog(): app.preload.WindowDialog = object : app.preload.WindowDialog {
            private val builder = android.app.AlertDialog.Builder(activity)
            private var onClose: (() -> Unit)? = null
            private var buttonCount = 0

            override fun setTitle(text: String) {
                builder.setTitle(text)
            }

            override fun setMessage(text: String) {
                builder.setMessage(text)
            }

            override fun addButton(button: dialog.DialogButton) {
                // A native dialog has three button places: positive, negative and neutral.
                when (buttonCount++) {
                    0 -> builder.setPositiveButton(button.text, null)
                    1 -> builder.setNegativeButton(button.text, null)
                    else -> builder.setNeutralButton(button.text, null)
                }
            }

            override fun setOnClose(callback: () -> Unit) {
                onClose = callback
            }

            override fun show() {
                builder.setOnDismissListener { onClose?.invoke() }
                builder.show()
            }
        }

        override fun pickImage(source: app.PhotoSources.ImageSource, format: photo.PickedPhoto.Format, callback: (photo.PickedPhoto?) -> Unit) {
            val uri = (source as? app.PhotoSources.ImageSource.Picked)?.uri
            val bytes = try {
                uri?.let { activity.contentResolver.openInputStream(Uri.parse(it))?.use { input -> input.readBytes() } }
            } catch (e: java.io.IOException) {
                log("MainActivity2.pickImage(), " + e.message)
                null
            }
            callback(bytes?.let { photo.PickedPhoto(it) })
        }

        override fun notifyComplete() {
            log("MainActivity2, landscape wizard complete")
            requestInitialState()
        }

        override fun sendMail(email: String, subject: String, body: String) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            activity.startActivity(Intent.createChooser(intent, subject))
        }
    }
}
