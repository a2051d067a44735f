package yo.host.ui.options

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's settings screen; it answers MainFragment with a settings result code (RESULT_CANCELED when closed).
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Settings"
    }
}
