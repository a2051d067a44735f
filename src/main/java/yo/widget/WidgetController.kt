package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.core.GlCallback
import app.moment.MomentModel
import app.platform.PendingIntents
import app.tasks.Host
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.log
import widgetcore.WidgetSize
import yo.activity.MainActivity

/**
 * Drives one home-screen widget: started for its widget id, it builds the widget's RemoteViews and
 * pushes them through AppWidgetManager whenever what it shows changes.
 */
abstract class WidgetController(protected val c: Context, val info: WidgetInfo, protected val logTag: String) {
    val widgetId: Int
        get() = info.id
    var isDisposed = false
        private set

    /** The widget's location and its moment there. */
    val widgetModel = WidgetModel(info)

    /** The widget's moment. */
    val model: MomentModel
        get() = widgetModel.momentModel

    private var widgetInfos: WidgetInfos? = null

    /** The widgets' infos: each widget's location and the look they share. */
    val widgetManager: WidgetInfos
        get() = widgetInfos ?: Host.instance.model.widgetLocations

    /** In preview mode (the configuration screen) the views go to [onChange], not to the launcher. */
    private var previewMode = false
    private var actionsEnabled = true
    val onChange = ObservableValue<Event>()

    /** The controller builds its views for the sizes the launcher reports. */
    var isSizeAware = false

    /** While suspended (the app is busy or the screen off) the widget is drawn dimmed and not updated. */
    var isSuspended = false
        protected set

    var isActive = false
        private set

    /** The widget's location is selected and the controller started. */
    var isStarted = false
        private set

    private var storedSize: WidgetSize? = null
    /** One counter for all the widgets, so each widget's configuration intent has its own request code. */
    protected var pendingIntentCounter: Int
        get() = requestCodeCounter
        set(value) { requestCodeCounter = value }
    protected val requestCode: Int
        get() = widgetId
    /** The parent of the widget's coroutines, cancelled on dispose. */
    protected val scope: Job = SupervisorJob()

    protected val appWidgetOptions: Bundle
        get() = AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId)

    /** The widget's location is selected first; the controller starts once it is. */
    fun start() {
        log(logTag, "start: widgetId=$widgetId, locationId=${info.locationId}")
        widgetModel.locationController.selectLocation(info.locationId, GlCallback {
            if (!isDisposed) {
                isStarted = true
                doStart()
            }
        })
    }

    protected fun log(tag: String, format: String, vararg args: Any?) = rs.core.log(tag, if (args.isEmpty()) format else String.format(format, *args))

    open fun isReady(): Boolean = isStarted

    /** The launcher lets the user resize the widget. */
    fun isResizable(): Boolean = (AppWidgetManager.getInstance(c).getAppWidgetInfo(widgetId)?.resizeMode ?: 0) != 0

    /** The infos of the configuration screen's preview, in place of the stored ones. */
    fun setWidgetInfos(infos: WidgetInfos) {
        widgetInfos = infos
    }

    fun setPreviewMode(value: Boolean) {
        previewMode = value
    }

    /** Without actions the views have no click intents. */
    fun setActionsEnabled(value: Boolean) {
        actionsEnabled = value
    }

    /** The preview is not updated on its own: the screen updates it. */
    fun setAutoUpdateEnabled(value: Boolean) {
    }

    fun setSize(size: WidgetSize) = updateSize(size)

    /** The widget's info names another location: it is selected, and the views follow. */
    fun updateLocation() {
        widgetModel.locationController.selectLocation(info.locationId, GlCallback { invalidate() })
    }

    /** The views are out of date: they are built and pushed again. */
    fun invalidate() {
        if (!isDisposed) doUpdateRemoteViews()
    }

    open fun onOrientationChanged() {
        invalidate()
    }

    open fun onOptionsChanged(options: Bundle) {
        storedSize = null
    }

    open fun onReceive(intent: Intent?) {
    }

    open fun updateSize(size: WidgetSize?) {
        storedSize = size
    }

    open fun getStoredSize(): WidgetSize? = storedSize

    open fun setActive(state: Boolean) {
        isActive = state
    }

    open fun setupRemoteViews(views: RemoteViews) {
        bindViews(views)
    }

    /** A tap on the widget opens the app on the widget's location. */
    protected fun bindViews(views: RemoteViews) {
        if (!actionsEnabled) return
        views.setOnClickPendingIntent(yo.app.R.id.widget_root, createPendingIntent(c, widgetId, info.locationId, info.viewType))
    }

    fun createActivityIntent(activityClass: Class<*>): Intent =
        Intent(c, activityClass).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

    open fun doBackground() {
    }

    open fun doForeground() {
    }

    abstract fun createRemoteViews(): RemoteViews?

    protected abstract fun doStart()

    protected abstract fun doDispose()

    open fun doUpdateRemoteViews() {
        if (previewMode) return onChange.dispatch(Event(Event.defaultType()))
        val views = createRemoteViews() ?: return
        AppWidgetManager.getInstance(c).updateAppWidget(widgetId, views)
    }

    fun dispose() {
        isDisposed = true
        if (isStarted) doDispose()
        scope.cancel()
        widgetModel.dispose()
    }

    companion object {
        @JvmField
        var requestCodeCounter = 0

        private val controllers = HashMap<Int, WidgetController>()
        private var background = true

        /** The app went to the background or came back: each placed widget hears of the change. */
        fun setBackground(value: Boolean) {
            if (value == background) return
            background = value
            for (controller in controllers.values) if (value) controller.doBackground() else controller.doForeground()
        }

        fun get(widgetId: Int): WidgetController? = controllers[widgetId]

        /**
         * The app opened on the widget's location.
         */
        fun createPendingIntent(context: Context, widgetId: Int, locationId: String?, viewType: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("appWidgetId", widgetId)
            intent.putExtra("locationId", locationId)
            intent.putExtra("viewType", viewType)
            return PendingIntents.activityIntent(context, ++requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * The widgets [ids] of one kind: each gets its info (the home location for a new one), which
         * has its weather downloaded, and its controller, started once, then pushes its views.
         */
        fun update(context: Context, ids: IntArray, viewType: Int, factory: (Context, WidgetInfo) -> WidgetController) {
            val infos = Host.instance.model.widgetLocations
            for (id in ids) {
                var info = infos.getWidgetInfo(id)
                if (info == null) {
                    info = WidgetInfo(id, "#home", viewType)
                    infos.addWidgetInfo(info)
                }
                var controller = controllers[id]
                if (controller == null) {
                    controller = factory(context.applicationContext, info)
                    controllers[id] = controller
                    controller.start()
                }
                if (controller.isStarted) controller.doUpdateRemoteViews()
            }
        }

        fun delete(ids: IntArray) {
            for (id in ids) {
                controllers.remove(id)?.dispose()
                Host.instance.model.widgetLocations.removeWidgetInfo(id)
            }
        }
    }
}
