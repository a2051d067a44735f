/*
 * Shows a round alert button for the view's current location. Its visibility, icon and two badge
 * circles follow the alert report of the location notifier. Model-side reads run through
 * AppContext.modelThreadController() and pass a captured value back through threadController.
 * There applySeverity() stores it in the severity field and calls updateVisibility(). Options,
 * alert-info and alert-report listeners are added and removed on the model-thread side, while the
 * alertEvents change listener is attached directly. Pressing runs the replaceable action, which by
 * default sends the current alert for the location.
 */
package app.landscape.hud

import assets.UiAssets
import app.core.AppContext
import app.core.LocationIdResolver
import app.location.LocationController
import rs.lib.mp.ui.AlphaSkin
import rs.lib.mp.ui.UiButton
import app.locale.ErrorMessages
import locationweather.AlertEvents
import app.forecast.LocationNotifier
import app.weather.AlertSeverity
import app.weather.WeatherManager
import analytics.Analytics
import app.logging.AppLogger
import app.alerts.AlertResponse
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.YoModel
import host.LandscapeHost

class WarningButton(private val view: LandscapeHost) : UiButton() {
    /**
     * Callers may replace this. By default a press sends the alert through
     * view.actions.sendAlert().
     */
    var action: () -> Unit = { dispatchAlertAction() }
    private var hideWhenUnknown = false
    private var pulseBackground = false
    private var allowed = true
    private val backgroundCircle: Shape = Shape()
    private val alertCircle: Shape = Shape()
    /**
     * "unknown" is both the starting value and the value used when the notifier has no alert info.
     * hideWhenUnknown and the styling in updateVisibility() test for it.
     */
    private var severity: String = "unknown"

    private val weatherChangeListener = { event: Event -> onCurrentWeatherChanged(event) }
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            threadController.post {
                completeIfDisposed()
            }
        }
    }

    private val alertListener: (AlertResponse) -> Unit = { info -> onAlertReportChanged(info) }
    private val severityRefreshAction: () -> Unit = { scheduleSeverityRefresh() }

    init {
        backgroundCircle.setColor(0xffffff)
        backgroundCircle.alpha = 0.5f
        alertCircle.setColor(0xffffff)
        alertCircle.alpha = 0.8f

        val scale = view.stage.uiManager.dpiScale
        name = "warningButton"
        isInteractive = true
        isSelectable = true
        isClickable = true
        icon = UiAssets.instance.uiAtlas.getTexture("info_outline")
        skinTemplate = view.screen.skinTemplate
        // Radii scale with dpiScale. At a scale of 2 the alert circle gets radius 10 and the
        // background circle radius 8.
        alertCircle.radius = 5 * scale
        addChild(alertCircle)
        backgroundCircle.radius = 4 * scale
        addChild(backgroundCircle)
    }

    private fun completeIfDisposed() {
        if (this.isDisposed) return
    }

    private fun dispatchAlertAction() {
        val model = view.modelHolder.location
        // The location id is read before posting, so the posted step sends it for the location
        // current at press time.
        val locationId = model.requireSentInfo().id
        AppContext.modelThreadController().post {
            sendAlertAction(locationId)
        }
    }

    private fun sendAlertAction(locationId: String) {
        // Throws IllegalStateException if the alert info has gone by the time the posted step
        // runs.
        val info = getAlertInfo() ?: error("Required value was null.")
        log("action")
        Analytics.logEvent("alert_button_action")
        view.actions.sendAlert(locationId, info)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        log("AlertButton.doStageAdded()")
        // The notifier is captured here and passed in, so the posted step subscribes to that
        // instance.
        val weather = model.locationNotifier
        AppContext.modelThreadController().post {
            registerListeners(weather)
        }
        this.alertEvents.changeEvent.addListener(this.weatherChangeListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        log("AlertButton.doStageRemoved()")
        val weather = model.locationNotifier
        AppContext.modelThreadController().post {
            unregisterListeners(weather)
        }
        this.alertEvents.changeEvent.removeListener(this.weatherChangeListener)
    }

    private fun registerListeners(weather: LocationNotifier) {
        if (isDisposed) return
        YoModel.options.optionsChanged.add(this.optionsListener)
        log("onAlertInfoChange added")
        WeatherManager.alertInfos.alertInfosEvents.add(this.severityRefreshAction)
        weather.alertReportEvents.addListener(this.alertListener)
        // Pulls the current severity once after subscribing, so the badge does not wait for the
        // first event.
        updateSeverity()
    }

    private fun unregisterListeners(weather: LocationNotifier) {
        YoModel.options.optionsChanged.remove(this.optionsListener)
        WeatherManager.alertInfos.alertInfosEvents.remove(this.severityRefreshAction)
        weather.alertReportEvents.removeListener(this.alertListener)
    }

    private val alertEvents: AlertEvents
        get() = this.model.locationNotifier.alertEvents

    val model: LocationController
        get() = this.view.modelHolder.location

    fun getAlertInfo(): AlertResponse? {
        return this.model.locationNotifier.alertInfo
    }

    fun hasMinorSeverity(): Boolean {
        // Returns true only when AlertSeverity.compare ranks the severity above "minor", so
        // "minor" itself returns false.
        return AlertSeverity.compare(this.severity, "minor") > 0
    }

    private fun updateSeverity() {
        val locationInfo = model.locationNotifier.alertInfo
        val severity = locationInfo?.severity ?: "unknown"
        this.threadController.post {
            applySeverity(severity)
        }
    }

    private fun applySeverity(newSeverity: String) {
        if (isDisposed) return
        // If the severity is unchanged, the visibility is not recomputed.
        if (this.severity == newSeverity) return
        this.severity = newSeverity
        updateVisibility()
    }

    private fun scheduleSeverityRefresh() {
        updateSeverity()
    }

    private fun onCurrentWeatherChanged(e: Event) {
        log("WarningButton.onCurrentWeatherChange()")
        AppContext.modelThreadController().post {
            refreshAlertSeverity()
        }
        // Visibility is recomputed at once from the current alert info. A changed severity
        // triggers a second pass later through applySeverity().
        updateVisibility()
    }

    private fun refreshAlertSeverity() {
        updateSeverity()
    }

    private fun onAlertReportChanged(report: AlertResponse) {
        updateSeverity()
    }

    fun setPulseBackground(pulse: Boolean) {
        this.pulseBackground = pulse
    }

    fun setAllowed(allowed: Boolean) {
        // Repeating the same value does nothing.
        if (this.allowed == allowed) return
        this.allowed = allowed
        updateVisibility()
    }

    fun setHideWhenUnknown(hide: Boolean) {
        this.hideWhenUnknown = hide
    }

    private fun updateVisibility() {
        // Gidromet alerts need a Russian location or language and are never shown with Ukrainian language
        val isRussianLocation = this.model.requireSentInfo().isRussianRegion() || ErrorMessages.getLanguageCode(ErrorMessages.sourceLocaleId) == "ru"
        var disabledAlertProvider: Boolean = getAlertInfo()?.provider?.id == "gidromet"
        disabledAlertProvider = disabledAlertProvider && (!isRussianLocation || ErrorMessages.getLanguage() == "uk")

        val hasAlert = getAlertInfo()
        // The following setVisible() calls can only narrow this result. For example, with alerts
        // available and an alert present, hideWhenUnknown set and severity "unknown", the button
        // ends up hidden even while allowed.
        setVisible(LocationIdResolver.isWeatherAlertsAvailable() && hasAlert != null && !disabledAlertProvider)
        if (this.hideWhenUnknown) {
            setVisible(isVisible() && severity != "unknown")
        }
        setVisible(isVisible() && allowed)

        val visible = isVisible()

        if (visible && hasAlert != null) {
            val alertReport = hasAlert
            // An empty alert list leaves the previous icon and skin settings in place.
            if (alertReport.alerts.isNotEmpty()) {
                val iconInfo: AlertResponse.IconInfo? = alertReport.iconInfo
                val tex: Texture?
                val iconId = iconInfo?.iconId
                tex = if (iconId != null) {
                    UiAssets.instance.uiAtlas.findTexture(iconId)
                } else {
                    null
                }
                // A missing or unresolved icon id is reported together with the alert count, and
                // the button falls back to the info_outline icon.
                if (tex == null) {
                    AppLogger.putString("iconId", iconInfo?.iconId)
                    AppLogger.putInt("alertReport.size", alertReport.alerts.size)
                    AppLogger.report(IllegalStateException("icon missing"))
                    icon = UiAssets.instance.uiAtlas.getTexture("info_outline")
                } else {
                    icon = tex
                }
                val skin = skin as AlphaSkin
                // The base style shows the background circle only above minor severity and hides
                // the alert dot. The skin draws its background color, and alpha is turned off
                // while the background pulses.
                if (iconInfo != null) {
                    val backgroundCircle = this.backgroundCircle
                    backgroundCircle.visible = this.hasMinorSeverity()
                    backgroundCircle.alpha = 0.5f
                    backgroundCircle.setColor(0xffffff)
                    val alertCircle = this.alertCircle
                    alertCircle.visible = false
                    skin.colorKey = "backgroundColor"
                    if (pulseBackground) {
                        skin.alphaKey = null
                        skin.alphaValue = 0f
                    } else {
                        skin.alphaKey = "backgroundAlpha"
                    }
                    // "extreme" drops the circle and gives the whole skin the fixed color
                    // 0xaf1900. Other known severities instead recolor the circle and show the
                    // alert dot.
                    if (severity != "unknown" && AlertSeverity.isKnown(severity)) {
                        if (severity == "extreme") {
                            val backgroundCircle = this.backgroundCircle
                            backgroundCircle.visible = false
                            skin.colorKey = null
                            skin.alphaKey = "backgroundAlpha"
                            skin.colorValue = 0xaf1900
                            skin.alphaValue = Float.NaN
                        } else {
                            val backgroundCircle = this.backgroundCircle
                            backgroundCircle.setColor(0xaf1900)
                            val alertCircle = this.alertCircle
                            alertCircle.visible = true
                        }
                    }
                }
            }
        }
    }

    override fun onPressed() {
        // Logs the event, then runs whatever action currently holds.
        Analytics.logEvent("landscape_button_action")
        action()
    }

    override fun doLayout() {
        super.doLayout()
        val backgroundCircle = this.backgroundCircle
        // The circle is placed one radius in from the top-right corner, so a width of 48 and
        // radius 8 give x 40 and y 8. The alert dot shares that centre and is positioned only
        // while the circle is visible.
        if (backgroundCircle.visible) {
            backgroundCircle.x = width - backgroundCircle.radius
            backgroundCircle.y = backgroundCircle.radius
            val alertCircle = this.alertCircle
            if (alertCircle.visible) {
                alertCircle.x = backgroundCircle.x
                alertCircle.y = backgroundCircle.y
            }
        }
    }

    private var buttonName: String = "round-button"

    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        buttonName = value
    }
}
