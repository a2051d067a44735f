/*
 * Supplies the window-specific text for DebugInfo: a multi-line block of screen size class and
 * TV-detection facts, and a short string of space-prefixed flags for SD, an unavailable tracker
 * and a present host activity. Both read the window's context or its fragment's activity, which
 * must be attached.
 */
package app.startup

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import app.preload.DebugInfo
import app.tasks.Host
import device.DeviceProfile
import diagnostics.Diagnostics
import util.Assertions

class WindowDebugInfo(window: MainActivity2) : DebugInfo(window) {

    override fun buildSystemInfo(): String {
        var s = ""
        // Masking keeps only the size bits of screenLayout, giving the numeric size class.
        s += "screenLayoutSize=" + (requireHostActivity().getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) + "\n"
        s += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
        s += "RsAndroidUtil.isTv=" + Assertions.isTv(this.window.getContext()) + "\n"
        val uiModeManager = this.window.getContext().getSystemService("uimode") as UiModeManager
        s += "uiModeManager.currentModeType=" + uiModeManager.getCurrentModeType() + "\n"
        return s
    }

    override fun buildStatusFlags(): String {
        var s = ""
        val isSd = Assertions.isSd(requireHostActivity())
        if (isSd) {
            s += " SD"
        }
        // " !t" is added when Diagnostics isn't ready, and only then is the tracker's enabled
        // state checked.
        if (!Diagnostics.isReady() || !Diagnostics.tracker.isEnabled()) {
            s += " !t"
        }
        if (Host.hasActivity()) {
            s += " w"
        }
        return s
    }

    private fun requireHostActivity() : Activity {
        val activity = this.window.getFragment().requireActivity()
        return activity
    }

    private val window: MainActivity2 = window
}
