// Stand-in for the radar map screen, which needs a map SDK and the radar tile servers that
// cannot be had here: it opens with the RadarArgs extras and shows no map.
package yo.radar

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class RadarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Radar"
    }
}
