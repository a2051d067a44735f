/*
 * Hosts the main weather window as an Android fragment: onCreateView builds MainWindow and its
 * controllers, registers activity-result listeners by request code and starts the window's load
 * task. Until the window fires onReady, incoming intents, activity results and started alarms are
 * parked in pendingIntent, appReadyActivityResult and pendingAlarm; afterAppReady() sets appReady
 * and replays them. Native activities and popups opened over the GL scene are counted in
 * childWindowCount, which decides whether pause and resume reach the window. Scene work is posted
 * to the GL thread, while location and system UI state stay on the main thread.
 */
package app.main

import activityresult.ActivityResultController
import activityresult.HostedFragment
import activityresult.StorageAccessRequest
import activityresult.StorageRequestReason
import alarm.Alarm
import app.alerts.AlertResponse
import app.alerts.AlertResponse as AlertReport
import analytics.Analytics
import app.logging.AppLogger
import app.logging.AppLogger as CrashReporter
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import androidui.BundleUtil
import androidui.SpeechUtil
import androidui.ToastUtil
import androidui.WindowUtil
import androidutil.Permissions
import androidutil.RsAndroidUtil
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import anim.SearchAnimations
import appwindow.LaunchArgs
import app.PhotoSources.ImageSource as WizardSource
import basewindow.MainFragmentHolder
import j9.Edition
import app.core.Store
import build.YoBuild
import camera.CameraIntents
import camera.PhotoFiles
import com.android.deskclock.YoAlarmInitReceiver
import contentfile.ContentFileInfo
import contentfile.ContentFiles
import deeplink.AppUrls
import device.DeviceProfile
import device.InAppReviewController
import app.logging.Logger
import platform.Platform
import device.DeviceInfo
import deviceutil.UriPermissions
import dialog.EditionConflictDialog
import dialog.FiveStarDialogController
import dialog.ResourceErrorDialog
import editorscreen.EditorScreen
import gallery.GalleryIntents
import guide.AndroidGuideController
import guide.NewLandscapesGuide
import help.HelpController
import app.tasks.Host
import host.LocationPermissionDialog
import app.locale.ErrorMessages as Translations
import landscapeedit.EditLandscapeTask
import landscapeeditor.LandscapeEditorIntents
import app.location.LocationInfo
import app.location.LocationInfo as CurrentLocation
import app.location.LocationId
import app.location.RefreshFlags
import rs.core.event.DeltaEvent
import app.location.LocationManager
import locationsearch.LocationPermissionRequest
import locationsearch.OpenActivityRequest
import locationsearch.ToastMessage
import migration.StorageMigrationTask
import notification.OngoingNotification
import ongoing.OngoingOptions
import organizer.LandscapeOrganizerHostFragment
import permission.PermissionCallback
import permission.StoragePermissions
import permissionui.PermissionUiController
import radar.RadarArgs
import report.ReportController
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.raw.EventListener
import rs.core.event.Signal
import rs.core.file.FileTasks
import rs.core.file.MimeTypes
import rs.core.log
import rs.core.logWithTag
import rs.core.severe
import rs.core.task.DelayTask
import rs.core.task.Task2 as Task
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import runtime.AppMode
import app.core.GlCallback
import app.core.AppContext
import app.core.AppContext as ThreadUtil
import sale.SaleScreen
import searchresult.LocationSearchResult
import splash.SplashFadeOut
import stage.FpsViewController
import time.TimeUtil
import t5.Timer
import weather.WeatherReportState
import weather.WeatherReportValidator
import weatherreport.ReportWeatherDialog
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.app.view.ads.ExitAdController
import yo.core.options.GeneralOptions
import yo.core.options.LaunchStats
import yo.host.service.OngoingNotificationService
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.storage.YoStorage
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.ui.view.ProgressView
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import kotlin.random.Random

/**
 * Lifecycle callbacks guard on this::win.isInitialized and appReady because onCreateView can
 * return early after a launch error, and because the window becomes ready later and
 * asynchronously.
 */
class MainFragment : BaseFragment() {
    /**
     * Intent that arrived before appReady; afterAppReady() handles it once and clears it.
     * alarmEventListener also reads it, so that an alarm-triggered intent and a started alarm are
     * not both replayed.
     */
    private var pendingIntent: Intent? = null
    /**
     * Set by afterNativeActivityClosed(). The next onResume() clears it and decrements
     * childWindowCount, so the count for a closed activity drops only when the fragment actually
     * resumes.
     */
    private var childWindowClosing = false
    /**
     * Number of native windows currently over the GL view. It is raised by
     * beforeNativeWindowOpen() and lowered by afterNativePopupClosed() or through
     * childWindowClosing; onPause() and onResume() act on the window only while it is zero.
     */
    private var childWindowCount = 0
    /**
     * Counts onCreateView() passes that got past the launch-error checks; a value above 1 only
     * logs a warning.
     */
    private var createCount = 0
    /**
     * Last orientation seen; onConfigurationChanged() acts only when the new value differs from
     * it.
     */
    private var orientation = 0
    /**
     * Wall-clock time from System.currentTimeMillis() of the last touch on the GL view, updated by
     * touchListener whether or not the app is ready.
     */
    var lastTouchTime: Long = 0
        private set
    /**
     * onResume() reads this flag, clears it and then calls shareController.share() once.
     */
    private var shareRefreshPending = false

    /**
     * The location search fragment was restored hidden and is shown again after app start.
     */
    private var searchFragmentHidden = false

    /**
     * Settings result code waiting for onPostResume(), -1 if none.
     */
    private var pendingSettingsResultCode = -1

    /**
     * Dispatched once after an orientation change, when the fragment view has been laid out with a
     * different width and updateSystemUi() has run.
     */
    val layoutChangeListener = Signal()

    /**
     * Created in onCreateView(); its tick calls updateSystemUi(). touchListener restarts it on
     * every touch after app ready, which keeps pushing the tick back while the user interacts.
     */
    private lateinit var hideSystemUiTimer: Timer
    /**
     * If this is still running when the view is destroyed, onDestroyView() cancels it.
     */
    private var editLandscapeController: EditLandscapeTask? = null

    /**
     * Main-thread state: updateCurrentLocation() writes it and requireCurrentLocation() reads it;
     * both assert the main thread.
     */
    private var currentLocation: CurrentLocation? = null

    /**
     * Keeps openReportWeatherDialog() from showing a second dialog; onReportWeatherDialogDismiss()
     * clears it.
     */
    private var isReportWeatherDialogOpen = false

    private lateinit var progressView: ProgressView
    /**
     * Alarm that started before appReady. afterAppReady() forwards it to alarmController, and
     * onStop() drops it.
     */
    private var pendingAlarm: Alarm? = null

    /**
     * The LocationPermissionDialog currently shown, if any. showLocationPermissionDialog()
     * disposes the previous one first, and the dialog's onFinish callback resets this to null.
     */
    private var ongoingNotification: LocationPermissionDialog? = null

    /**
     * Created at most once in onCreate() and reused after that; openRateApp() requires it to be
     * non-null when in-app reviews are enabled.
     */
    private var inAppReviewController: InAppReviewController? = null

    /**
     * Set by openSkyEditor() and invoked by onSkyEditorResult() for request code 25, so
     * openSkyEditor() must run before such a result arrives.
     */
    private lateinit var editLandscapeSkyCallback: () -> Unit
    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set

    /**
     * The JvmName keeps the generated getter from clashing with the explicit
     * getActivityResultController() declared below.
     */
    @get:JvmName("activityResultControllerValue")
    lateinit var activityResultController: ActivityResultController
        private set

    /**
     * Left null for the store that is excluded in onCreateView(). Notification intents still count
     * as handled in afterAppReadyHandleIntent(), but nothing happens for them.
     */
    private var notificationHelper: NotificationIntentHandler? = null
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: FiveStarDialogController
        private set

    private lateinit var fpsViewController: FpsViewController

    /**
     * Null for the same excluded store; onStartAfterAppReady() and onStopAfterAppReady() call it
     * only through a null-safe call.
     */
    private var adHelper: AdHelper? = null

    /**
     * Exists only when YoBuild.isAlarmClockEnabled(); every use goes through a null-safe call.
     */
    private var alarmController: AlarmController? = null

    private lateinit var statisticsController: StatisticsController

    private lateinit var helpController: HelpController

    private var reportController: ReportController? = null

    /**
     * Uri of the camera output file. onSaveInstanceState() saves it and onCreate() restores it, so
     * the request-26 result can find the photo after the fragment is recreated; it is cleared once
     * the wizard starts.
     */
    private var lastTakePictureUri: String? = null

    /**
     * Created in onCreateView() around win. exitApp() asks it to go back before exiting, and
     * onLocationSearchResult() and pushLocation() feed it location ids.
     */
    lateinit var backStackController: BackStackController
        private set

    /**
     * Non-null while the delayed validation is pending. startValidateOngoingNotificationTask()
     * uses it to run only one task at a time.
     */
    private var ongoingValidateTask: Task? = null

    lateinit var exitAdController: ExitAdController
        private set

    /**
     * Created in afterAppReady() only when billing is supported. onResumeAfterAppReady() and
     * openSubscriptionActivity() use checkNotNull on it, so their billing paths need that setup
     * first.
     */
    private var mainFragmentHelper: SubscriptionController? = null

    /**
     * Created in onCreateView() for one store, for non-debug runs, or when in-app update is
     * forced. Its requestUpdate() and onActivityResult() are reached only through null-safe calls.
     */
    var dialogController: AppUpdateController? = null
        private set

    /**
     * The JvmName avoids a JVM signature clash with the explicit getWin() function.
     */
    @get:JvmName("winValue")
    lateinit var win: MainWindow

    /**
     * Dispatched on each layout of the fragment's view (the window refreshes its view then).
     */
    val layoutListener = Signal()

    lateinit var permissionUiController: PermissionUiController
        private set

    lateinit var testController: TestController
        private set

    /**
     * These flags are read from the launching intent's boolean extras in onCreateView().
     * runTests() acts on them, and only debug runs call it.
     */
    private var testingWidgets = false
    private var testingSubscriptions = false
    private var testingSale = false
    private var testLandscapeCard = false
    private var testingWeatherSettings = false
    private var testingWithTestController = false
    private var testingOpenComment = false
    private var testingAlarm = false
    private var testingRadar = false
    private var testingLocationSearch = false
    private var testingLandscapeOrganizer = false
    private var testingLandscapeOrganizerScroll = false
    private var testingEditLandscape = false

    /**
     * Target of systemUiVisibility flags and of WindowInsetsControllerCompat in updateSystemUi();
     * set in onCreateView() before the window is attached.
     */
    private lateinit var mainContentLayout: RelativeLayout

    /**
     * Set by onNewIntent(). applyLaunchArgs() consumes and clears it, called from
     * onResumeAfterAppReady() once the app is ready.
     */
    private var pendingLaunchInfo: IntentLaunchArgs? = null

    /**
     * Main-looper handler; onLocationSearchRecreate() uses it to reopen search on a later turn of
     * the loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var savedState: Bundle? = null

    /**
     * True only when no saved state exists. Only then does onCreateView() handle the launch
     * intent, and only otherwise does onCreate() hide a restored search fragment.
     */
    private var firstCreate = false

    /**
     * Is fragment's onStart() called.
     */
    private var started = false

    /**
     * Has focus, see [onWindowFocusChanged].
     */
    private var hasWindowFocus = false

    /**
     * Set once afterAppReady() has run.
     */
    private var appReady = false

    /**
     * Location and landscape listeners were added in [attachLocationListeners].
     */
    private var listenersAttached = false

    /**
     * True between onPostResume() and onPause().
     */
    private var postResumed = false

    /**
     * Latest insets from the edge-to-edge listener; applyInsets() does nothing until the first
     * ones arrive.
     */
    private var windowInsets: WindowInsetsCompat? = null

    /**
     * Single slot for a result that arrived before appReady; a second early result replaces the
     * first and logs a warning.
     */
    private var appReadyActivityResult: ActivityResult? = null

    /**
     * Immutable holder for one onActivityResult() call, kept until afterAppReady() replays it.
     */
    inner class ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        private val myRequestCode: Int = requestCode
        private val myResultCode: Int = resultCode
        private val myData: Intent? = data
        val requestCode: Int
            get() = myRequestCode
        val resultCode: Int
            get() = myResultCode
        val data: Intent?
            get() {
                return myData
            }
    }

    /**
     * Enters lock-screen mode at once, ready or not. When the app is ready the alarm goes straight
     * to alarmController. Otherwise, if the parked intent is the alarm-triggered action, the alarm
     * is skipped because that intent will reach alarmController.handleIntent() later. In any other
     * case the alarm is parked for afterAppReady().
     */
    private val alarmEventListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val alarm = value as Alarm
            Logger.logFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b", alarm.id, isAppReady())
            val fragmentActivity = requireActivity()
            if (fragmentActivity is MainActivity) {
                if (!fragmentActivity.isLockScreenMode()) {
                    fragmentActivity.enterLockScreenMode()
                }
            }
            if (isAppReady()) {
                alarmController?.onAlarmStarted(alarm)
                return
            }
            if (pendingIntent != null) {
                val intent = pendingIntent
                if (intent?.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                    return
                }
            }
            logWithTag("MainFragment", "onAlarmStarted: setting as pending")
            pendingAlarm = alarm
        }
    }
    /**
     * Added to win.onFirstFrame in onCreateView() and removed in onDestroyView().
     */
    private val showSplashCallback: () -> Unit = { hideSplash() }
    /**
     * Added to win.onReady; it runs afterAppReady() and then posts the location listener setup to
     * the GL thread.
     */
    private val afterAppReadyCallback: () -> Unit = { onAppReadyCallback() }

    /**
     * Handles taps on the HUD top bar, attached in attachLocationListeners(). With touch-back
     * enabled and the time bar collapsed, it expands the bar and marks the event consumed so that
     * other listeners can skip it.
     */
    private val landscapeEventListener = EventListener { value ->
        val event = value as Event
        val timeBar = win.stage().scene().timeBar()
        if (AppMode.isTouchBackEnabled && !timeBar.isExpanded()) {
            timeBar.expand()
            event.consumed = true
        }
    }

    /**
     * Request code 22. args[0] is the isRealResult flag that handleActivityResult() passes on: it
     * is true for a live onActivityResult() and false for a result replayed from
     * appReadyActivityResult. Only a live result closes the native-window state, because a
     * replayed one arrived before the window was ready.
     */
    private val valdeRoResultListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        val isAfterNativeWindow = result.args[0] as Boolean
        log("onValdeRoResult, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
        onLandscapeOrganizerResult(result.resultCode, result.data)
    }

    /**
     * Registered for request code 23, which openSubscriptionActivity() uses after raising
     * childWindowCount.
     */
    private val afterNativeWindowListener = EventListener {
        afterNativeActivityClosed()
    }
    private val shareListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {}
    }

    /**
     * Forwards each MainActivity activity event to the window; attached in onCreateView() and
     * removed in onDestroyView().
     */
    private val uiStateListener = EventListener {
        win.handleActivityEvent()
    }
    /**
     * The timer restart happens only after app ready, because hideSystemUiTimer starts in
     * afterAppReady().
     */
    private val touchListener = EventListener {
        if (isAppReady()) {
            hideSystemUiTimer.stop()
            hideSystemUiTimer.start()
        }
        lastTouchTime = System.currentTimeMillis()
    }
    /**
     * Returning false leaves every key event unconsumed, so the GL view's normal key handling
     * still runs.
     */
    private val keyListener = View.OnKeyListener { _, _, _ -> false }

    /**
     * Added to YoModel.options.optionsChanged in afterAppReady(), so an options change reapplies
     * the system UI flags.
     */
    private val settingsChangedListener = EventListener {
        refreshSystemUi()
    }

    /**
     * Request code 19 from openOptionsActivity(). The settings action may be deferred by
     * onSettingsResult() until onPostResume(), while the native-window bookkeeping runs at once
     * for a live result.
     */
    private val settingsResultListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        val isAfterNativeWindow = result.args[0] as Boolean
        onSettingsResult(result.resultCode)
        log("onSettingsActivityResult, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
    }
    /**
     * Tick of hideSystemUiTimer.
     */
    private val hideSystemUiListener = EventListener {
        updateSystemUi()
    }

    /**
     * Request code 20, the location settings screen opened from search. It is registered in
     * attachLocationSearch() rather than in onCreateView().
     */
    private val locationSearchListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        val isAfterNativeWindow = result.args[0] as Boolean
        log("onLocationSettingsResult, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
        findLocationSearchFragment()?.viewModel()?.onLocationSettingsResult()
    }
    /**
     * Request code 21. A result with extras makes the location manager invalidate and reapply, and
     * the properties go back to the search fragment only while it is visible.
     */
    private val locationPropertiesListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        val isAfterNativeWindow = result.args[0] as Boolean
        log("onLocationPropertiesResult, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
        val data = result.data
        val extras = data?.extras
        if (data != null && extras != null) {
            val locationManager = Host.instance.locationModel().manager()
            locationManager.invalidate()
            locationManager.apply()
            val locationSearch = findLocationSearchFragment()
            if (locationSearch != null && locationSearch.isVisible) {
                locationSearch.viewModel().onPropertiesResult(LocationSearchFragment.readPropertiesResult(extras))
            }
        }
    }

    private val ongoingNotificationFinishCallback: () -> Unit = { onLocationPermissionDialogFinish() }
    private val fileTaskListener: (TaskEvent) -> Unit = { onFileTasksStart(it) }

    private val fileTaskFinishListener = EventListener {
    }

    /**
     * Fires on the GL thread, where attachLocationListeners() attached it. It hops to the main
     * thread because currentLocation is main-thread-only. Deltas that are neither refreshAll nor
     * switched are ignored.
     */
    private val locationChangeListener = EventListener { value ->
        val delta = (value as DeltaEvent).delta as RefreshFlags
        if (delta.refreshAll || delta.switched) {
            ThreadUtil.mainThread().invokeLater { onSelectedLocationChanged() }
        }
    }
    /**
     * Registered with once on the DelayTask in startValidateOngoingNotificationTask().
     */
    private val validateFinishListener: (Event) -> Unit = { onValidateOngoingNotification(it) }

    /**
     * Request code 26, the camera result from takePicture(). A failed result sends the user back
     * to the landscape organizer. On success the saved uri is cleared and fed to the wizard; a
     * load error shows a dialog, and a rejected photo retakes the picture.
     */
    private val appUpdateListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        if (!result.isOk) {
            win.openLandscapeOrganizer()
            return@EventListener
        }
        val pictureUri = lastTakePictureUri ?: return@EventListener
        logWithTag("AuthorLandscape.Wizard", "picked photo $pictureUri")
        lastTakePictureUri = null
        win.editLandscapeController().startWizard(WizardSource.Photo(pictureUri)) { isAccepted, error ->
            if (error != null) {
                showLandscapeLoadError(error)
                return@startWizard
            }
            if (!isAccepted) {
                takePicture()
            }
        }
    }

    /**
     * Request code 24 from pickPhoto(). A result without a data uri opens the landscape organizer.
     * Otherwise the wizard starts, and a rejected photo reopens the gallery picker.
     */
    private val photoPickedListener = EventListener { value ->
        val result = value as ActivityResultController.Result
        val uri = result.data?.data
        if (uri != null) {
            logWithTag("AuthorLandscape.Wizard", "picked photo $uri")
            win.editLandscapeController().startWizard(WizardSource.Photo(uri.toString())) { isAccepted, error ->
                if (error != null) {
                    showLandscapeLoadError(error)
                    return@startWizard
                }
                if (!isAccepted) {
                    pickPhoto()
                }
            }
            return@EventListener
        }
        win.openLandscapeOrganizer()
    }

    /**
     * Reached through invokeLater, so the fragment may already be disposed when it runs.
     * checkNotNull throws if the scene has no main location info.
     */
    private fun onSelectedLocationChanged() {
        if (isDisposed()) return
        val location = checkNotNull(win.getSceneState().location.getMainInfo())
        updateCurrentLocation(location)
    }

    /**
     * Throws unless the GL thread is ready. It only sets childWindowClosing; the decrement of
     * childWindowCount waits for the next onResume().
     */
    fun afterNativeActivityClosed() {
        log("onAfterNativeActivityClosed()")
        if (!win.isGlReady()) throw RuntimeException("gl thread is not ready")
        childWindowClosing = true
        win.onAfterChildViewClosed()
    }

    /**
     * Unlike the activity path, this decrements childWindowCount at once. It also throws when the
     * GL thread is not ready.
     */
    fun afterNativePopupClosed() {
        log("onAfterNativePopupClosed()")
        if (!win.isGlReady()) throw RuntimeException("gl thread is not ready")
        childWindowCount -= 1
        win.onAfterChildViewClosed()
    }

    /**
     * The count rises even before app ready, and afterAppReady() then hands it to the window
     * through setChildWindowCount(). The window's own hook runs only once the app is ready.
     */
    fun beforeNativeWindowOpen() {
        log("onBeforeNativeWindowOpen()")
        if (isDisposed()) return
        childWindowCount += 1
        if (!appReady) {
            return
        }
        win.onBeforeChildViewOpen()
    }

    fun isAppReady(): Boolean {
        return appReady
    }

    /*
     * The controllers' names for the calls above.
     */
    @get:JvmName("isAppReadyValue")
    val isAppReady: Boolean get() = appReady

    /**
     * These delegates let callers reach the same three native-window hooks under several names.
     */
    fun onBeforeNativeWindowOpen() = beforeNativeWindowOpen()

    fun onBeforeNativeWindowOpen2() = beforeNativeWindowOpen()

    fun onAfterNativePopupClosed() = afterNativePopupClosed()

    fun onAfterNativePopupClosed2() = afterNativePopupClosed()

    fun onAfterNativeActivityClosed() = afterNativeActivityClosed()

    fun getWin(): MainWindow = win

    fun getActivityResultController(): ActivityResultController = activityResultController

    /**
     * Delegates to openSubscriptionActivity(), which only logs a warning before app ready.
     */
    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    /**
     * The gallery result comes back under request code 24, which photoPickedListener handles.
     */
    fun pickPhoto() {
        val intent = GalleryIntents.pickImage()
        activityResultController.startForResult(24, this, intent)
    }

    /**
     * Runs once, on win.onReady. Its order matters: appReady and the child-window count are set
     * first, then the per-session setup runs, then start and resume are replayed, then the parked
     * intent, activity result and alarm, and finally remote-config values are applied.
     */
    fun afterAppReady() {
        Logger.info("MainFragment", "afterAppReady")
        if (isDisposed()) return
        // A second call throws IllegalStateException.
        check(!appReady) { "App already started" }
        appReady = true
        if (childWindowCount != 0) {
            win.setChildWindowCount(childWindowCount)
        }
        statisticsController.onAppReady()
        initAfterAppReady()
        YoAlarmInitReceiver.init(activity)
        // Throws if the scene has no main location info yet; this seeds currentLocation before
        // anything can call requireCurrentLocation().
        val location = checkNotNull(win.getSceneState().location.getMainInfo())
        updateCurrentLocation(location)

        // Launch count counts ready windows rather than activity starts. For example, a stored 4
        // becomes 5 and is also sent to analytics as "5".
        val launchCount = LaunchStats.getLaunchCount() + 1L
        LaunchStats.setLaunchCount(launchCount)
        Analytics.setUserProperty("launch_count", "" + launchCount)
        fpsViewController = FpsViewController(this)
        fpsViewController.start()
        hideSystemUiTimer.start()
        exitAdController.start()
        val stage = win.stage()
        stage.glView().onTouch.addListener(touchListener)
        if (RsAndroidUtil.hasKeyNavigation()) {
            stage.glView().setOnKeyListener(keyListener)
        }
        if (YoBuild.isBillingSupported()) {
            val helper = SubscriptionController(this)
            mainFragmentHelper = helper
            helper.start()
        }
        // onStart() may already have run before readiness; this performs the deferred part of it.
        if (started) {
            onStartAfterAppReady()
        }
        // A fragment that is already paused pauses the window now unless a native window covers
        // it. Otherwise the resume-time work runs.
        if (isPaused()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            onResumeAfterAppReady()
        }
        refreshSystemUi()
        YoModel.options.optionsChanged.add(settingsChangedListener)

        // The guide is not started when the pending intent was handled
        val intent: Intent? = pendingIntent
        var intentHandled = false
        if (intent != null) {
            intentHandled = afterAppReadyHandleIntent(intent)
            pendingIntent = null
        }
        // The launch guide also stays off while the main menu is open or in immersive or kiosk
        // mode.
        if (!intentHandled && !win.mainMenu().isOpen() && !AppMode.isImmersiveMode && !AppMode.isKioskMode) {
            win.guideController().startOnLaunch()
        }

        // Replayed with isRealResult false, so listeners skip afterNativeActivityClosed() for it.
        val activityResult = appReadyActivityResult
        if (activityResult != null) {
            handleActivityResult(
                activityResult.requestCode,
                activityResult.resultCode,
                activityResult.data,
                false
            )
        }
        landscapeOrganizerController.onAppReady()
        testController.onAppReady()
        // Debug runs only: file task start and finish events are logged; onDestroyView() removes
        // both listeners again.
        if (AppMode.isDebug) {
            val fileTasks = FileTasks.runningTasks()
            fileTasks.onStartSignal.add(fileTaskListener)
            fileTasks.onFinishSignal.addListener(fileTaskFinishListener)
        }

        // The parked alarm is forwarded and cleared; alarmController may be null, in which case it
        // is just dropped.
        val alarm = pendingAlarm
        if (alarm != null) {
            alarmController?.onAlarmStarted(alarm)
            pendingAlarm = null
        }

        if (YoBuild.store == Store.HUAWEI) {
            dialogController?.requestUpdate(0) { onAppUpdateTestCallback(it) }
        }
        if (AppMode.isDebug) {
            runTests()
        }
        // Reads a long from remote config and truncates it to Int for the minimum star count.
        fiveStarDialogController.setMinStars(YoModel.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt())
    }

    private fun initAfterAppReady() {}

    /**
     * Counts a new activity session when the last one is older than 10 minutes.
     */
    private fun updateActivitySession() {
        // Uses LaunchStats.getLastStopTime(), which onStop() writes. For example, last=0 (never
        // stopped) counts a session; a stop 300000 before now does not, since 300000 is not above
        // 600000.
        val time = TimeUtil.now()
        val last = LaunchStats.getLastStopTime()
        if (last == 0L || time - last > 600000L) {
            val count = LaunchStats.getSessionCount() + 1L
            log("New activity session, count=$count")
            LaunchStats.setSessionCount(count)
        }
    }

    /**
     * Returns the landscape url without "/landscape.yla", or a community id when the last path segment is not a number.
     */
    private fun parseLandscapeId(value: String): String? {
        // Example: ".../123/landscape.yla" has its match at the "l"; after extIndex-- the
        // substring drops the slash as well, giving ".../123". Its last segment "123" parses, so
        // that url is returned. A non-numeric segment such as "abc" instead yields the segment
        // with a fixed prefix.
        var id = value
        var extIndex = id.indexOf("landscape.yla")
        if (extIndex != -1) {
            extIndex--
            id = id.substring(0, extIndex)
        }
        // A value that has no last path segment yields null, and handleViewIntent() then opens no
        // card.
        val lastPathSegment = Uri.parse(id).lastPathSegment ?: return null

        return try {
            Integer.parseInt(lastPathSegment)
            id
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * The returned task builds the load task on the GL thread, and loadLandscape() runs it there
     * too.
     */
    private fun createLandscapeLoadTask(uri: Uri): Task {
        return ThreadTask(win.glThread()) { win.createLandscapeLoadTask(uri.toString()) }
    }

    /**
     * Uses reflection on HttpResponseCache, so nothing happens when no cache is installed
     * (getInstalled returns null). Any reflection or flush exception is reported rather than
     * thrown.
     */
    private fun flushHttpCache() {
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * Null args become a null bundle; openActivity() then throws for id 9, which needs one.
     */
    private fun onOpenActivityRequest(request: OpenActivityRequest) {
        val args = request.args
        openActivity(if (args != null) BundleUtil.toBundle(args.toMap()) else null, request.id)
    }

    /**
     * Records the request time in the location-permission stats before showing the dialog. The
     * reason text is supplied by the two intent handlers below.
     */
    private fun showLocationPermissionDialog(reason: String) {
        ongoingNotification?.dispose()

        val time = TimeUtil.now()
        GeneralOptions.locationPermissionStats().setLastRequestTime(time)
        val dialog = LocationPermissionDialog(permissionUiController, 2)
        ongoingNotification = dialog
        dialog.setReason(reason)
        dialog.onFinish.once(ongoingNotificationFinishCallback)
        dialog.show()
    }

    private fun onFileTasksStart(event: TaskEvent) {
        Logger.log("FilePurgeManager.runningFileTasks.start")
    }

    /**
     * Does not replace a guide that is already running; the new guide is marked forced before it
     * starts.
     */
    private fun showNewLandscapesGuide() {
        val guideController = win.guideController() as AndroidGuideController
        if (guideController.currentGuide() != null) return
        val guide = NewLandscapesGuide(guideController)
        guide.forced = true
        guideController.startGuide(guide)
    }

    /**
     * Feedback appears only when the dialog reports that it was sent.
     */
    private fun onReportWeatherDialogDismiss(dialogFragment: ReportWeatherDialog) {
        if (isDisposed()) return
        isReportWeatherDialogOpen = false
        if (dialogFragment.isSent) {
            showWeatherReportFeedback()
        }
    }

    /**
     * Each test is posted to the platform handler so that it runs after afterAppReady() returns;
     * most wait 1000 more. testingOpenComment and testingAlarm run synchronously.
     */
    private fun runTests() {
        val locationManager = Host.instance.locationModel().manager()
        if (testingSubscriptions) {
            AppMode.setTesting(AppMode.isDebug)
            Platform.get().handler().post { testSubscriptions() }
        }
        if (testingWidgets) {
            Platform.get().handler().post { requireActivity().finish() }
        }
        if (testLandscapeCard) {
            Platform.get().handler().post { testController.testLandscapeCard() }
        }
        if (testingWeatherSettings) {
            Platform.get().handler().post { openWeatherSettings() }
        }
        if (testingWithTestController) {
            Platform.get().handler().postDelayed({ testController.toggle() }, 1000L)
        }
        if (testingOpenComment) {
            testController.testOpenComment()
        }
        if (testingAlarm) {
            overflowMenuController.openAlarm()
        }
        if (testingRadar) {
            Platform.get().handler().postDelayed({ openRadarActivity() }, 1000L)
        }
        if (testingLocationSearch) {
            Platform.get().handler().postDelayed({ openLocationSearch() }, 1000L)
        }
        if (testingLandscapeOrganizer) {
            Platform.get().handler().postDelayed({ win.openLandscapeOrganizer() }, 1000L)
        }
        if (testingLandscapeOrganizerScroll) {
            Platform.get().handler().postDelayed({ testController.testOrganizerScroll() }, 1000L)
        }
        if (testingEditLandscape) {
            Platform.get().handler().postDelayed({ testEditLandscape(locationManager) }, 1000L)
        }
    }

    /**
     * Called from afterAppReady() and from every onResume() after readiness. With billing
     * supported it throws if YoModel.billingController is missing, and it checks purchases except
     * for the one store excluded here.
     */
    private fun onResumeAfterAppReady() {
        if (YoBuild.isBillingSupported()) {
            check(YoModel.billingController != null) { "BillingController is null" }
            if (YoBuild.store != Store.RUSTORE) {
                checkNotNull(mainFragmentHelper).checkPurchases(false)
            }
        }
        if (pendingLaunchInfo != null) {
            applyLaunchArgs()
        }
    }

    private fun testSubscriptions() {
        if (testingSale) {
            SaleScreen.open(requireActivity(), false)
        } else {
            openSubscription(0)
        }
    }

    /**
     * Search open and close are counted like a native popup, so the GL window pauses under them.
     */
    private fun onSearchClosed() {
        if (debugLog) {
            Logger.log("MainFragment.onSearchClosed()")
        }
        afterNativePopupClosed()
    }

    private fun onSearchOpened() {
        if (debugLog) {
            Logger.log("MainFragment.onSearchOpened()")
        }
        beforeNativeWindowOpen()
    }

    /**
     * Defers the result until onPostResume() when the fragment is not post-resumed yet;
     * handleSettingsResult() may show dialogs or open screens.
     */
    private fun onSettingsResult(resultCode: Int) {
        if (!postResumed) {
            pendingSettingsResultCode = resultCode
            return
        }
        handleSettingsResult(resultCode)
    }

    /**
     * Selects the landscape returned in the intent (contentUrl) when it was updated.
     */
    private fun onLandscapeOrganizerResult(resultCode: Int, data: Intent?) {
        // A null intent or a non-OK code ends here. Any OK result with data marks a photo
        // landscape as made, even when the landscape was not updated.
        if (data == null) return
        if (resultCode != android.app.Activity.RESULT_OK) return
        GeneralOptions.setPhotoLandscapeMade(true)
        Analytics.setUserProperty("photo_landscape_made", "true")
        val contentUrl = data.dataString
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            // An updated landscape must come with a data string; otherwise this throws.
            if (contentUrl == null) error("Required value was null.")
            landscapeOrganizerController.onLandscapeUpdated()
            win.selectLandscape(contentUrl, true)
            // After a landscape save on scoped storage, setup is suggested if landscape storage
            // has no folder yet.
            if (StoragePermissions.isScopedStorage() && !YoStorage.landscapeStorage.isInitialized()) {
                win.suggestStorageSetup()
            }
        }
    }

    /**
     * Re-shows the search fragment that onCreate() hid after a restore, attaching listeners first
     * so its signals reach this fragment.
     */
    private fun onStartAfterAppReady() {
        log("MainFragment.onStartAfterAppReady()")
        adHelper?.onStart()
        landscapeOrganizerController.onStart()
        if (searchFragmentHidden) {
            val fragment = findLocationSearchFragment()
            if (fragment != null) {
                attachLocationSearch(fragment)
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
            searchFragmentHidden = false
        }
    }

    private fun onStopAfterAppReady() {
        adHelper?.onStop()
    }

    /**
     * Cancels and clears the task first, so a later start can schedule a new one. The enabled
     * states it then gathers are only logged, in debug mode.
     */
    private fun onValidateOngoingNotification(event: Event) {
        val task = ongoingValidateTask ?: return
        ongoingValidateTask = null
        task.cancel()
        if (!YoModel.options.isOngoingNotificationEnabled()) return
        val channelEnabled = RsAndroidUtil.isNotificationChannelEnabled(requireContext(), "prima")
        val notificationsEnabled = RsAndroidUtil.areNotificationsEnabled(requireContext())
        if (OngoingNotificationService.debug) {
            Logger.log(
                "MainFragment.onValidateOngoingNotification(): enabled=" + OngoingOptions.isEnabled() +
                    ", shown=" + OngoingNotification.isShown + ", channel=" + channelEnabled +
                    ", notif=" + notificationsEnabled
            )
        }
    }

    private fun findLocationSearchFragment(): LocationSearchFragment? {
        return childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
    }

    /**
     * Data from the activity means weather settings changed, so the location manager reloads.
     * Result code 1 opens the report dialog, and anything else restores the UI.
     */
    private fun onWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = Host.instance.locationModel().manager()
            locationManager.invalidate()
            locationManager.apply()
        }
        if (result.resultCode == 1) {
            openReportWeatherDialog()
        } else {
            win.restoreUi()
        }
        updateSystemUi()
    }

    /**
     * afterAppReady() runs first, so location listeners are attached only after appReady is set.
     */
    private fun onAppReadyCallback() {
        afterAppReady()
        win.glThreadController.post { onLocationReady() }
    }

    /**
     * Opens the organizer for the selected location's landscape under request code 22;
     * checkNotNull throws if the selected id cannot be resolved.
     */
    private fun testEditLandscape(locationManager: LocationManager) {
        val locationId = checkNotNull(YoModel.locationManager.resolveId(win.getSceneState().location.getSelectedId()))
        val info = LocationId.getOrThrow(locationId)
        LandscapeOrganizerFragment.open(this, Uri.parse(info.getLandscapeId()), 22, Bundle.EMPTY)
    }

    private fun onLocationReady() {
        // The post can land after the view is destroyed, and the check keeps listeners from being
        // attached to a disposed fragment.
        if (isDisposed()) return
        attachLocationListeners()
    }

    /**
     * Runs on the GL thread, where the model lives. onDestroyView() removes both listeners.
     */
    private fun attachLocationListeners() {
        // Set before the listeners are added; onDestroyView() flushes the GL thread and removes
        // them only when it is true.
        listenersAttached = true
        win.getSceneState().location.onChange.add(locationChangeListener)
        win.getHud().topBar.onTap.add(landscapeEventListener)
    }

    /**
     * At most one task runs: a second call while one is pending does nothing. onViewCreated()
     * starts it and cancelValidateOngoingNotificationTask() stops it.
     */
    private fun startValidateOngoingNotificationTask() {
        if (ongoingValidateTask != null) return
        if (OngoingNotificationService.debug) {
            Logger.log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task = DelayTask(5000L)
        task.onFinishSignal.once(validateFinishListener)
        ongoingValidateTask = task
        task.start()
    }

    /**
     * The native-window count rises before the dispatch on id. Id 9 opens location properties
     * (request 21) and requires a bundle, id 12 opens system location settings (request 20), and
     * id 13 starts speech recognition with a once listener instead of a request code.
     */
    private fun openActivity(bundle: Bundle?, id: Int) {
        if (debugLog) {
            log("openActivity()")
        }
        beforeNativeWindowOpen()
        if (id == 9) {
            val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (bundle == null) {
                error("Required value was null.")
            }
            intent.putExtras(bundle)
            activityResultController.startForResult(21, this, intent)
        } else if (id == 12) {
            val intent = RsAndroidUtil.createLocationSettingsIntent(requireActivity())
            activityResultController.startForResult(20, this, intent)
        } else if (id == 13) {
            val intent = SpeechUtil.createRecognizerIntent()
            activityResultController.onResult.once { onSpeechResult(it) }
            activityResultController.start(this, intent)
        }
    }

    /**
     * Ignores the result unless the search fragment is still visible; only then does the
     * native-window state close. The first recognition result becomes the query.
     */
    private fun onSpeechResult(result: ActivityResultController.Result) {
        val fragment = findLocationSearchFragment()
        log("After speech recognize, fragment=$fragment, fragment.isVisible=${fragment?.isVisible}")
        if (fragment == null || !fragment.isVisible) return

        afterNativeActivityClosed()
        if (!result.isOk) return
        val data = result.data ?: error("Required value was null.")

        val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
        if (results != null && !results.isEmpty()) {
            val query = results[0]
            fragment.viewModel().setQuery(query)
        }
    }

    /**
     * Weather data is reloaded before the native-window state closes, and only live results close
     * it.
     */
    private fun onCurrentWeatherSettingsClosed(result: ActivityResultController.Result) {
        onCurrentWeatherSettingsResult(result)
        val isAfterNativeWindow = result.args[0] as Boolean
        log("openCurrentWeatherSettings(), isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
    }

    /**
     * @param requestCode - code from caller activity
     * @param resultCode  - result code from caller activity
     * @param data        - data from callee Activity
     * @param isRealResult - true if result comes from onActivityResult, false if result restored from appReadyActivityResult
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isRealResult: Boolean) {
        if (debugLog) {
            val message = String.format(
                "handleActivityResult: requestCode=%d, resultCode=%d",
                requestCode,
                resultCode
            )
            Logger.log(message)
        }
        // Results that arrive before the GL thread is ready are reported and dropped.
        if (!win.isGlReady()) {
            CrashReporter.logException(IllegalStateException("gl thread is not ready, skipped"))
            return
        }

        // Listeners registered per request code get the first chance. Only codes nobody claimed
        // fall through to the cases below.
        if (activityResultController.handleResult(
                requestCode,
                resultCode,
                data,
                arrayOf<Any>(isRealResult)
            )
        ) return

        when (requestCode) {
            // 18 goes to the update controller and 25 to the sky editor callback.
            18 -> dialogController?.onActivityResult(resultCode)
            25 -> onSkyEditorResult()
        }
    }

    private fun onSkyEditorResult() {
        editLandscapeSkyCallback.invoke()
    }

    /**
     * commitAllowingStateLoss lets the removal happen after instance state was saved, since the
     * search view model can request it at any time.
     */
    private fun hideLocationSearch(animate: Boolean) {
        val fragment = findLocationSearchFragment() ?: return

        val anim = if (animate) SearchAnimations.EXIT else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, anim).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Tries three intents in turn, moving to the next on ActivityNotFoundException: the
     * live-wallpaper change intent naming this app's wallpaper component, then the generic
     * chooser, then a vendor action. If all three fail, an error dialog is shown.
     */
    private fun openLiveWallpaperChooser() {
        val context = requireActivity()
        try {
            val compName = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", compName)
            activityResultController.onResult.once { onLiveWallpaperResult(it) }
            activityResultController.start(this, intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
                activityResultController.onResult.once { onWallpaperChooserResult(it) }
                activityResultController.start(this, intent)
            } catch (e1: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e2: ActivityNotFoundException) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Live wallpaper error")
                    builder.setTitle(":(")
                    builder.create().show()
                }
            }
        }
    }

    /**
     * Throws if the layout has no splash view. The view is set to GONE only after the fade-out
     * finishes.
     */
    private fun hideSplash() {
        val splashView = requireView().findViewById<View>(R.id.splash_view)!!
        val fadeOut = SplashFadeOut(splashView)
        fadeOut.onFinish.once {
            splashView.visibility = View.GONE
        }
        fadeOut.start()
    }

    private fun onLiveWallpaperResult(result: ActivityResultController.Result) {
    }

    /**
     * && binds tighter than ||, so a phone or tablet is needed only for the first store. The
     * second store qualifies on any device.
     */
    private fun isInAppReviewAvailable() =
        (DeviceInfo.isPhone() || DeviceInfo.isTablet()) && YoBuild.store == Store.PLAY_STORE || YoBuild.store == Store.RUSTORE

    private fun onWallpaperChooserResult(result: ActivityResultController.Result) {
    }

    /**
     * A null provider weather is reported and then treated as not confirmed. It throws if no
     * weather report was stored.
     */
    private fun showWeatherReportFeedback() {
        val providerWeather = win.getSceneState().momentModel.momentWeather.current
        if (providerWeather == null) {
            AppLogger.setBoolean("location.isHome", win.getSceneState().momentModel.location.isHome())
            CrashReporter.logException(IllegalStateException("provierWeather is null"))
        }
        val reportedWeather = WeatherReportState.reportedWeather ?: error("Required value was null.")
        val validator = WeatherReportValidator
        val reportText = validator.formatReport(reportedWeather)
        val resultText = if (providerWeather != null && validator.matches(reportedWeather, providerWeather)) {
            "$reportText. " + Translations.get("Confirmed!")
        } else {
            "$reportText. " + Translations.get("Fixed!")
        }
        val reportCount = UserWeatherOptions.reportCount

        // With reportCount 0 the text is always thanks. Otherwise thanks has probability 0.5, the
        // "more often" prompt 0.25 and the confirmed or fixed text 0.25.
        var backText = Translations.get("Thank you!")
        if (reportCount != 0L) {
            if (Random.nextDouble() < 0.5) {
                backText = if (Random.nextDouble() < 0.5) Translations.get("Send weather more often") else resultText
            }
        }
        val finalBackText = backText
        // The text is built on the main thread and handed to the GL thread, where the scene lives.
        win.glThreadController.post {
            showFeedbackText(finalBackText)
        }
    }

    private fun showFeedbackText(finalBackText: String) {
        // The post can run after disposal, and the check stops it from touching a released scene.
        if (isDisposed()) return
        val scene = win.stage().scene()
        scene.setFeedbackText(finalBackText)
        val script = scene.createFeedbackScript()
        scene.addChild(script)
        script.start()
    }

    private fun loadLandscape(task: Task, select: Boolean) {
        // The landscape loader belongs to the stage, so it is called on the GL thread.
        win.glThreadController.postCallback(object : GlCallback {
            override fun run() {
                win.stage().landscapeLoader().load(task, select)
            }
        })
    }

    private fun onWeatherAlertClosed(result: ActivityResultController.Result) {
        afterNativeActivityClosed()
    }

    private fun onAppUpdateTestCallback(error: RsError?) {
        log("testAppUpdate(), callback")
    }

    /**
     * Applies the weather result first, then closes the native-window state for live results only.
     */
    private fun onWeatherSettingsClosed(result: ActivityResultController.Result) {
        onWeatherSettingsResult(result)
        val isAfterNativeWindow = result.args[0] as Boolean
        log("after weather settings, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
    }

    /**
     * Wires every view-model signal of the search fragment to handlers here. It is called for each
     * fresh or restored fragment, and it also registers the request-20 listener.
     */
    private fun attachLocationSearch(fragment: LocationSearchFragment) {
        fragment.onRecreate.add {
            onLocationSearchRecreate(fragment)
        }
        fragment.viewModel().onHide.add { animate: Boolean ->
            hideLocationSearch(animate)
        }
        fragment.viewModel().onResult.add { result: LocationSearchResult ->
            onLocationSearchResultSelected(result)
        }
        fragment.viewModel().onPermissionRequest.add { request: LocationPermissionRequest ->
            requestLocationPermission(request)
        }
        fragment.viewModel().onOpenActivity.add { request: OpenActivityRequest ->
            onOpenActivityRequest(request)
        }
        fragment.viewModel().onOpened.add {
            onSearchOpened()
        }
        fragment.viewModel().onClosed.add {
            onSearchClosed()
        }
        fragment.viewModel().onToast.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val message = value as ToastMessage
                Toast.makeText(activity, message.text, ToastUtil.toAndroidDuration(message.duration)).show()
            }
        })
        activityResultController.addListener(20, locationSearchListener)
    }

    private fun handleSettingsResult(resultCode: Int) {
        // Code 9 asks for an update, through in-app update when supported and otherwise through a
        // dialog, and returns without restoring the UI.
        if (resultCode == 9) {
            if (YoBuild.isInAppUpdateSupported()) {
                dialogController?.requestUpdate(0) { openStoreRate() }
            } else {
                AppUpdateController.showUpdateDialog(this)
            }
            return
        }
        when (resultCode) {
            1 -> openSubscription(0)
            5 -> {
                if (DeviceInfo.isDebugMode()) {
                    val deviceText = "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
                    val androidText = deviceText + "RsAndroidUtil.isTv=" + RsAndroidUtil.isTv(requireContext()) + "\n"
                    val uiModeManager = requireContext().getSystemService("uimode") as UiModeManager
                    val text = androidText + "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(requireActivity()).create()
                    dialog.setMessage(text)
                    dialog.show()
                }
                win.debugInfo().show()
            }
            // Records the rate action and time. Without the five-star trick the store rate flow
            // opens and this returns before the UI restore below.
            10 -> {
                val params = HashMap<String, String>()
                params["name"] = "settings"
                Analytics.logEvent("action", params)
                GeneralOptions.setLastRateTime(TimeUtil.now())
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    openRateApp()
                    return
                }
                fiveStarDialogController.show()
            }
            7 -> openWallpaperPicker()
            8 -> YoModel.ad.consentController
        }
        // Code 11 opens the report dialog. Every other code, handled or not, restores the window
        // UI.
        if (resultCode == 11) {
            openReportWeatherDialog()
        } else {
            win.restoreUi()
        }
    }

    /**
     * The recreated fragment is removed without animation and reopened on a later handler turn,
     * after the removal has been committed.
     */
    private fun onLocationSearchRecreate(fragment: LocationSearchFragment) {
        hideLocationSearch(false)
        handler.post { reopenLocationSearch(fragment) }
    }

    private fun onApplicationPause() {
        if (debugLog) {
            Logger.log("onApplicationPause()")
        }
        win.pause()
    }

    private fun reopenLocationSearch(fragment: LocationSearchFragment) {
        // Skipped if the fragment was stopped meanwhile, since showLocationSearch() commits a
        // transaction.
        if (started) showLocationSearch(fragment.viewModel().isInitialHomeSearch())
    }

    /**
     * Runs when the window did not consume back; it goes through exitApp() and its back stack and
     * exit-ad checks.
     */
    private fun onBackHandled(handled: Boolean) {
        if (!handled) {
            exitApp()
        }
    }

    fun openRateApp() {
        // Falls back to the store page when in-app reviews are off by remote config or unavailable
        // for this build and device, and also when the review flow calls back.
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && isInAppReviewAvailable()) {
            val controller = checkNotNull(inAppReviewController)
            controller.launch(requireActivity()) { openStoreRate() }
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    private fun exitApp() {
        ThreadUtil.mainThread().assertThread()
        // A location back stack step wins over exiting.
        if (backStackController.back()) return

        val orientation = win.context().resources.configuration.orientation
        val launchMinimum = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = YoModel.licenseManager
        // Exit ad is shown in portrait orientation or on devices other than phones
        if (licenseManager.isFree && YoBuild.hasAds() && !licenseManager.isTrial && GeneralOptions.isExitAdEnabled() &&
            !DebugOptions.isSplashAdsDisabled() && (orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceInfo.isPhone()) &&
            (LaunchStats.getLaunchCount() >= launchMinimum || AppMode.isDebug)
        ) {
            // The exit ad needs all of these: a free build with ads, not a trial, the ad enabled
            // in options and splash ads not disabled in debug options, portrait orientation or a
            // non-phone device, and enough launches or a debug run.
            exitAdController.openDialog()
            return
        }
        (requireActivity() as MainActivity).exitApp()
    }

    private fun openStoreRate() {
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    private fun refreshSystemUi() {
        updateSystemUi()
    }

    /**
     * Stores the insets for later reapplication by updateSystemUi() and returns them unchanged, so
     * child views still receive them.
     */
    private fun onApplyWindowInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        windowInsets = insets
        applyInsets()
        return insets
    }

    private fun applyInsets() {
        val windowInsets = windowInsets ?: return
        // Status bars count only when the UI is neither immersive nor full screen. For example, a
        // 60 top status bar gives a safe top of 0 in immersive mode and of 60 otherwise.
        var types = WindowInsetsCompat.Type.captionBar() or WindowInsetsCompat.Type.navigationBars()
        if (!isImmersive() && !GeneralOptions.isFullScreen()) {
            types = types or WindowInsetsCompat.Type.statusBars()
        }
        val insets = windowInsets.getInsets(types)
        win.setSafeInsets(insets.top, insets.bottom)
        val mainView = requireView().findViewById<View>(R.id.main)!!
        // Only free-license builds pad the main view at the bottom; paid builds draw to the edge.
        val bottom = if (YoModel.licenseManager.isFree) insets.bottom else 0
        mainView.setPadding(insets.left, mainView.paddingTop, insets.right, bottom)

        val splashViewContent = requireView().findViewById<View>(R.id.splash_view_content)!!
        splashViewContent.setPadding(insets.left, splashViewContent.paddingTop, insets.right, insets.bottom)
    }

    private fun cancelValidateOngoingNotificationTask() {
        val task = ongoingValidateTask
        if (task != null) {
            if (OngoingNotificationService.debug) {
                Logger.log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            // The finish listeners are removed before cancel, so the validation handler cannot run
            // for a task cancelled during teardown.
            task.onFinishSignal.removeAll()
            task.cancel()
            ongoingValidateTask = null
        }
    }

    private fun onCurrentWeatherSettingsResult(result: ActivityResultController.Result) {
        // Reloads locations only when the activity returned data, then reapplies system UI.
        if (result.data != null) {
            val locationManager = Host.instance.locationModel().manager()
            locationManager.invalidate()
            locationManager.apply()
        }
        updateSystemUi()
    }

    /**
     * Uses permission request code 3; requestPermissionsWithCallback() below uses 2.
     */
    fun requestStoragePermission(callback: PermissionCallback) {
        permissionUiController.requestPermissions(
            3,
            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            callback
        )
    }

    private fun onLocationPermissionDialogFinish() {
        ongoingNotification = null
    }

    fun onLocationSearchResult(result: LocationSearchResult) {
        // Throws if the search fragment is gone. A result with a location id is recorded in the
        // back stack along with its initial-home flag.
        val fragment = findLocationSearchFragment() ?: error("Required value was null.")
        fragment.viewModel().onResult(result)
        val locationId = result.locationId()
        val isInitialHome = result.isInitialHome()
        if (locationId != null) {
            backStackController.onLocationSelected(locationId, isInitialHome)
        }
        win.restoreUi()
    }

    fun share() {
        shareController.share()
    }

    /**
     * The editor opens on the sky editor screen, and the callback fires on request-code-25 results
     * whatever their result code.
     */
    fun openSkyEditor(landscapeId: String, callback: () -> Unit) {
        val context = requireContext()
        val uri = Uri.parse(landscapeId)
        val args = bundleOf("EXTRA_SCREEN" to EditorScreen.SKY_EDITOR.id())
        val intent = LandscapeEditorIntents.create(context, uri, args)
        editLandscapeSkyCallback = callback
        activityResultController.startForResult(25, this, intent)
    }

    private fun onLocationSearchResultSelected(result: LocationSearchResult) {
        onLocationSearchResult(result)
    }

    private fun showLocationSearch(isInitialHome: Boolean) {
        Logger.logFormat("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHome)
        // Asserts that no search fragment is shown yet; openLocationSearch() checks this
        // beforehand.
        RsAndroidUtil.assertTrue(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null, "Already shown")
        YoModel.ad.consentController
        val fragment = LocationSearchFragment.create(isInitialHome, false)
        attachLocationSearch(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(SearchAnimations.ENTER, 0).replace(R.id.location_search_fragment, fragment).commit()
    }

    private fun requestLocationPermission(request: LocationPermissionRequest) {
        requestPermissionsWithCallback(Permissions.location(), object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
                request.onResult(grantResults)
            }
        })
    }

    /**
     * Checks run in order: a .yla content url loads a landscape, non-image data goes through
     * content inspection, app urls, comment and landscape pages, then local or content landscapes,
     * and image data starts the photo wizard. Once data exists every path returns true; an intent
     * without data throws.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        val data = intent.data ?: error("Required value was null.")
        val map = RsAndroidUtil.parseQuery(data.query)
        val activity = activity
        Logger.logFormat(
            "MainFragment",
            "handleViewIntent: %s",
            data
        )
        val url = data.toString()
        val lastPathSegment = data.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            openLandscape(data)
            return true
        }
        // A non-image content uri must inspect as a landscape or an image; otherwise a load error
        // toast is shown and the intent still counts as handled.
        if (!MimeTypes.isImage(type) && !MimeTypes.isImageUri(data)) {
            val scheme = data.scheme
            val contentFile: ContentFileInfo?
            if (scheme != null && scheme.startsWith("content")) {
                contentFile = ContentFiles.inspect(data.toString())
                if (contentFile == null) {
                    Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (!contentFile.isLandscape() && !contentFile.isImage()) {
                    Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else {
                contentFile = null
            }

            if (AppUrls.isAppUrl(url)) {
                handleAppUrl(url, map)
                return true
            }

            if (contentFile != null && contentFile.isImage()) {
                startPhotoWizard(data)
                return true
            }

            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeCardController.openComments(url)
                return true
            }
            if (LandscapeServer.isLandscapeUrl(url)) {
                // A landscape page url opens its card. When parseLandscapeId() yields null nothing
                // opens, yet the intent still counts as handled.
                val communityId = parseLandscapeId(url)
                if (communityId != null) {
                    landscapeCardController.open(communityId)
                }
                return true
            }
            if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
                openLandscape(data)
            }
            return true
        }
        startPhotoWizard(data)
        return true
    }

    private fun openLandscape(contentUri: Uri) {
        val landscapeStorage = YoStorage.landscapeStorage
        // On scoped storage without an available storage dir, a stale folder is forgotten and
        // storage access is requested first. The landscape loads only after that request succeeds.
        if (StoragePermissions.isScopedStorage() && !landscapeStorage.isStorageDirAvailable) {
            if (StoragePermissions.isScopedStorage() && landscapeStorage.isInitialized()) {
                landscapeStorage.forgetCurrentStorageFolder()
            }
            val storageRequest = StorageAccessRequest(this, activityResultController)
            storageRequest.onFinish.once { onStorageRequestResult(contentUri, it) }
            storageRequest.request(StorageRequestReason.SAVE_LANDSCAPE)
            return
        }
        loadLandscape(createLandscapeLoadTask(contentUri), true)
    }

    private fun onStorageRequestResult(landscapeUri: Uri, status: StorageAccessRequest.Status) {
        // Any status other than OK drops the load. When migration is required, a progress view
        // shows until it finishes.
        if (status != StorageAccessRequest.Status.OK) return
        if (StorageMigrationTask.isRequired()) {
            showProgress()
            val task: Task = StorageMigrationTask()
            task.onFinishSignal.once { onMigrationFinished(landscapeUri) }
            task.start()
            return
        }
        loadLandscape(createLandscapeLoadTask(landscapeUri), true)
    }

    private fun onMigrationFinished(landscapeUri: Uri) {
        // The progress view is hidden before the disposal check so that it is never left showing.
        hideProgress()
        if (isDisposed()) return
        loadLandscape(createLandscapeLoadTask(landscapeUri), true)
    }

    private fun onReportWeatherDialogClosed(dialogFragment: ReportWeatherDialog, di: DialogInterface) {
        onReportWeatherDialogDismiss(dialogFragment)
    }

    private fun startPhotoWizard(b: Uri) {
        if (b.scheme != null) {
            val scheme = b.scheme ?: error("Required value was null.")
            // File uris need the storage permission before the wizard can read them
            if (scheme.startsWith("file") && !UriPermissions.canRead(requireActivity(), b)) {
                requestStoragePermission(object : PermissionCallback {
                    override fun onResult(grantResults: IntArray) {
                        // An empty grant array or a denial leaves the wizard unstarted.
                        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
                        win.editLandscapeController().startWizard(WizardSource.Photo(b.toString()))
                    }
                })
                return
            }
        }
        win.editLandscapeController().startWizard(WizardSource.Photo(b.toString()))
    }

    /**
     * Before app ready it only warns. The result returns under request code 23, which
     * afterNativeWindowListener handles.
     */
    private fun openSubscriptionActivity(itemId: Int) {
        if (!appReady) {
            Logger.warn("openSubscriptionActivity() was not called")
            return
        }
        beforeNativeWindowOpen()
        checkNotNull(mainFragmentHelper).openSubscription(itemId, 23)
    }

    /**
     * Returns true when the intent was consumed, which keeps afterAppReady() from starting the
     * launch guide. Every intent is tracked by statistics first. The alarm-triggered action
     * matches regardless of case here.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        Logger.logFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent)
        val action = intent.action
        statisticsController.trackIntent(intent)
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.open(requireActivity(), intent.data)
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (NotificationIntents.isNotificationIntent(intent)) {
            notificationHelper?.handleIntent(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, true)) {
            alarmController?.handleIntent(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            handleWallpaperLocationPermission()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            handleOngoingNotificationLocationPermission()
            return true
        }
        if (Intent.ACTION_SEND == action) {
            // A share intent without a stream uri returns false, so the guide may still run.
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return false
            val controller = win.editLandscapeController()
            controller.startWizard(WizardSource.Photo(uri.toString()))
            return true
        }
        if (Intent.ACTION_VIEW == action && intent.data != null) {
            return handleViewIntent(intent)
        }
        return false
    }

    private fun handleWallpaperLocationPermission() {
        // The wallpaper path needs Android Q or later and the ongoing notification path Android R
        // or later; earlier versions only report the error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CrashReporter.logException(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        showLocationPermissionDialog(Translations.get("YoWindow Wallpaper is not able to display your current location."))
    }

    private fun handleOngoingNotificationLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CrashReporter.logException(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }
        // The notification-specific reason is used when a translation exists for it; otherwise the
        // widget reason is shown.
        var reason = Translations.get("YoWindow widgets are not able to display your current location.")
        if (Translations.find("YoWindow Ongoing Notification is not able to display your current location.") != null) {
            reason = Translations.get("YoWindow Ongoing Notification is not able to display your current location.")
        }
        Host.ongoingLocationPermissionRequested = true
        showLocationPermissionDialog(reason)
    }

    /**
     * The pending args are cleared on the main thread before the GL work runs. A nonzero gmtTime
     * wins over localTime, which wins over isLive; with all unset the moment is only updated.
     */
    private fun applyLaunchArgs() {
        val launchArgs: LaunchArgs = pendingLaunchInfo ?: error("Required value was null.")
        val gmtTime = launchArgs.gmtTime
        val localTime = launchArgs.localTime
        val locationId = launchArgs.locationId
        val isLive = launchArgs.isLive
        pendingLaunchInfo = null
        win.glThreadController.postCallback(object : GlCallback {
            override fun run() {
                if (isDisposed()) return
                val moment = win.model().momentModel().moment
                if (gmtTime != 0L) {
                    moment.setGmt(gmtTime)
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (isLive) {
                    moment.setLive()
                }
                moment.update()
                if (locationId != null) {
                    // The back stack push is sent to the main thread while the GL thread selects
                    // the location.
                    Platform.get().mainThread().invokeLater { pushLocation(locationId) }
                    win.selectLocation(locationId, true)
                }
            }
        })
    }

    private fun pushLocation(locationId: String) {
        if (isDisposed()) return
        // Skips the push when the location is already selected, so repeated launches with the same
        // id add no entries.
        if (win.getSceneState().location.getSelectedId() == locationId) return
        backStackController.push(locationId)
    }

    private fun showLandscapeLoadError(e: RsError) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(e.toString())
        builder.setTitle(Translations.get("Landscape load error"))
        builder.create().show()
    }

    /**
     * Handles an app url by its "event_id" query parameter.
     */
    private fun handleAppUrl(url: String, urlParametersMap: Map<String, String?>) {
        // Only one event id value has an effect; any other is just logged.
        val eventId = urlParametersMap["event_id"]
        log("handleAppUrl(), url=$url event_id=$eventId")
        if (eventId == "user_photo_rustore_2023") {
            applyRustoreDiscount()
        }
    }

    /**
     * Sets a local year discount with an expiration derived from a fixed GMT time, then calls
     * change() on the license manager.
     */
    private fun applyRustoreDiscount() {
        val time = TimeUtil.gmtDate(2023, 6, 28)
        val discount = YoModel.licenseManager.localDiscount
        discount.yearDiscountId = "yearly_40_off"
        discount.expirationGmt = TimeUtil.toGmt(time + 86400000L)
        log(
            "expirationGmt=" + TimeUtil.formatGmt(
                discount.expirationGmt
            )
        )
        YoModel.licenseManager.change()
    }

    private fun handleIntent(intent: Intent) {
        if (debugLog) {
            Logger.log("MainFragment.handleIntent() $intent")
        }
        // A mandatory update blocks all intent handling; the update dialog is shown if in-app
        // update fails or is unsupported.
        if (YoModel.remoteConfig.isMandatoryUpdateRequired) {
            if (YoBuild.isInAppUpdateSupported()) {
                dialogController?.requestUpdate(1) { onMandatoryUpdateResult(it) }
                return
            }
            AppUpdateController.showUpdateDialog(this)
            return
        }
        val activity = requireActivity()
        if (!AppMode.isEditionCheckDisabled) {
            val edition = YoBuild.edition()
            // && binds tighter than ||, so the enabled-check option applies only to the
            // free-edition branch; the unlimited branch tests only whether the other package is
            // installed.
            if (edition == Edition.UNLIMITED && RsAndroidUtil.isPackageInstalled(activity, "yo.app.free") ||
                YoBuild.edition() == Edition.FREE && RsAndroidUtil.isPackageInstalled(activity, "yo.app") &&
                GeneralOptions.isEditionCheckEnabled()
            ) {
                EditionConflictDialog.create(requireActivity()).show()
                return
            }
        }
        // Non-MainActivity hosts get no intent handling beyond the checks above. Before readiness
        // the intent is parked and replaces any earlier one.
        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, true)) {
                if (!activity.isLockScreenMode()) {
                    activity.enterLockScreenMode()
                }
            }
            if (appReady) {
                afterAppReadyHandleIntent(intent)
            } else {
                pendingIntent = intent
            }
        }
    }

    /**
     * Only a failed in-app update falls back to the dialog.
     */
    private fun onMandatoryUpdateResult(e: RsError?) {
        if (e == null) return
        AppUpdateController.showUpdateDialog(this)
    }

    /**
     * trimIndent strips the common indentation from the message; OK finishes the activity.
     */
    private fun showLaunchError(e: Exception) {
        val builder = AlertDialog.Builder(activity)
        val message =
            "\n" +
                "            " + e.message + "\n" +
                "            Probably your Android software was modified\n" +
                "            "
        builder.setMessage(message.trimIndent())
        builder.setTitle("YoWindow cannot be launched")
        builder.setPositiveButton("OK") { _, _ -> requireActivity().finish() }
        builder.create().show()
    }

    private fun onRadarClosed(e: ActivityResultController.Result) {
        val isAfterNativeWindow = e.args[0] as Boolean
        log("onRadarClose, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            afterNativeActivityClosed()
        }
    }

    /**
     * Does nothing if search is already open. It opens in initial-home mode when no home is set or
     * when forSearch is true.
     */
    fun openLocationSearch(forSearch: Boolean = false) {
        val fragment = findLocationSearchFragment()
        if (fragment != null) {
            Logger.info("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(YoModel.locationManager.homeId == null || forSearch)
    }

    fun openOptionsActivity() {
        if (debugLog) {
            Logger.log("MainFragment.openOptionsActivity()")
        }
        beforeNativeWindowOpen()
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Results come back under request code 19, which settingsResultListener handles.
        activityResultController.startForResult(19, this, intent)
    }

    fun openRadarActivity() {
        log("openRadarActivity(), before native-window open")
        beforeNativeWindowOpen()
        GeneralOptions.markFeatureUsed("radar")
        GeneralOptions.setLastRadarOpenTime(TimeUtil.now())
        // Geo-location coordinates are used when the selected location is one. Otherwise NaN marks
        // them as missing and the current location supplies them; requireCurrentLocation() throws
        // if it was never set.
        val selectedLocation = win.model().selectedLocation()
        val locationManager = selectedLocation.manager()
        var lat: Double
        var lon: Double
        if (selectedLocation.isGeoLocation()) {
            val geoLocation = locationManager.geoLocation()
            lat = geoLocation.latitude()
            lon = geoLocation.longitude()
        } else {
            lat = Double.NaN
            lon = Double.NaN
        }
        if (lat.isNaN()) {
            val position = requireCurrentLocation().earthPosition()
            lat = position.latitude()
            lon = position.longitude()
        }
        val intent = Intent(context, RadarActivity::class.java)
        val extras = RadarArgs.create(
            lat,
            lon, selectedLocation.id()
        )
        intent.putExtras(extras)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The radar result is handled by a once listener rather than a request code.
        activityResultController.onResult.once { onRadarClosed(it) }
        activityResultController.start(this, intent)
    }

    /**
     * Logs severe and returns while a dialog is open; the flag is set before show() so that quick
     * repeated calls are rejected.
     */
    fun openReportWeatherDialog() {
        if (isReportWeatherDialogOpen) {
            severe("ReportWeatherDialog is already open")
            return
        }
        isReportWeatherDialogOpen = true
        val dialog = ReportWeatherDialog()
        dialog.onDismiss = { di: DialogInterface -> onReportWeatherDialogClosed(dialog, di) }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    fun openWallpaperPicker() {
        openLiveWallpaperChooser()
    }

    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    fun openWeatherAlert(abstractId: String, alertReport: AlertReport) {
        beforeNativeWindowOpen()
        val intent: Intent
        // Exactly one alert opens its detail screen with its id. Zero or several open the list,
        // and both get the abstract id.
        if (alertReport.alerts().size == 1) {
            intent = Intent(activity, WeatherAlertActivity::class.java)
            intent.putExtra("alertId", alertReport.alerts()[0].id())
        } else {
            intent = Intent(activity, WeatherAlertListActivity::class.java)
        }
        intent.putExtra("abstractId", abstractId)
        activityResultController.onResult.once { onWeatherAlertClosed(it) }
        activityResultController.start(this, intent)
    }

    /**
     * Kiosk mode takes precedence over immersive mode. Either exit runs on the GL thread, and back
     * counts as handled.
     */
    fun handleSpecialModeBack(): Boolean {
        if (AppMode.isKioskMode) {
            win.glThreadController.postCallback(object : GlCallback {
                override fun run() {
                    win.kioskController().exit()
                }
            })
            return true
        }
        if (AppMode.isImmersiveMode) {
            win.glThreadController.postCallback(object : GlCallback {
                override fun run() {
                    win.immersiveController().exit()
                }
            })
            return true
        }
        return false
    }

    fun openWeatherSettings() {
        log("openWeatherSettings(), before native-window open")
        beforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.onResult.once { onWeatherSettingsClosed(it) }
        activityResultController.start(this, intent)
    }

    fun requestPermissionsWithCallback(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.requestPermissions(2, permissions, callback)
    }

    /**
     * Must be called on the main thread, which is why GL-thread callers go through invokeLater.
     */
    fun updateCurrentLocation(value: CurrentLocation) {
        ThreadUtil.mainThread().assertThread()
        currentLocation = value
    }

    fun requireCurrentLocation(): CurrentLocation {
        ThreadUtil.mainThread().assertThread()
        return currentLocation ?: error("Required value was null.")
    }

    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(Translations.get("Please wait..."))
    }

    fun isImmersive(): Boolean {
        // Immersive here means edge-to-edge with the HUD hidden; applyInsets() and
        // updateSystemUi() both use it.
        return isEdgeToEdge() && !UiOptions.hud.isVisible
    }

    fun isEdgeToEdge(): Boolean {
        return WindowUtil.isEdgeToEdge(requireContext())
    }

    /**
     * Runs a settings result deferred by onSettingsResult() now that the fragment is post-resumed,
     * then resets the slot to -1.
     */
    override fun onPostResume() {
        if (debugLog) {
            Logger.log("MainFragment.onPostResume()")
        }
        postResumed = true
        val resultCode = pendingSettingsResultCode
        if (resultCode != -1) {
            handleSettingsResult(resultCode)
            pendingSettingsResultCode = -1
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (debugLog) {
            Logger.log("onWindowFocusChanged(), hasFocus=$hasFocus")
        }
        hasWindowFocus = hasFocus
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debugLog) {
            Logger.log("MainFragment.onActivityResult(), requestCode=$requestCode")
        }
        // Results before readiness are parked for afterAppReady(), which replays them with
        // isRealResult false.
        if (appReady) {
            handleActivityResult(requestCode, resultCode, data, true)
            return
        }
        if (appReadyActivityResult != null) {
            Logger.warn("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        appReadyActivityResult = ActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The orientation is read before super is called; everything is skipped if the window was
        // never created.
        val newOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (!this::win.isInitialized) {
            return
        }
        if (orientation != newOrientation) {
            orientation = newOrientation
            val viewTreeObserver = requireView().viewTreeObserver
            val width = requireView().width
            // Waits for a layout pass whose width differs from the width before rotation. Passes
            // with an unchanged width keep the listener, and the first changed one removes it,
            // updates system UI and notifies layout listeners.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().width != width) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateSystemUi()
                        layoutChangeListener.dispatch()
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the camera uri so that a request-26 result after recreation can find the
            // photo.
            lastTakePictureUri = savedInstanceState.getString("param_last_take_picture_uri")
        }
        savedState = savedInstanceState
        firstCreate = savedInstanceState == null
        val activity = requireActivity()
        if (activity is MainActivity) {
            setPaused(activity.isActivityPaused())
        }
        // After a restore an existing search fragment is hidden until onStartAfterAppReady()
        // reattaches and shows it.
        if (!firstCreate) {
            val fragment = findLocationSearchFragment()
            searchFragmentHidden = fragment != null
            if (fragment != null) {
                childFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
        // Registers this fragment with MainFragmentHolder on every create; onCreate() reuses the
        // review controller if one exists.
        MainFragmentHolder.attach(this)
        if (inAppReviewController == null) {
            inAppReviewController = Host.createInAppReviewController()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (debugLog) {
            Logger.log("MainFragment.onCreate(), action=" + requireActivity().intent.action)
        }
        val intent = requireActivity().intent
        testingWidgets = intent.getBooleanExtra("testing_widgets", false)
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        testingSale = intent.getBooleanExtra("testing_sale", false)
        testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        testingAlarm = intent.getBooleanExtra("testing_alarm", false)
        testingRadar = intent.getBooleanExtra("testing_radar", false)
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false)
        testingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)
        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.mobile_root_fragment, container, false)
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutListener.dispatch() }
        // DeviceProfile is marked not ready at the start of view creation.
        DeviceProfile.setReady(false)
        requireActivity().window.setBackgroundDrawable(null)
        // Each launch problem shows a dialog and returns the bare view before win and the
        // controllers exist; the other callbacks check win initialization for this case.
        val initError = Host.instance.initError()
        if (initError != null) {
            showLaunchError(initError)
            return view
        }
        if (Platform.nativeLoadFailed) {
            ResourceErrorDialog.create(requireActivity(), "rslib").show()
            CrashReporter.logException(RuntimeException("Rslib load error reported"))
            return view
        }
        val missingResource = Platform.missingResource
        if (missingResource != null) {
            ResourceErrorDialog.create(requireActivity(), missingResource).show()
            CrashReporter.logException(RuntimeException("Resource NOT found dialog shown"))
            return view
        }
        val count = createCount + 1
        createCount = count
        if (count > 1) {
            Logger.warn("MainFragment.onCreate() called more than 1 time, count=$count")
        }
        progressView = view.findViewById<ProgressView>(R.id.progress_view)!!
        helpController = HelpController(this)
        if (YoBuild.store != Store.HUAWEI) {
            notificationHelper = NotificationIntentHandler(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = FiveStarDialogController(this)
        if (YoBuild.store != Store.HUAWEI) {
            adHelper = AdHelper(this)
        }
        if (YoBuild.isAlarmClockEnabled()) {
            alarmController = AlarmController(this)
        }
        statisticsController = StatisticsController(this)
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionUiController(this)
        // The result controller is built and its request-code listeners registered before any
        // screen can start for a result. Codes 20 and 25 are registered elsewhere or handled in
        // handleActivityResult().
        activityResultController = ActivityResultController()
        activityResultController.addListener(19, settingsResultListener)
        activityResultController.addListener(21, locationPropertiesListener)
        activityResultController.addListener(22, valdeRoResultListener)
        activityResultController.addListener(23, afterNativeWindowListener)
        activityResultController.addListener(23, afterNativeWindowListener)
        activityResultController.addListener(24, photoPickedListener)
        activityResultController.addListener(26, appUpdateListener)
        if (YoBuild.store == Store.HUAWEI || !AppMode.isDebug || YoBuild.isInAppUpdateForced()) {
            dialogController = AppUpdateController(this)
        }
        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        landscapeCardController.attach(landscapeOrganizerController)
        // The organizer restores its own state only when the fragment is recreated.
        if (savedInstanceState != null) {
            landscapeOrganizerController.restore()
        }
        val layout: RelativeLayout = view.findViewById<RelativeLayout>(R.id.main_content)!!
        mainContentLayout = layout
        // The launch intent is handled only on a fresh create; after recreation it was handled
        // already.
        if (firstCreate) {
            handleIntent(intent)
        }
        val launchArgs = IntentLaunchArgs()
        // Launch args that fail to parse show a toast, and the window receives them as parsed so
        // far.
        try {
            launchArgs.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        win = MainWindow(this, view)
        win.attachTo(layout)
        win.launchArgs = launchArgs
        // Both callbacks are added before create() and the load task start, so the window cannot
        // become ready before they are listening.
        win.onFirstFrame.add(showSplashCallback)
        win.onReady.add(afterAppReadyCallback)
        win.handleIntent(intent)
        win.create()
        val loadTask = win.loadTask() ?: error("Required value was null.")
        loadTask.start()
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.addListener(uiStateListener)
        }
        orientation = requireContext().resources.configuration.orientation
        activity.volumeControlStream = 3
        hideSystemUiTimer = Timer(5000L, 1)
        hideSystemUiTimer.onTick.addListener(hideSystemUiListener)
        backStackController = BackStackController(win)
        // A location id from the launch args seeds the back stack.
        launchArgs.locationId?.let { backStackController.push(it) }
        // Only edge-to-edge layouts install the inset listener; navigation bar contrast
        // enforcement is turned off on API 29 and later.
        if (WindowUtil.isEdgeToEdge(requireContext())) {
            if (Build.VERSION.SDK_INT >= 29) {
                requireActivity().window.isNavigationBarContrastEnforced = false
            }
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets -> onApplyWindowInsets(insets) }
        }
        val endTime = ThreadUtil.currentTimeMillis()
        if (debugLog) {
            Logger.log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
        return view
    }

    override fun onDestroy() {
        // Leaves lock-screen mode if the activity is in it, then marks the fragment disposed
        // before super.
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isLockScreenMode()) {
                activity.exitLockScreenMode()
            }
        }
        YoModel.ad.consentController
        setDisposed(true)
        if (debugLog) {
            Logger.log("MainFragment.onDestroy()")
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Marking disposed first makes posted callbacks that check isDisposed() do nothing.
        setDisposed(true)
        if (debugLog) {
            Logger.log("MainFragment.onDestroyView()")
        }
        // After a launch error onCreateView() returned before win and the controllers were made.
        if (!this::win.isInitialized) {
            super.onDestroyView()
            return
        }
        win.onFirstFrame.remove(showSplashCallback)
        win.onReady.remove(afterAppReadyCallback)
        LaunchStats.setLastDestroyTime(TimeUtil.now())
        helpController.dispose()
        notificationHelper?.dispose()
        notificationHelper = null
        win.guideController().dispose()
        reportController?.dispose()
        reportController = null
        hideSystemUiTimer.onTick.removeListener(hideSystemUiListener)
        overflowMenuController.dispose()
        shareController.dispose()
        fiveStarDialogController.dispose()
        adHelper?.dispose()
        adHelper = null
        alarmController?.dispose()
        permissionUiController.dispose()
        activityResultController.dispose()
        statisticsController.dispose()
        // fpsViewController and the options listener exist only after afterAppReady(), so both are
        // guarded on appReady.
        if (appReady) {
            fpsViewController.dispose()
        }
        exitAdController.dispose()
        mainFragmentHelper?.dispose()
        mainFragmentHelper = null
        dialogController?.dispose()
        dialogController = null
        if (appReady) {
            YoModel.options.optionsChanged.remove(settingsChangedListener)
        }
        if (AppMode.isDebug) {
            val fileTasks = FileTasks.runningTasks()
            fileTasks.onStartSignal.remove(fileTaskListener)
            fileTasks.onFinishSignal.removeListener(fileTaskFinishListener)
        }
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.removeListener(uiStateListener)
        }
        // GL view listeners are removed and the view detached only when the GL thread is ready.
        if (win.isGlReady()) {
            val stage = win.stage()
            val glView = stage.glView()
            val group = requireView().findViewById<RelativeLayout>(R.id.main_content)!!
            glView.onTouch.removeListener(touchListener)
            glView.setOnKeyListener(null)
            group.removeView(glView)
            if (listenersAttached) {
                // The GL thread is flushed so that queued scene work finishes before the final
                // location is read and the listeners are removed.
                win.glThread().flush(true)
                val selectedLocation = win.model().selectedLocation()
                val location = selectedLocation.getMainInfo() ?: error("Required value was null.")
                updateCurrentLocation(location)
                selectedLocation.onChange.removeListener(locationChangeListener)
                win.getHud().topBar.onTap.remove(landscapeEventListener)
            }
        }
        // The window is disposed before the remaining tasks and controllers are cancelled.
        win.dispose()
        val task = editLandscapeController
        if (task != null) {
            if (task.isRunning()) {
                task.cancel()
            }
            editLandscapeController = null
        }
        cancelValidateOngoingNotificationTask()
        backStackController.dispose()
        landscapeOrganizerController.dispose()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if (debugLog) {
            Logger.log("MainFragment.onPause()")
        }
        // The paused flag is set even before win exists, so that afterAppReady() can later see it.
        setPaused(true)
        postResumed = false
        if (!this::win.isInitialized) {
            return
        }
        win.onPause()
        if (!appReady) {
            return
        }
        alarmController?.onPause()
        // Pauses the window only when no native window is counted, then flushes the HTTP cache.
        if (childWindowCount == 0) {
            onApplicationPause()
        }
        flushHttpCache()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results with request codes that the controller did not issue are ignored.
        if (!permissionUiController.isOwnRequest(requestCode)) {
            return
        }
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        if (debugLog) {
            Logger.log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$childWindowClosing")
        }
        super.onResume()
        setPaused(false)
        if (!this::win.isInitialized) {
            return
        }
        // The window resumes only when the count is zero at entry. A closing activity is
        // subtracted afterwards, so resuming the window for it is left to the window's own
        // child-view hooks.
        if (childWindowCount == 0) {
            win.resume()
        }
        if (childWindowClosing) {
            childWindowClosing = false
            childWindowCount -= 1
        }
        updateSystemUi()
        if (!this::win.isInitialized) {
            return
        }
        win.onResume()
        if (appReady) {
            onResumeAfterAppReady()
        }
        if (shareRefreshPending) {
            shareRefreshPending = false
            shareController.share()
        }
        dialogController?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the camera uri is saved, and only when one is pending.
        val pictureUri = lastTakePictureUri
        if (pictureUri != null) {
            outState.putString("param_last_take_picture_uri", pictureUri)
        }
    }

    override fun onStart() {
        // The alarm listener is added before super.onStart(), so an alarm starting now reaches
        // alarmEventListener.
        if (YoBuild.isAlarmClockEnabled()) {
            val alarmService = Host.instance.alarmService()
            alarmService.onAlarmStarted.addListener(alarmEventListener)
            alarmService.isForeground = true
        }
        val startTime = System.currentTimeMillis()
        super.onStart()
        started = true
        updateActivitySession()
        // Readiness-dependent start work runs here only if the app is already ready; otherwise
        // afterAppReady() runs it.
        if (appReady) {
            onStartAfterAppReady()
        }
        if (this::win.isInitialized) {
            win.start()
        }
        RuConfigDownloadWorker.downloadIfStale()
        // The radar preload waits for the host to be ready and is skipped if the fragment was
        // disposed meanwhile.
        Host.instance.runWhenReady(object : GlCallback {
            override fun run() {
                if (isDisposed()) return
                if (YoModel.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                    YoModel.radar.load()
                }
            }
        })
        val endTime = System.currentTimeMillis()
        if (debugLog) {
            Logger.log("MainFragment.onStart(), ms=" + (endTime - startTime))
        }
    }

    override fun onStop() {
        // The stop time is written first, for updateActivitySession() on the next start, and any
        // parked alarm is dropped.
        LaunchStats.setLastStopTime(TimeUtil.now())
        if (YoBuild.isAlarmClockEnabled()) {
            val alarmService = Host.instance.alarmService()
            alarmService.isForeground = false
            alarmService.onAlarmStarted.removeListener(alarmEventListener)
        }
        pendingAlarm = null
        if (debugLog) {
            Logger.log("MainFragment.onStop()")
        }
        started = false
        if (appReady) {
            onStopAfterAppReady()
        }
        if (this::win.isInitialized) {
            win.onStop()
        }
        alarmController?.onStop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the delayed check of the ongoing notification once the view exists.
        startValidateOngoingNotificationTask()
    }

    fun takePicture() {
        // Returns without launching if no file uri or camera intent can be created. The uri is
        // saved before launch so that request 26 can read it.
        val uri = PhotoFiles.createUri(requireContext()) ?: return
        val intent = CameraIntents.takePicture(requireActivity(), uri) ?: return
        lastTakePictureUri = uri.toString()
        activityResultController.startForResult(26, this, intent)
    }

    fun openCurrentWeatherSettings() {
        log("openCurrentWeatherSettings(), before native-window open")
        beforeNativeWindowOpen()
        val intent = Intent(activity, CurrentWeatherSettingsActivity::class.java)
        // The result is handled by a once listener rather than a request code.
        activityResultController.onResult.once { onCurrentWeatherSettingsClosed(it) }
        activityResultController.start(this, intent)
    }

    fun updateSystemUi() {
        val window = requireActivity().window
        // Legacy builds only OR one flag into the decor view and skip insets and the flags below.
        if (YoBuild.isLegacySystemUi()) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or 0x800
            return
        }
        applyInsets()
        Platform.get().mainThread().assertThread()
        // In immersive app mode the status bars are hidden through the insets controller, and they
        // reappear temporarily when swiped.
        if (AppMode.isImmersiveMode) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            return
        }
        // 5380: stable full-screen layout with hidden status bar and sticky immersive mode,
        // 5894: the same with hidden navigation bar
        var flags = if (isImmersive()) 5380 else 0
        // Full screen overrides the immersive value; the sticky build flag is ORed onto whichever
        // value is chosen.
        if (GeneralOptions.isFullScreen()) {
            flags = 5894
        }
        if (YoBuild.isImmersiveSticky()) {
            flags = flags or 0x800
        }
        mainContentLayout.systemUiVisibility = flags
    }

    override fun onBackPressed(): Boolean {
        if (debugLog) {
            Logger.log("MainFragment.onBackPressed()")
        }
        // Back is left to the activity until readiness. After that each handler gets a turn in
        // order, and the window's asynchronous back goes last.
        if (!appReady) {
            return false
        }
        val alarm = alarmController
        if (alarm != null && alarm.handleBackPressed()) {
            return true
        }
        val testFragment = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testFragment != null && testFragment.isVisible) {
            testController.toggle()
            return true
        }
        val editFragment = childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) as? HostedFragment
        if (editFragment != null && editFragment.handleBackPressed()) {
            return true
        }
        val searchFragment = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.handleBackPressed()) {
            return true
        }
        val fragmentManager = childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment != null && organizerFragment is LandscapeOrganizerHostFragment) {
            fragmentManager.popBackStack()
            return true
        }
        if (landscapeOrganizerController.handleBackPressed()) {
            return true
        }
        // Returns true at once. onBackHandled() exits later if the window reports that it did not
        // handle back.
        win.handleBackPressed { handled: Boolean -> onBackHandled(handled) }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        val startTime = System.currentTimeMillis()
        if (debugLog) {
            log("MainFragment.onNewIntent(), action=" + intent.action)
        }
        // The new intent replaces the activity's intent, so later reads of
        // requireActivity().intent see it.
        requireActivity().intent = intent
        val launchArgs = IntentLaunchArgs()
        try {
            launchArgs.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        // The args are stored even if parsing failed, and onResumeAfterAppReady() applies them.
        pendingLaunchInfo = launchArgs
        handleIntent(intent)
        if (this::win.isInitialized) {
            win.handleIntent(intent)
        }
        val endTime = System.currentTimeMillis()
        if (debugLog) {
            log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
    }

    fun openHelp() {
        // A self-removing close listener decrements the popup count exactly once per open; it is
        // added before the count rises.
        helpController.onClose().add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                helpController.onClose().removeListener(this)
                afterNativePopupClosed()
            }
        })
        log("openHelp(), before native-window open")
        beforeNativeWindowOpen()
        helpController.open()
    }

    /**
     * Static switches: debugLog gates the verbose lifecycle logging throughout this fragment.
     */
    companion object {
        @JvmField
        var debugLog = false

        @JvmField
        var hostConfigured = false
    }
}
