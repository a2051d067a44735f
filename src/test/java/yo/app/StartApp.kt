package yo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import server.RuConfigServer
import server.SkyMaskServer
import testutil.Device
import testutil.startStandInServers
import yo.host.YoWindowApplication
import java.io.File

/**
 * The start command (README): plays the host's part only. Robolectric creates the manifest's
 * Application (named in @Config too, as robolectric.properties gives the other tests a plain one); this
 * brings up the device (testutil.Device: online, GPS at Paris), starts the launcher Activity (or -Dstart.component), runs the main looper and
 * the app's threads for -Dstart.seconds, then prints the texts on screen and writes
 * target/start.png. The app's log goes to standard output as it is written.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        println("start: application " + app.javaClass.name)
        // The app's servers: the stand-ins of stubs/server on one local port, where the root domain
        // setting points every server name.
        val servers = startStandInServers()
        SkyMaskServer(servers)
        RuConfigServer(File("stubs/server/ru_config.csv"), servers)
        println("start: servers on localhost:" + servers.address.port)
        val device = Device(app, 48.85, 2.35)
        val seconds = System.getProperty("start.seconds", "5").toDouble()
        val component = System.getProperty("start.component")?.takeIf { it.isNotEmpty() }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
        var activity: Activity? = null
        if (component == null) {
            println("start: the manifest has no launcher activity")
        } else {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component) as Class<out Activity>
            activity = Robolectric.buildActivity(type, Intent(app, type)).setup().get()
        }
        device.runFor(seconds)
        val root = activity?.window?.decorView ?: return
        println("start: texts on screen:")
        printTexts(root)
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: screenshot target/start.png")
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
