/*
 * Runs the screen that configures one home-screen widget, working on a cloned copy of the stored
 * widget settings so the live preview can change freely. The host must call the setters (id, type,
 * existing, read-only, configuration state, finish action) before initViews, because initViews
 * reads them and fills every lateinit field. onResume and release also need initViews to have run
 * first. From initViews, user edits flow through the switch, seek bar and settings-panel listeners
 * into previewWidgetInfos and then into updatePreview, which renders the preview controller's
 * RemoteViews. Tapping create may show a background-location warning, then saveWidgetInfos copies
 * the preview into the stored settings, and the screen either runs the finish action or returns a
 * result and closes.
 */
package yo.widget

import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.location.LocationIds
import app.location.LocationId as LocationInfoCache

import app.tasks.DialogPresenter
import app.tasks.Host

import garnolix.GarnoLixController

import platform.DensityUtils

import util.Assertions

import app.locale.ErrorMessages

import permissions.PermissionHelper

import widgetcore.ConfigurationState
import widgetcore.WidgetConfigActivity
import widgetcore.WidgetSize

import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.printLog

import res.Dimens
import res.Drawables

import app.debug.Log

import views.ViewUtils

import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch
import yo.widget.WidgetInfos.ThemeType

class WidgetConfigurator(activity: FragmentActivity) {
    private lateinit var toShowControls: YoSwitch
    /**
     * Clone of the stored settings that every control writes to; the stored settings only change
     * in saveWidgetInfos and in the Android 12 rounded-corner override.
     */
    private lateinit var previewWidgetInfos: WidgetInfos
    /**
     * Set only while the location warning dialog is open; handlePermissionResult requires it to be
     * non-null and clears it.
     */
    private var dialogPresenter: DialogPresenter? = null
    /**
     * When true, onResume does not auto-save, and the controls switch starts from the stored
     * showControls value.
     */
    private var isExistingWidget = false
    /**
     * Read-only hides the location rows, relabels the create button, and makes create run onFinish
     * instead of returning an activity result.
     */
    private var isReadOnly = false
    private var onFinish: Runnable? = null
    private lateinit var widgetController: WidgetController
    private lateinit var widgetInfos: WidgetInfos
    private var configurationState = ConfigurationState()
    /**
     * Types 1, 2, 5 and 6 count as compact; type 3 is also treated as small and always has
     * controls off for existing widgets.
     */
    private var widgetType = 0
    /**
     * Seeded from the preview entry in setupCreateButton and replaced by onLocationPicked; "#home"
     * is handled specially for labels and the permission check.
     */
    private var selectedLocationId: String? = null
    private var appWidgetId = 0
    private lateinit var locationName: TextView
    private lateinit var toShowLocation: YoSwitch
    private lateinit var boldFont: YoSwitch
    private lateinit var backgroundAlphaSeekBar: SeekBar
    private lateinit var isRoundedCorners: YoSwitch
    private val activity: Activity
    private val permissionHelper: PermissionHelper
    private val settingsPanel: SettingsPanel

    init {
        this.activity = activity
        permissionHelper = PermissionHelper(activity)
        settingsPanel = SettingsPanel(activity)
    }

    /**
     * Registered on the settings panel's icon-set event, so the value it receives is an icon set
     * id, which goes into the preview.
     */
    private val locationListener = object : EventListener<String> {
        override fun onEvent(event: String) {
            previewWidgetInfos.setIconSetId(event)
            updatePreview()
        }
    }
    private val themeListener = object : EventListener<ThemeType> {
        override fun onEvent(event: ThemeType) {
            // For any theme except custom, the slider is moved to match the preview's alpha, e.g.
            // alpha 0.75 gives progress 25. If the value changes, the seek bar listener writes 1 -
            // 25/100 = 0.75 back.
            if (ThemeType.THEME_CUSTOM.id != event.id) {
                // keep the transparency slider in sync with the preview
                backgroundAlphaSeekBar.progress = (100 * (1f - previewWidgetInfos.backgroundAlpha)).toInt()
            }
            refreshControllerIfNeeded()
            updatePreview()
            updateFontSectionVisibility(event)
        }
    }
    /**
     * Kept in a field so the same callback instance is attached to the dialog's onClose.
     */
    private val permissionCallback: () -> Unit = { handlePermissionResult() }

    fun onColorChanged(id: Int, color: Int) {
        refreshControllerIfNeeded()
        // Any id other than the background colour id is treated as the text colour.
        if (id == R.id.background_color) {
            setBackgroundColor(color)
        } else {
            setTextColor(color)
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        // Codes from other requests are ignored so only the helper's own permission flow is
        // forwarded.
        if (!permissionHelper.isOwnRequest(requestCode)) {
            return
        }
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun handlePermissionResult() {
        // Read the result before clearing the field. A result of 3 ends without creating, and any
        // other result creates the widget whether or not the permission was granted.
        val tmp = checkNotNull(dialogPresenter).result
        dialogPresenter = null
        if (tmp == 3) {
            return
        }
        createWidgetAndFinish()
    }

    fun onResume() {
        if (!isExistingWidget) {
            // New widgets are saved on every resume, so the stored settings pick up the preview
            // state even before create is tapped.
            saveWidgetInfos()
        }
    }

    fun setConfigurationState(configurationState: ConfigurationState) {
        this.configurationState = configurationState
    }

    fun setFinishAction(finish: Runnable) {
        onFinish = finish
    }

    fun setExistingWidget(existingWidget: Boolean) {
        isExistingWidget = existingWidget
    }

    fun setWidgetType(widgetType: Int) {
        this.widgetType = widgetType
    }

    fun setReadOnly(readOnly: Boolean) {
        isReadOnly = readOnly
    }

    fun setAppWidgetId(appWidgetId: Int) {
        this.appWidgetId = appWidgetId
    }

    private fun onLocationPicked(locationId: String?) {
        Log.info("$locationId tapped")
        selectedLocationId = locationId
        // Throws if the preview has no entry for this id; initViews always adds one, so this must
        // run after initViews.
        previewWidgetInfos.getWidgetInfo(appWidgetId)!!.locationId = checkNotNull(selectedLocationId)
        widgetController.updateLocation()

        val startupModel = widgetController.model
        // Reloads weather for the controller's model so the preview reflects the newly picked
        // location.
        startupModel.location.weather.load(false, 0, false)
        updateLocationName()
    }

    private fun refreshControllerIfNeeded() {
        val controller = widgetController
        // Only GarnoLixController instances are refreshed; any other controller type is left as
        // is.
        if (controller is GarnoLixController) {
            controller.refresh()
        }
    }

    private fun refreshRegisteredController() {
        // Refreshes the live controller registered for this widget id, separate from the preview
        // controller created here.
        val registered = Host.instance.controller.getController(appWidgetId)
        if (registered is GarnoLixController) registered.refresh()
    }

    fun release() {
        if (Log.isEnabled) {
            printLog("WidgetConfigurationActivity.onDestroy()")
        }
        // widgetController is lateinit, so release throws unless setupWidgetPreview ran first.
        widgetController.dispose()
        settingsPanel.dispose()
        val wmg = WallpaperManager.getInstance(activity)
        // Releases the wallpaper bitmap that getWallpaperDrawable loaded for the preview
        // background.
        wmg?.forgetLoadedWallpaper()
        permissionHelper.dispose()
    }

    private fun getWallpaperDrawable(): Drawable? {
        val wallpaperManager = WallpaperManager.getInstance(activity)
        try {
            // Reading the wallpaper can throw, for example with a SecurityException when storage
            // access is denied. Any exception returns null, and the preview keeps its default
            // background.
            return wallpaperManager.drawable
        } catch (e: Exception) {
            return null
        }
    }

    private fun isDeviceThemeSelected(type: ThemeType): Boolean {
        // The device theme only counts for compact widget types.
        return type == ThemeType.THEME_DEVICE && isCompactWidgetType()
    }

    fun initViews() {
        val locationTitle = activity.findViewById<TextView>(R.id.location_title)
        locationTitle.text = ErrorMessages.translate("Location")
        locationTitle.visibility = if (isReadOnly) View.GONE else View.VISIBLE


        locationName = activity.findViewById(R.id.location_name)
        locationName.setOnClickListener { this.openLocationPicker() }

        activity.findViewById<View>(R.id.location_property).visibility =
            if (isReadOnly) View.GONE else View.VISIBLE
        boldFont = activity.findViewById<YoSwitch>(R.id.bold_font)
        boldFont.text = ErrorMessages.translate("Bold font")

        toShowLocation = activity.findViewById(R.id.show_location)
        toShowLocation.visibility = if (configurationState.canShowLocation) View.VISIBLE else View.GONE
        if (!isReadOnly) {
            toShowLocation.text = ErrorMessages.translate("Show Location")
            toShowLocation.isChecked = true
        }

        toShowControls = activity.findViewById(R.id.show_controls_switch)
        toShowControls.text = ErrorMessages.translate("Show controls")
        toShowControls.visibility = if (configurationState.canShowControls) View.VISIBLE else View.GONE
        if (isReadOnly) {
            toShowControls.visibility = View.GONE
        }

        val iconStyleLabel = activity.findViewById<TextView>(R.id.weather_icons_label)
        iconStyleLabel.text = ErrorMessages.translate("Weather icons")
        val themeLabel = activity.findViewById<TextView>(R.id.theme_label)
        themeLabel.text = ErrorMessages.translate("Theme")

        widgetInfos = Host.instance.model.widgetInfos
        // With no stored entry for this id, a new entry is made for the current type with "#home"
        // as its location.
        val containerWidgetInfo =
            widgetInfos.getWidgetInfo(appWidgetId) ?: WidgetInfo(
                appWidgetId,
                widgetType,
                "#home"
            )

        // The checked state is set before the listener is attached, so this does not touch
        // previewWidgetInfos, which is not cloned yet.
        boldFont.isChecked = widgetInfos.boldFont
        boldFont.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            previewWidgetInfos.boldFont = isChecked
            updatePreview()
        }
        // The clone must exist before any listener that writes to it can fire. The new or stored
        // entry is added only to the clone, not to the stored settings.
        previewWidgetInfos = widgetInfos.clone() as WidgetInfos
        previewWidgetInfos.addWidgetInfo(containerWidgetInfo)

        settingsPanel.setWidgetInfos(widgetInfos)
        settingsPanel.setPreviewWidgetInfos(previewWidgetInfos)
        // Compact types and type 3 use the small settings layout.
        settingsPanel.setSmallWidget(isCompactWidgetType() || widgetType == 3)
        settingsPanel.setUp()

        // controls switch
        if (isExistingWidget) {
            // For existing widgets, the stored flag wins and is forced off for type 3. It is
            // written into containerWidgetInfo, the same object just added to the preview.
            var showControls = widgetInfos.showControls
            if (widgetType == 3) showControls = false
            toShowControls.isChecked = showControls
            containerWidgetInfo.setShowControls(showControls)
        } else {
            toShowControls.isChecked = containerWidgetInfo.isShowControls
        }
        toShowControls.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            checkNotNull(
                previewWidgetInfos.getWidgetInfo(appWidgetId)
            ).setShowControls(isChecked)
            updatePreview()
        }

        backgroundAlphaSeekBar = activity.findViewById(R.id.background_alpha_seekBar)
        settingsPanel.setIconSetId(widgetInfos.iconSetId)

        val backgroundAlphaLabel = activity.findViewById<TextView>(R.id.background_alpha_label)
        backgroundAlphaLabel.text = ErrorMessages.translate("Transparency")

        isRoundedCorners = activity.findViewById<YoSwitch>(R.id.rounded_corners)
        // API 31 is Android 12.
        var android12 = Build.VERSION.SDK_INT >= 31
        ViewUtils.setVisible(isRoundedCorners, !android12)
        // The switch is hidden here, and both the stored and the preview settings are forced to
        // rounded corners.
        if (android12) {
            // rounded corners are always on for Android 12 and later
            widgetInfos.roundedCorners = true
            previewWidgetInfos.roundedCorners = true
        }
        isRoundedCorners.isChecked = widgetInfos.roundedCorners
        isRoundedCorners.text = ErrorMessages.translate("Rounded corners")
        isRoundedCorners.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            previewWidgetInfos.roundedCorners = isChecked
            refreshControllerIfNeeded()
            updatePreview()
        }
        // The create button is shown for both new and existing widgets.
        activity.findViewById<View>(R.id.create_widget_button).visibility = View.VISIBLE
        // The location and alpha must be set up before setupWidgetPreview creates the controller,
        // because the first updatePreview renders from that state.
        setupCreateButton()
        setupWidgetPreview()

        // Panel listeners are added last, because their handlers call updatePreview, which needs
        // widgetController.
        settingsPanel.onIconSetChange.add(locationListener)
        settingsPanel.onThemeChange.add(themeListener)
        updateFontSectionVisibility(settingsPanel.selectedTheme)
    }

    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        // Request code 2 is the one onActivityResult matches. The zero transitions turn off the
        // enter animation.
        activity.startActivityForResult(intent, 2)
        activity.overridePendingTransition(
            0, 0
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed picks leave the current location unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            2 -> {
                val locationId = intent?.getStringExtra("locationId")
                Assertions.assertNotNull(
                    locationId,
                    "locationId is null, intent=$intent"
                )
                onLocationPicked(locationId)
            }
        }
    }

    private fun onCreateClick() {
        // without background location access the widget can not follow the current location
        val lm = YoModel.locationManager
        // Example: on API 29 or later with background location denied and "#home" selected, the
        // warning shows if geolocation is on or no fixed home exists. A widget on a fixed home, or
        // any explicit location, goes straight to creation.
        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(
                activity,
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            ) != PackageManager.PERMISSION_GRANTED && selectedLocationId == "#home" && (lm.isGeoLocationEnabled || !lm.hasFixedHome())
        ) {
            showLocationWarning()
            return
        }
        createWidgetAndFinish()
    }

    private fun showLocationWarning() {
        val dialogPresenter = DialogPresenter(permissionHelper, 2)
        dialogPresenter.setMessage(ErrorMessages.translate("YoWindow widgets are not able to display your current location."))
        // On close, permissionCallback passes control to handlePermissionResult, which reads the
        // stored presenter's result.
        dialogPresenter.onClose.addCallback(permissionCallback)
        dialogPresenter.show()
        this.dialogPresenter = dialogPresenter
    }

    private fun setBackgroundColor(color: Int) {
        previewWidgetInfos.backgroundColor = color
        settingsPanel.setBackgroundColor(color)
        updatePreview()
    }

    private fun setTextColor(color: Int) {
        previewWidgetInfos.textColor = color
        settingsPanel.setTextColor(color)
        updatePreview()
    }

    private fun isCompactWidgetType(): Boolean {
        return widgetType == 2 || widgetType == 1 || widgetType == 6 || widgetType == 5
    }

    private fun updateFontSectionVisibility(theme: ThemeType) {
        val fontSection = activity.findViewById<View>(R.id.font_section)!!
        // Shown only if the configuration allows font changes and the device theme is not active
        // on a compact widget.
        ViewUtils.setVisible(fontSection, configurationState.canChangeFont && !isDeviceThemeSelected(theme))
    }

    private fun updateLocationName() {
        if (isReadOnly) {
            return
        }
        val lm = YoModel.locationManager
        val info = LocationInfoCache.get(selectedLocationId)
        // An id with no cached info shows an empty label.
        var text = if (info == null) "" else info.name
        // For "#home", the label is the translated "Home" plus the resolved home name in
        // parentheses, e.g. "Home (Oslo)", or just "Home" if that name is unknown.
        if (selectedLocationId == "#home") {
            text = ErrorMessages.translate("Home")
            val homeInfo = LocationInfoCache.get(lm.resolveHomeId())
            val homeText = if (homeInfo == null) null else homeInfo.name
            if (homeText != null) {
                text += " (" + homeText + ")"
            }
        }
        locationName.text = text
    }

    private fun updatePreview() {
        val previewGroup = activity.findViewById<ViewGroup>(R.id.preview)
        val containerGroup = activity.findViewById<ViewGroup>(R.id.preview_holder)
        val views = widgetController.createRemoteViews()
        check(views != null) { "remoteViews is null" }
        val registry = Host.instance.controller
        val options = AppWidgetManager.getInstance(activity).getAppWidgetOptions(
            appWidgetId
        )
        // Uses the launcher-reported size when it is present and valid, otherwise the registry
        // default for this widget type.
        var size = if (options != null) WidgetSize(options) else null
        if (size == null || !size.isValid()) {
            size = registry.getDefaultSize(widgetType)
        }
        checkNotNull(size)
        widgetController.setSize(size)
        val portrait = activity.resources.configuration.orientation == ORIENTATION_PORTRAIT
        // Portrait uses minWidth by maxHeight, and landscape uses maxWidth by minHeight. For
        // example, 110 by 180 dp at density 2 sizes the container to 220 by 360 px.
        val width = if (portrait) size.minWidth else size.maxWidth
        val height = if (portrait) size.maxHeight else size.minHeight
        // The views are inflated against the container before its old children are removed below.
        val bgView = views.apply(activity.applicationContext, containerGroup)
        val widthPx = DensityUtils.dpToPx(activity, width)
        val heightPx = DensityUtils.dpToPx(activity, height)
        var layoutParams = containerGroup.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = widthPx
        layoutParams.height = heightPx
        containerGroup.layoutParams = layoutParams

        val margin = activity.resources.getDimensionPixelSize(Dimens.previewMargin)
        // The outer preview height is the widget height plus a margin on each side, e.g. 360 + 2 *
        // 16 = 392 px.
        val pw = heightPx + margin * 2
        val previewView = previewGroup.layoutParams as RelativeLayout.LayoutParams
        previewView.height = pw
        previewGroup.layoutParams = previewView

        containerGroup.removeAllViews()
        if (Build.VERSION.SDK_INT >= 31) {
            // On Android 12 and later, the container gets a mutated copy of the background shape.
            // It uses the system widget corner radius and clips to that outline to match real
            // widgets.
            val background = checkNotNull(
                ContextCompat.getDrawable(
                    activity, Drawables.widgetBackground
                )
            )
                .mutate() as GradientDrawable
            background.setCornerRadius(
                activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius)
                    .toFloat()
            )
            containerGroup.background = background
            containerGroup.clipToOutline = true
        }
        containerGroup.addView(bgView)
    }

    private fun setupWidgetPreview() {
        val backgroundImage = activity.findViewById<ImageView>(R.id.preview_background)
        val wallpaper = getWallpaperDrawable()
        if (wallpaper != null) {
            backgroundImage.setImageDrawable(wallpaper)
        }
        val containerWidgetInfos = previewWidgetInfos.getWidgetInfo(
            appWidgetId
        )
        checkNotNull(containerWidgetInfos)
        widgetController = Host.instance.controller.createController(
            activity,
            widgetType,
            containerWidgetInfos
        )
        widgetController.setWidgetInfos(previewWidgetInfos)
        // Actions and auto-update are turned off so the preview controller only renders and never
        // drives the real widget.
        widgetController.setActionsEnabled(false)
        widgetController.setAutoUpdateEnabled(false)
        // Any controller change re-renders the preview.
        widgetController.onChange.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                updatePreview()
            }
        })
        widgetController.setPreviewMode(true)
        widgetController.start()
        // Renders once right away, without waiting for a change event.
        updatePreview()
    }

    private fun setupCreateButton() {
        // Both new and existing widgets take the location stored in the preview entry.
        selectedLocationId = previewWidgetInfos.getWidgetInfo(appWidgetId)!!.locationId
        updateLocationName()
        val widgetInfos = Host.instance.model.widgetInfos
        // set background transparency
        backgroundAlphaSeekBar.progress = (100 * (1f - widgetInfos.backgroundAlpha)).toInt()
        previewWidgetInfos.setBackgroundAlpha(widgetInfos.backgroundAlpha)
        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reads seekBar.progress instead of the progress parameter; the two are the same
                // value here.
                previewWidgetInfos.setBackgroundAlpha(1f - (seekBar.progress.toFloat() / 100))
                refreshControllerIfNeeded()
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        val createButton = activity.findViewById<Button>(R.id.create_widget_button)
        createButton.text = ErrorMessages.confirmText()
        // Read-only mode replaces the confirm label with "Create Widget".
        if (isReadOnly) {
            createButton.text = ErrorMessages.translate("Create Widget")
        }
        createButton.setOnClickListener { onCreateClick() }
    }

    private fun saveWidgetInfos() {
        // copy the preview settings into the stored widget infos
        val containerWidgetInfos = Host.instance.model.widgetInfos
        // Alpha comes from the slider, controls and bold font from their switches, and colours,
        // theme and corners from the preview.
        containerWidgetInfos.setBackgroundAlpha(1f - backgroundAlphaSeekBar.progress.toFloat() / 100)
        containerWidgetInfos.setIconSetId(settingsPanel.iconSetId)
        containerWidgetInfos.showControls = toShowControls.isChecked
        containerWidgetInfos.backgroundColor = previewWidgetInfos.backgroundColor
        containerWidgetInfos.textColor = previewWidgetInfos.textColor
        // On API levels below 31, a device theme in the preview throws before the theme is copied,
        // so the stored theme stays unchanged.
        if (previewWidgetInfos.theme == ThemeType.THEME_DEVICE) {
            if (Build.VERSION.SDK_INT >= 31) {
                // allowed: Android 12 or higher
            } else {
                throw IllegalArgumentException("Old devices can not have DEVICE theme")
            }
        }
        containerWidgetInfos.theme = previewWidgetInfos.theme
        containerWidgetInfos.roundedCorners = previewWidgetInfos.roundedCorners
        containerWidgetInfos.boldFont = boldFont.isChecked
        refreshControllerIfNeeded()
        refreshRegisteredController()
        // selectedLocationId must be non-null here; it is set in setupCreateButton during
        // initViews.
        Host.instance.controller.updateWidget(
            widgetType,
            appWidgetId,
            checkNotNull(selectedLocationId),
            toShowControls.isChecked
        )
    }

    private fun buildResultIntent(): Intent {
        val intent = Intent()
        intent.setClass(activity, WidgetConfigActivity::class.java)
        intent.putExtra("appWidgetId", appWidgetId)
        intent.putExtra("selectedId", selectedLocationId)
        intent.putExtra("showControls", toShowControls.isChecked)
        // The showLocation extra takes the switch state even when the switch is hidden.
        intent.putExtra("showLocation", toShowLocation.isChecked)
        return intent
    }

    private fun createWidgetAndFinish() {
        if (Log.isEnabled) {
            Log.info("createWidgetAndFinish(), widgetId=$appWidgetId")
        }
        // The settings are saved before the location id is validated, so a failing check below
        // still leaves them stored.
        saveWidgetInfos()
        val locationId = checkNotNull(selectedLocationId)
        val locationId2 = LocationIds.normalizeId(locationId)
        // Normalization must not produce an empty id; the registry update below still receives the
        // original id.
        require(locationId2 != "") {
            "locationId is an empty string"
        }
        if (isReadOnly) {
            // Read-only mode hands control to the finish action, which must have been set, and
            // returns no activity result.
            checkNotNull(onFinish).run()
            return
        }

        val registry = Host.instance.controller
        registry.updateWidget(widgetType, appWidgetId, locationId, toShowControls.isChecked)
        val intent = buildResultIntent()
        // RESULT_OK with the widget id extra tells the launcher that configuration succeeded, so
        // the widget is kept.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    companion object {
    }
}
