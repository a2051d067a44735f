package yo.host.ui.options

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.locale.ErrorMessages
import build.YoBuild

/**
 * The app's settings screen; it answers MainFragment with a settings result code (RESULT_CANCELED when closed).
 * One row a code that MainFragment.handleSettingsResult reads; a tap answers with it.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ErrorMessages.getString("Settings")
        // The subscription row only where the build has billing (the free edition).
        val rows = ROWS.filter { it.first != 1 || YoBuild.isBillingSupported() }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { ErrorMessages.getString(it.second) })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(rows[position].first)
            finish()
        }
        setContentView(list)
    }

    companion object {
        private val ROWS = listOf(
            1 to "Subscription",
            5 to "Debug info",
            7 to "Wallpaper",
            8 to "Consent",
            9 to "Update",
            10 to "Rate",
            11 to "Report weather"
        )
    }
}
