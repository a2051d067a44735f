package firebase

import locator.XmlLocator
import org.xmlpull.v1.XmlPullParser
import rs.core.event.Signal
import rs.core.task.Task2
import yo.lib.mp.model.RemoteConfigService

/**
 * Stand-in for Firebase Remote Config, which is not served here. It reads the defaults XML
 * (<defaultsMap><entry><key/><value/></entry></defaultsMap>) and answers with those values; a
 * download reaches no server and fetches the defaults again.
 */
class FirebaseRemoteConfigService : RemoteConfigService {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()
    private var isDebugMode = false

    override var lastDownloadTimeMs = 0L
        private set

    override val onUpdate = Signal()

    override fun setDebugMode(value: Boolean) {
        isDebugMode = value
    }

    override fun createLoadTask(defaultsXmlLocator: XmlLocator): Task2 = object : Task2() {
        override fun doStart() {
            readDefaults(defaultsXmlLocator.openParser())
            active = fetched ?: defaults
            done()
        }
    }

    override fun createDownloadTask(): Task2 = object : Task2() {
        override fun doStart() {
            fetched = HashMap(defaults)
            lastDownloadTimeMs = System.currentTimeMillis()
            done()
        }
    }

    override fun activate() {
        active = fetched ?: return
    }

    override fun getString(key: String): String? = active[key]

    /** A value as the console would set it; only a test's own call sets one. */
    fun setTestValue(key: String, value: String) {
        active = active + (key to value)
    }

    private fun readDefaults(parser: XmlPullParser) {
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text.trim()
                }
                XmlPullParser.END_TAG -> {
                    tag = null
                    if (parser.name == "entry") {
                        if (key != null) defaults[key] = value ?: ""
                        key = null
                        value = null
                    }
                }
            }
        }
    }
}
