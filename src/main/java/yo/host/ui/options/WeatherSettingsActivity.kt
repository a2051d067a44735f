package yo.host.ui.options

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The weather settings screen (weather provider choices).
 */
class WeatherSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Weather"
    }
}
