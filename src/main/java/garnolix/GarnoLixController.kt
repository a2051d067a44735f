/*
 * Drives one forecast home-screen widget: it builds RemoteViews through one ForecastViewController
 * per requested size and pushes them to AppWidgetManager. doStart subscribes to location, moment,
 * selection and remote-config events, and doDispose removes the same listener instances. Location,
 * moment, orientation and option changes end in invalidate(), and each view controller's
 * onInvalidate goes through doUpdateRemoteViews. Each rebuild first disposes every existing view
 * controller, so the viewControllers list only ever holds the controllers behind the last pushed
 * views. Background and foreground hooks retune the weather refresh intervals of the widget's
 * location.
 */
package garnolix

import ak.WidgetDecorator
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.SizeF
import android.widget.RemoteViews
import platform.DensityUtils
import app.platform.PendingIntents
import app.core.DebugFlags
import util.Assertions
import app.location.LocationController
import app.location.LocationDelta
import app.location.LocationInfo
import app.moment.MomentModelDelta
import app.forecast.WeatherUpdater
import app.weather.WeatherManager
import widgetcore.WidgetSize
import app.main.AuthorWindow
import clock.SizedRemoteViews
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ResultCallback
import app.time.Settings
import app.time.Settings as TimeUtils
import app.tasks.Host
import app.tasks.Host.OrientationListener
import app.tasks.WidgetMomentChangeEvent
import vj.ForecastViewController
import widgetview.ViewConfiguration as ViewStyle
import app.logging.Logger
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.forecast.GarnoLixConfigurationActivity
import yo.widget.forecast.GarnoLixProvider

class GarnoLixController(context: Context, info: WidgetInfo) :
    WidgetController(context, info, "GarnoLixController"), ForecastViewHost, Parcelable {

    /**
     * Declared before the init block because Kotlin runs property initializers and init blocks in
     * source order, so this listener must already exist when init registers it.
     */
    private val orientationListener: OrientationListener = object : OrientationListener {
        override fun onOrientationChange(isPortrait: Boolean) {
            log(logTag, "onOrientationChanged: isPortrait=%b", isPortrait)
            this@GarnoLixController.onOrientationChanged()
        }
    }
    /**
     * Re-reads the aggressive-download flag each time the remote configuration reports a change.
     */
    private val remoteConfigListener: ResultCallback = ResultCallback { updateAggressiveDownload() }
    /**
     * Passed to every view controller so that tapping a forecast item builds a broadcast or
     * activity PendingIntent through createUpdateIntent.
     */
    private val updateIntentFactory: OrganizerArgs =
        OrganizerArgs { itemId, isActivity, locationInfo, date ->
            createUpdateIntent(
                itemId,
                isActivity,
                locationInfo,
                date
            )
        }
    /**
     * Passed to every view controller alongside the update factory; it routes through
     * createConfigIntent, which fills location extras instead of update extras.
     */
    private val configIntentFactory: ConfigIntentFactory =
        ConfigIntentFactory { itemId, isActivity, locationInfo, date ->
            createConfigIntent(
                itemId,
                isActivity,
                locationInfo,
                date
            )
        }
    /**
     * Holds the controllers behind the views that were last pushed; releaseViews disposes and
     * empties it before every rebuild.
     */
    private val viewControllers = ArrayList<ForecastViewController>()

    init {
        Host.instance.addOrientationListener(orientationListener)
        isSizeAware = true
    }

    /**
     * Size built from the widget's option bundle, replaced on every onOptionsChanged.
     */
    private var settings: WidgetSize? = null
    private val locationChangeListener: (DataEvent) -> Unit = { event: DataEvent ->
        onLocationDelta(
            event
        )
    }
    private val momentChangeListener: (Event) -> Unit = { event: Event ->
        onMomentDelta(event)
    }
    /**
     * Selection events are cast to WidgetMomentChangeEvent, so this listener assumes the selection
     * controller only emits that type.
     */
    private val eventListener: EventListener<Any?> =
        rs.core.event.EventListener { e: Any? -> handleMomentChange(e as WidgetMomentChangeEvent) }
    /**
     * Forwards a selection change to all view controllers, but only when its moment key equals
     * this widget's pending location id, compared ignoring case.
     */
    private fun handleMomentChange(event: WidgetMomentChangeEvent) {
        val isActive = event.momentKey.equals(
            widgetModel.locationController.pendingLocationId, ignoreCase = true
        )
        if (!isActive) {
            return
        }

        for (viewController in viewControllers) {
            viewController.onMomentChange(event)
        }
    }

    private fun createConfigIntent(
        id: Int,
        isActivity: Boolean,
        locationInfo: LocationInfo,
        date: Long
    ): PendingIntent {
        val intent: Intent = createIntent(isActivity, -1)
        putLocationExtras(intent, locationInfo, date)
        return createPendingIntent(intent, isActivity, requestCode)
    }

    /**
     * A date of 0 means the current moment, so the "live" flag is added; the formatted date extra
     * is written in every case.
     */
    private fun putUpdateExtras(out: Intent, date: Long) {
        out.putExtra("appWidgetId", widgetModel.info.id)
        val controller: LocationController = widgetModel.locationController
        out.putExtra("locationId", controller.pendingLocationId)
        out.putExtra("date", TimeUtils.formatDate(date))
        if (date == 0L) {
            out.putExtra("live", true)
        }
    }

    /**
     * Prefers the size the base class has stored; otherwise it builds one from the widget options
     * and corrects it through checkWidgetSize. The corrected copy is returned, while the field
     * keeps the uncorrected one.
     */
    private val widgetSize: WidgetSize
        // TODO: store settings in prefs and clean it on config change
        get() {
            var result = getStoredSize()
            if (result == null) {
                val b = appWidgetOptions
                val newSettings = WidgetSize(b)
                result = checkWidgetSize(newSettings)
                settings = newSettings
            }
            return result
        }

    /**
     * Works around devices that report a widget width which doesn't fit the screen in portrait orientation.
     */
    private fun checkWidgetSize(s: WidgetSize): WidgetSize {
        val metrics: DisplayMetrics = c.getResources().getDisplayMetrics()
        val rotatedWidth: Int = DensityUtils.dpToPxInt(c, s.minWidth)
        val deviceShortestSide = Math.min(metrics.widthPixels, metrics.heightPixels)
        val currentOrientation: Int = c.getResources().getConfiguration().orientation
        val isPortraitLayout = currentOrientation == Configuration.ORIENTATION_PORTRAIT
        val isSuspiciousDevice = rotatedWidth > deviceShortestSide || rotatedWidth <= 0
        val result = s.copy()
        if (isSuspiciousDevice && isPortraitLayout) {
            log(
                logTag, "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice,
                isPortraitLayout
            )
            log(logTag, "checkProblemWidgetSize: %s", s)
            val forecastCellWidth = c.getResources()
                .getDimensionPixelSize(R.dimen.forecast_cell_width)
            val customMinWidth =
                ((metrics.widthPixels - forecastCellWidth) / metrics.density).toInt()
            result.minWidth = customMinWidth
            if (result.maxWidth == 0) {
                result.maxWidth = customMinWidth
            }
            if (result.minHeight == 0) {
                result.minHeight = 124
                // Fallback to 124
            }
            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight // Fallback to min height
            }
            log(
                logTag, "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d",
                metrics.widthPixels, metrics.heightPixels, metrics.density, customMinWidth
            )
        }
        if (isPortraitLayout) {
            result.minHeight = s.maxHeight
        }
        return result
    }

    /**
     * Wires a new view controller to this widget. Its invalidation leads to doUpdateRemoteViews,
     * which rebuilds every controller. The selected day comes from the shared selection controller
     * once the widget is ready, and is 0 before that. The stored moment state is applied only if
     * the widget manager has an entry for this widget id.
     */
    private fun createViewController(width: Int, height: Int): ForecastViewController {
        val moments = widgetManager
        val model = widgetModel.momentModel
        val controller = ForecastViewController(model)
        controller.onInvalidate.add { this.refreshFromLambda() }
        val info = widgetModel.info
        controller.setStyle(ViewStyle.resolve(moments, info))
        controller.setSize(width, height)
        controller.setUpdateIntentFactory(updateIntentFactory)
        controller.setConfigIntentFactory(configIntentFactory)
        controller.setHost(this)
        val moment = moments.findInfo(widgetId)
        val selectedDay =
            if (isReady()) Host.instance.widgetSelectionController.getValue(info.id) else 0
        log(logTag, "createView: id=%d, selectedDay=%d", info.id, selectedDay)
        controller.setSelectedDay(selectedDay)
        controller.setStyle(ViewStyle.resolve(moments, info))
        controller.setSuspended(isSuspended)
        if (moment != null) {
            controller.setState(moment.state)
        }
        return controller
    }

    private fun refreshFromLambda() {
        doUpdateRemoteViews()
    }

    private fun createUpdateIntent(
        id: Int,
        isActivity: Boolean,
        locationInfo: LocationInfo?,
        date: Long
    ): PendingIntent {
        val intent: Intent = createIntent(isActivity, id)
        putUpdateExtras(intent, date)
        return createPendingIntent(intent, isActivity, requestCode)
    }

    /**
     * Each controller is disposed before the list is cleared, so none keeps listening after its
     * views are replaced.
     */
    private fun releaseViews() {
        for (viewController in viewControllers) {
            viewController.dispose()
        }
        viewControllers.clear()
    }

    /**
     * Activity intents open the main window. Broadcast intents go back to GarnoLixProvider as an
     * app-widget update carrying the tapped item id.
     */
    private fun createIntent(isActivity: Boolean, itemId: Int): Intent {
        val out: Intent
        if (isActivity) {
            out = AuthorWindow.createIntent(c)
            out.setAction("open")
        } else {
            out = Intent(c, GarnoLixProvider::class.java)
            out.setAction("android.appwidget.action.APPWIDGET_UPDATE")
            out.putExtra("extra_item_id", itemId)
        }
        return out
    }

    private fun createPendingIntent(intent: Intent?, isActivity: Boolean, controllerId: Int): PendingIntent {
        return when {
            // The counter gives each intent its own request code, so with FLAG_UPDATE_CURRENT
            // one intent does not replace the extras of another.
            isActivity -> PendingIntents.getActivity(c, ++pendingIntentCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            else -> PendingIntents.getBroadcast(c, ++pendingIntentCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Only a switch of location, when neither the repeat debug flag is set nor assertions are off,
     * starts a background load of the cached forecast record for the new pending location.
     */
    private fun onLocationDelta(itemLocationChange: DataEvent) {
        val flags = itemLocationChange.data as LocationDelta
        if (flags.switched && !DebugFlags.isRepeat && Assertions.isEnabled) {
            val location = widgetModel.locationController
            val request = WeatherManager.instance.createRequest(location.pendingLocationId, "forecast")
            val task = weather.cache.WeatherCacheRecordLoadTask(request)
            task.setBackground(true)
            task.start()
        }
    }

    /**
     * Ignored while suspended. Otherwise it rebuilds only when the delta touches everything, the
     * weather, the day or the location.
     */
    private fun onMomentDelta(event: Event) {
        if (this.isSuspended) {
            return
        }
        val delta = (event as DataEvent).data as MomentModelDelta
        val isMyDelta =
            delta.all || delta.weather || delta.day || delta.location != null
        if (!isMyDelta) return

        invalidate()
    }

    /**
     * Marks the weather notifier busy when remote config allows aggressive background download,
     * and clears that mark when it does not.
     */
    private fun updateAggressiveDownload() {
        val isAggressiveDownload = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        val notifier = widgetModel.locationController.locationNotifier
        notifier.weather.setBusy(isAggressiveDownload)
    }

    override fun onOrientationChanged() {
        if (isSuspended) {
            return
        }
        invalidate()
    }

    fun reset() {
    }

    /** The look changed: the views are built again. */
    fun refresh() = invalidate()

    override fun isReady(): Boolean {
        return super.isReady()
    }

    /**
     * Put our extras into the result intent.
     */
    protected fun putLocationExtras(out: Intent, locationInfo: LocationInfo, date: Long) {
        locationInfo.id
        val controller: LocationController = widgetModel.locationController
        val locationId = controller.pendingLocationId
        out.putExtra("locationId", locationId)
        if (date == 0L) {
            out.putExtra("live", true)
        } else {
            val timeToOpen = TimeUtils.formatTime(date)
            out.putExtra("time", timeToOpen)
        }
        out.putExtra("appWidgetId", widgetModel.info.id)
    }

    /**
     * The new options replace the cached size before invalidation, so the next rebuild measures
     * against them.
     */
    override fun onOptionsChanged(options: Bundle) {
        super.onOptionsChanged(options)
        settings = WidgetSize(options)
        invalidate()
    }

    /**
     * Only the first view controller receives the intent, even when several sizes are built.
     */
    override fun onReceive(intent: Intent?) {
        log(logTag, "onReceive: widgetId=%d, intent=%s", widgetModel.info.id, intent)
        if (!isReady()) {
            return
        }

        if (!viewControllers.isEmpty()) {
            viewControllers[0].onReceive(intent)
        }
    }

    override fun updateSize(size: WidgetSize?) {
        super.updateSize(size)
    }

    override fun setActive(state: Boolean) {
        super.setActive(state)
        for (viewController in viewControllers) {
            viewController.setActive(state)
        }
    }

    /**
     * Decoration is applied before the readiness check, so an unready widget still gets it. The
     * configuration button is bound only once the widget is ready, and it takes a fresh request
     * code from the shared counter.
     */
    override fun setupRemoteViews(views: RemoteViews) {
        WidgetDecorator.decorate(views, widgetManager, isSuspended)
        if (!isReady()) {
            return
        }

        bindViews(views)

        ++pendingIntentCounter
        val stopButtonIntent = createActivityIntent(GarnoLixConfigurationActivity::class.java)
        val pi: PendingIntent =
            PendingIntents.getActivity(c, pendingIntentCounter, stopButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.btn_configuration, pi)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null once disposed, which makes doUpdateRemoteViews skip the update.
     */
    override fun createRemoteViews(): RemoteViews? {
        if (this.isDisposed) {
            return null
        }
        val ms = System.currentTimeMillis()
        releaseViews()

        // TODO: handle this by calling super.
        val orientation: Int = c.getResources().getConfiguration().orientation
        val portrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val settings = widgetSize

        val sizes: List<SizeF>? = settings.sizes
        // From Android 12 (API 31) on, one controller and one RemoteViews are built per reported
        // size in dp, converted to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizes != null && !sizes.isEmpty()) {
            val rvMap = HashMap<SizeF, RemoteViews>()
            for (size in sizes) {
                val viewController = createViewController(
                    Math.round(
                        DensityUtils.dpToPx(
                            c,
                            size.width
                        )
                    ),
                    Math.round(DensityUtils.dpToPx(c, size.height))
                )
                viewControllers.add(viewController)
                val rv = viewController.createRemoteViews()
                rvMap[size] = rv
            }
            val rv: RemoteViews
            // With exactly two sizes, the wider one becomes the landscape layout. For example,
            // 300×120 and 200×180 give 300×120 as landscape and 200×180 as portrait, and the
            // platform's two-layout constructor then picks between them by orientation. Any other
            // case maps each size to its own views.
            if (sizes.size == 2 && isResizable() && Settings.isOrientationLayoutsEnabled) {
                var landscape = sizes[0]
                var portrait = sizes[1]
                if (landscape.width <= portrait.width) {
                    val o = landscape
                    landscape = portrait
                    portrait = o
                }
                rv = RemoteViews(rvMap[landscape], rvMap[portrait])
            } else {
                rv = SizedRemoteViews.create(rvMap)
            }
            Logger.debug(logTag, "createView: finished in %d ms", System.currentTimeMillis() - ms)
            return rv
        }

        // Before API 31, or when no sizes are reported, a single controller is built. Portrait
        // pairs minWidth with maxHeight, and landscape pairs maxWidth with minHeight.
        val viewController = checkNotNull(
            createViewController(
                DensityUtils.dpToPxInt(
                    c,
                    if (portrait) settings.minWidth else settings.maxWidth
                ),
                DensityUtils.dpToPxInt(c, if (portrait) settings.maxHeight else settings.minHeight)
            )
        )
        viewControllers.add(viewController)
        val rv = viewController.createRemoteViews()
        Logger.debug(
            logTag,
            "createView: finished in %d ms",
            System.currentTimeMillis() - ms
        )
        return rv
    }

    /**
     * Undoes the subscriptions made in doStart, using the same listener instances, then cancels
     * the coroutine scope and disposes the views.
     */
    override fun doDispose() {
        val controller = widgetModel.locationController
        val dispatcher = controller.dispatcher
        if (dispatcher.has(locationChangeListener)) {
            dispatcher.remove(locationChangeListener)
        }
        val momentsRecord = widgetModel.momentModel
        momentsRecord.onChange.remove(momentChangeListener)
        val host = Host.instance
        val selectionController = host.widgetSelectionController
        selectionController.events.remove(eventListener)
        host.removeOrientationListener(orientationListener)
        scope.cancel()
        val remoteConfig = YoModel.remoteConfig
        remoteConfig.onChange.remove(remoteConfigListener)
        releaseViews()
    }

    /**
     * Requires a pending location id and throws otherwise. Unless the repeat debug flag is set, it
     * configures the weather queue to use the cache with back-off intervals and applies the
     * aggressive-download flag before listeners are added.
     */
    override fun doStart() {
        val controller = widgetModel.locationController
        if (controller.pendingLocationId == null) {
            throw IllegalStateException("location.getId() is null")
        }
        val notifier = controller.locationNotifier
        val dispatcher = controller.dispatcher
        dispatcher.add(locationChangeListener)
        val isRepeat = DebugFlags.isRepeat

        if (!isRepeat) {
            if (Assertions.isEnabled) {
                Host.instance.model.locationManager
                val request = WeatherManager.instance.createRequest(
                    controller.pendingLocationId,
                    "forecast"
                )
                val task = weather.cache.WeatherCacheRecordLoadTask(request)
                task.setBackground(true)
                task.start()
            }
            val updateInfo = notifier.weather
            val updater = updateInfo.requestQueue
            updater.useCache = true
            updater.setIntervals(WeatherUpdater.BACKOFF_INTERVALS)
            val isAggressive =
                YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
            updateInfo.setBusy(isAggressive)
        }
        val remoteConfig = YoModel.remoteConfig
        remoteConfig.onChange.add(remoteConfigListener)
        invalidate() // TODO: get rid of?
        val record = widgetModel.momentModel
        record.onChange.add(momentChangeListener)
        val host = Host.instance
        val selectionController = host.widgetSelectionController
        selectionController.events.add(eventListener)
    }

    override fun doUpdateRemoteViews() {
        log(logTag, "doUpdateRemoteViews")
        val views = createRemoteViews()
        if (views == null) {
            return
        }
        val manager = AppWidgetManager.getInstance(c)
        manager.updateAppWidget(
            widgetId,
            views
        )
    }

    /**
     * For providers that remote config limits in background, the refresh interval is set to a
     * single step. The delay parameter is read in milliseconds and converted to seconds, so 600000
     * becomes 600.
     */
    override fun doBackground() {
        val controller = widgetModel.locationController
        val notifier = controller.locationNotifier
        val updateInfo = notifier.weather
        val model = YoModel
        val isSlow = model.remoteConfig.isProviderLimitedInBackground(updateInfo.provider)
        if (isSlow) {
            val updateTime =
                model.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
            updateInfo.setIntervals(intArrayOf((updateTime / 1000).toInt()))
        }
    }

    /**
     * Restores the back-off intervals that doBackground may have replaced, and restarts updates
     * for limited providers.
     */
    override fun doForeground() {
        val controller = widgetModel.locationController
        val notifier = controller.locationNotifier
        val updateInfo = notifier.weather

        updateInfo.setIntervals(WeatherUpdater.BACKOFF_INTERVALS)
        val isSlow =
            YoModel.remoteConfig.isProviderLimitedInBackground(updateInfo.provider)
        if (isSlow) {
            updateInfo.setRunning(true)
        }
    }

    override fun getStoredSize(): WidgetSize? {
        return super.getStoredSize()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    constructor(parcel: Parcel) : this(
        TODO("context"),
        TODO("info")
    )

    /**
     * Rebuilds controllers through the parcel constructor and creates typed arrays for the
     * platform.
     */
    class Creator : Parcelable.Creator<GarnoLixController?> {
        override fun createFromParcel(parcel: Parcel): GarnoLixController {
            return GarnoLixController(parcel)
        }

        override fun newArray(size: Int): Array<GarnoLixController?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
