package yo.widget

import android.app.Activity
import rs.core.event.ObservableValue
import yo.widget.WidgetInfos.ThemeType

/**
 * The configuration screen's look settings: the icon set and the theme (with its colours), taken
 * from the stored infos and written into the preview's.
 */
class SettingsPanel(private val activity: Activity) {
    val onIconSetChange = ObservableValue<String>()
    val onThemeChange = ObservableValue<ThemeType>()
    private lateinit var widgetInfos: WidgetInfos
    private lateinit var previewWidgetInfos: WidgetInfos
    private var smallWidget = false
    private var iconSet = ""
    val iconSetId: String
        get() = iconSet
    var selectedTheme = ThemeType.THEME_DARK
        private set

    fun setWidgetInfos(infos: WidgetInfos) {
        widgetInfos = infos
    }

    fun setPreviewWidgetInfos(infos: WidgetInfos) {
        previewWidgetInfos = infos
    }

    /** A small widget has fewer looks to choose from. */
    fun setSmallWidget(value: Boolean) {
        smallWidget = value
    }

    fun setUp() {
        selectedTheme = widgetInfos.theme
        previewWidgetInfos.theme = selectedTheme
    }

    fun setIconSetId(id: String) {
        iconSet = id
        previewWidgetInfos.setIconSetId(id)
    }

    fun setBackgroundColor(color: Int) {
        previewWidgetInfos.backgroundColor = color
    }

    fun setTextColor(color: Int) {
        previewWidgetInfos.textColor = color
    }

    fun dispose() {
        onIconSetChange.removeAll()
        onThemeChange.removeAll()
    }
}
