package app.main

import yo.host.ui.alarm.AlarmListActivity

/**
 * The main screen's overflow menu actions.
 */
class OverflowMenuController(private val fragment: MainFragment) {
    fun openAlarm() {
        fragment.beforeNativeWindowOpen()
        AlarmListActivity.open(fragment.requireActivity(), null)
    }

    /**
     * The menu itself is the HUD's (its overflow button); no menu is held open here.
     */
    fun isOpen(): Boolean = false

    fun dispose() {
    }
}
