package app.main

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import help.HelpController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.UiButton
import testutil.AppStart
import yo.activity.MainActivity
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.StoreUtil

/**
 * The HUD's more button opens the overflow menu, its settings row opens the settings
 * screen, and the settings screen's result codes run what MainFragment.handleSettingsResult says.
 */
class OverflowMenuTest : AppStart(false) {

    /** The settings screen as the main screen started it; a tap on its row [label] answers [code] back. */
    private fun answerSettings(main: MainActivity, label: String, code: Int) {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component?.className)
        assertEquals(19, started.requestCode)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, row, row.toLong())
        assertEquals(code, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
        shadowOf(main).receiveResult(started.intent, code, null)
        device.runFor(0.2)
    }

    @Test
    fun moreButtonOpensMenuAndSettingsResultsRunTheirActions() {
        start()
        runUntilMainScreen()
        val main = activity
        val fragment = main.mainFragment!!

        // The HUD's more button opens the overflow menu, and its settings row opens the settings screen.
        val screen = fragment.win.glView.landscapeHost.screen
        val more = screen.actionsContainer.getChildren().first { it.javaClass == UiButton::class.java } as UiButton
        more.onClick.dispatch(more)
        device.runUntil { fragment.overflowMenuController.isOpen() }
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val row = { id: String -> (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as app.menu.OverflowMenuItem).id == id } }
        rows.performItemClick(null, row("settings"), 0)
        assertTrue(!fragment.overflowMenuController.isOpen())

        // 10: the rating page opens by intent.
        answerSettings(main, "Rate", 10)
        val rate = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(StoreUtil.getProductRatePageUrl(), rate.dataString)

        // 11: the weather report dialog opens.
        fragment.openOptionsActivity()
        answerSettings(main, "Report weather", 11)
        device.runUntil { fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") != null }

        // 5: the window's debug info.
        fragment.openOptionsActivity()
        answerSettings(main, "Debug info", 5)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("flags:"))

        // The help row opens the help page by intent.
        fragment.openHelp()
        val help = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(HelpController.HELP_URL, help.dataString)

        // Share, from the menu's share row: the user backs out of its "Please wait..." dialog, and
        // a second share opens the share options again.
        val shareFromMenu = {
            more.onClick.dispatch(more)
            device.runUntil { fragment.overflowMenuController.isOpen() }
            val menuRows = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            menuRows.performItemClick(null, (0 until menuRows.adapter.count).first { (menuRows.adapter.getItem(it) as app.menu.OverflowMenuItem).id == "share" }, 0)
            ShadowAlertDialog.getLatestAlertDialog()
        }
        val options = shareFromMenu()
        shadowOf(options).clickOnItem(shadowOf(options).items.indexOfFirst { it.toString() == "Screenshot" })
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please wait...", shadowOf(progress).message.toString())
        progress.onBackPressed()
        device.runFor(0.5)
        val again = shareFromMenu()
        assertTrue("a second share after a cancelled one shows no share options",
            again.isShowing && shadowOf(again).items?.any { it.toString() == "Screenshot" } == true)
    }
}
