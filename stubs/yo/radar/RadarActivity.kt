// Stand-in for the radar map screen, whose map needs a map SDK that is not served: it fetches the
// radar tiles around the RadarArgs center, as the map's tile layer would, through the app's
// RadarTileProvider and RallelixWebClient (the times from TimesData), and lists them as text.
package yo.radar

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.json.JsonHelper
import app.rallelix.RadarTileProvider
import app.rallelix.RallelixWebClient
import http.HttpClientProvider
import okhttp3.Request
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.TimesData
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

class RadarActivity : AppCompatActivity() {
    /** The tiles fetched, "z/x/y" to the PNG bytes (null where none came). */
    val tiles = LinkedHashMap<String, ByteArray?>()

    /** Set once the fetch is over. */
    @Volatile
    var isDone = false
        private set

    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Radar"
        textView = TextView(this)
        setContentView(textView)
        val lat = intent.getDoubleExtra("latitude", 0.0)
        val lon = intent.getDoubleExtra("longitude", 0.0)
        val baseUrl = YoModel.radar.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        // A thread of its own with a looper, as the map's tile threads: the radar's token is kept
        // in the model from the thread that fetches it.
        val thread = HandlerThread("radar tiles")
        thread.start()
        Handler(thread.looper).post {
            fetch(baseUrl, lat, lon)
            thread.quitSafely()
        }
    }

    private fun fetch(baseUrl: String, lat: Double, lon: Double) {
        val provider = RadarTileProvider(RallelixWebClient(baseUrl))
        val time = runCatching {
            HttpClientProvider.getClient().newCall(Request.Builder().url(baseUrl + "api/v1/times").build()).execute()
                .use { resp -> resp.body?.string() }
        }.getOrNull()?.let { JsonHelper.tryParse(it).json }?.let(TimesData::parseJson)?.currentItem
        if (time != null) {
            // The tile under the center and its neighbours at zoom 6.
            val z = 6
            val n = 1 shl z
            val x = floor((lon + 180) / 360 * n).toInt()
            val rad = lat * PI / 180
            val y = floor((1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * n).toInt()
            for (dx in -1..1) {
                val key = "$z/${x + dx}/$y"
                tiles[key] = provider.getTile(x + dx, y, z, 1, time)
            }
        }
        runOnUiThread {
            textView.text = if (time == null) "No radar" else
                tiles.entries.joinToString("\n") { (key, bytes) -> "$key $time: " + (bytes?.let { "${it.size} bytes" } ?: "no tile") }
            isDone = true
        }
    }
}
