package yo.weather.ui.mp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The current weather settings screen (current weather provider and station).
 */
class CurrentWeatherSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Current weather"
    }
}
