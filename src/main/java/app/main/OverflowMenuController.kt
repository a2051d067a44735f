/*
 * Shows the main screen's overflow menu as an AlertDialog built from a fresh row list, and sends
 * the tapped row's id to the matching MainFragment action. One field holds the showing dialog:
 * open() sets it, the dismiss listener clears it and isOpen() reads it, so a second open() while
 * the menu shows does nothing. dispose() removes the listener before dismissing.
 */
package app.main

import android.app.AlertDialog
import app.locale.ErrorMessages
import app.menu.OverflowMenuItem
import build.YoBuild
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel

/**
 * The main screen's overflow menu (the HUD's more button): a list of [OverflowMenuItem] rows shown
 * through [OverflowMenuAdapter]; a tap on a row closes the menu and runs the fragment's action.
 */
class OverflowMenuController(private val fragment: MainFragment) {
    /**
     * Null whenever no menu is showing; the dismiss listener or dispose() clears it.
     */
    private var dialog: AlertDialog? = null

    fun openAlarm() {
        // The fragment is told a native screen is opening before the alarm list starts over it.
        fragment.beforeNativeWindowOpen()
        AlarmListActivity.open(fragment.requireActivity(), null)
    }

    fun open(type: Int) {
        // Each open builds the rows again, so the subscription row follows the license at that
        // moment.
        if (isOpen()) return
        val items = buildItems()
        val adapter = OverflowMenuAdapter(fragment.requireActivity(), items)
        // The tap handler looks the id up in the same items list the adapter shows, so which is
        // the row's index in order: 0 is settings and 6 is the separator.
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setAdapter(adapter) { _, which -> runAction(items[which].id) }
            .setOnDismissListener { dialog = null }
            .create()
            .also { it.show() }
    }

    private fun buildItems(): List<OverflowMenuItem> {
        val items = mutableListOf(
            OverflowMenuItem("settings", ErrorMessages.getString("Settings")),
            OverflowMenuItem("share", ErrorMessages.getString("Share")),
            OverflowMenuItem("landscapes", ErrorMessages.getString("Landscapes")),
            OverflowMenuItem("location_search", ErrorMessages.getString("Search")),
            OverflowMenuItem("weather_settings", ErrorMessages.getString("Weather")),
            OverflowMenuItem("wallpaper", ErrorMessages.getString("Wallpaper")),
            OverflowMenuItem("separator", null, 1),
            OverflowMenuItem("rate", ErrorMessages.getString("Rate")),
            OverflowMenuItem("help", ErrorMessages.getString("Help"))
        )
        // The subscription row goes last, with view type 3, only when billing is supported and the
        // license is free.
        if (YoBuild.isBillingSupported() && YoModel.licenseManager.isFree) {
            items.add(OverflowMenuItem("subscription", ErrorMessages.getString("Unlimited"), 3))
        }
        return items
    }

    private fun runAction(id: String) {
        dialog?.dismiss()
        // An id with no branch here, such as "separator", only closes the menu.
        when (id) {
            "settings" -> fragment.openOptionsActivity()
            "share" -> fragment.share()
            "landscapes" -> fragment.win.openLandscapeOrganizer()
            "location_search" -> fragment.openLocationSearch(true)
            "weather_settings" -> fragment.openWeatherSettings()
            "wallpaper" -> fragment.openWallpaperPicker()
            "rate" -> fragment.openRateApp()
            "help" -> fragment.openHelp()
            "subscription" -> fragment.openSubscription(0)
        }
    }

    fun isOpen(): Boolean = dialog?.isShowing == true

    fun dispose() {
        // The listener is taken off first, then the field is cleared directly.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
