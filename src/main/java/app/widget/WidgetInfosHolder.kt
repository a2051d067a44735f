package app.widget

import yo.widget.WidgetInfos

/**
 * Holds the app's widget infos.
 */
object WidgetInfosHolder {
    private val infos = WidgetInfos()

    @JvmStatic
    fun getInfos(): WidgetInfos = infos
}
