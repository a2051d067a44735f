package yo.location.ui.mp.properties

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A location's properties screen, opened with the location's extras.
 */
class LocationPropertiesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Location"
    }
}
