package photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import app.main.MainFragment
import server.IpLocationServer
import server.LocationServer
import server.SkyMaskServer
import server.WeatherServer
import testutil.Device
import yo.activity.MainActivity
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowAlertDialog
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import store.LandscapeStorageFactory
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * Photo landscapes through the launcher activity, as the app joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class PhotoLandscapeTest {
    private lateinit var http: HttpServer
    private lateinit var device: Device
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val places = File("stubs/server/places.csv")
        LocationServer(places, http)
        IpLocationServer(places, http)
        WeatherServer(File("stubs/server/weather.csv"), http)
        SkyMaskServer(http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
        device = Device(app, 48.85, 2.35)
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java))
        controller.setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        return controller
    }

    private fun shownLandscapeId(fragment: MainFragment): String? = fragment.win.glView.landscapeHost.landscape.info?.id

    /** A photo: sky blue over green land, as a JPEG file. */
    private fun photoFile(): File {
        val image = BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 60) for (x in 0 until 80) image.setRGB(x, y, if (y < 30) 0x4080E0 else 0x308030)
        return File(app.cacheDir, "photo.jpg").also { ImageIO.write(image, "jpg", it) }
    }

    /**
     * Picks [photo] in the gallery, then goes through the wizard's steps with the next button;
     * answers the new landscape's folder.
     */
    private fun runWizard(controller: ActivityController<MainActivity>, photo: File, withMask: Boolean): File {
        val activity = controller.get()
        val fragment = activity.mainFragment!!
        fragment.pickPhoto()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val editor = fragment.win.editLandscapeController
        val steps = if (withMask) listOf(editor.skyEdgePage, editor.panPage) else listOf(editor.panPage)
        for (step in steps) {
            device.runUntil { editor.page === step }
            editor.onNextButtonAction(null)
        }
        device.runUntil { !editor.isOpen() }
        val landscapeId = checkNotNull(editor.landscapeId)
        val locationId = checkNotNull(fragment.win.getSceneState().location.getSelectedId())
        assertEquals(landscapeId, YoModel.landscapeManager.findLandscapeIdForLocationId(locationId))
        device.runUntil { shownLandscapeId(fragment) == landscapeId }
        return File(Uri.parse(landscapeId).path!!)
    }

    /** A landscape file: a .yla (zip) with a picture manifest and [photo], shared as a content uri. */
    private fun landscapeFile(photo: File): Uri {
        val file = File(app.cacheDir, "shared.yla")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write("{\"name\":\"Shared\",\"type\":\"picture\"}".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(photo.readBytes())
        }
        return FileProvider.getUriForFile(app, "yo.app.fileprovider", file)
    }

    /**
     * One test: the app's Host and model are process-wide and are attached once per process, so
     * the jobs run in order in one start.
     */
    @Test
    fun photoLandscapesAreMadeOpenedAndShared() {
        val controller = launch()
        val photo = photoFile()

        // The stand-in server cuts the sky out: the mask is saved with the photo, sky over land.
        val dir = runWizard(controller, photo, withMask = true)
        assertTrue(File(dir, "photo.jpg").readBytes().contentEquals(photo.readBytes()))
        assertTrue(File(dir, ".nomedia").exists())
        val mask = ImageIO.read(File(dir, "mask.png"))
        assertEquals(0, mask.raster.getSample(40, 10, 0))
        assertEquals(255, mask.raster.getSample(40, 50, 0))

        // With the sky-mask service gone, the wizard goes on without a mask.
        http.removeContext("/q_sky_mask")
        val second = runWizard(controller, photo, withMask = false)
        assertTrue(File(second, "photo.jpg").exists())
        assertFalse(File(second, "mask.png").exists())
        controller.pause().stop().destroy()

        // A .yla file opened by ACTION_VIEW shows its landscape, once storage access is given.
        val yla = landscapeFile(photo)
        val third = launch(Intent(Intent.ACTION_VIEW, yla).setClass(app, MainActivity::class.java))
        val activity = third.get()
        val storageRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, storageRequest.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ALandscapes")
        val treeAnswer = Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(activity).receiveResult(storageRequest.intent, Activity.RESULT_OK, treeAnswer)
        val fragment = activity.mainFragment!!
        device.runUntil { shownLandscapeId(fragment) == yla.toString() }
        assertEquals("Shared", LandscapeInfoCollection.getOrNull(yla.toString())?.manifest?.name)
        assertTrue(LandscapeStorageFactory.create("recent").loadAll().any { it.title == "Shared" })

        // Share, Screenshot: a chooser with a JPEG from the FileProvider.
        shadowOf(activity).clearNextStartedActivities() // the first launch's help page
        fragment.share()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it.toString() == "Screenshot" })
        var chooser: Intent? = null
        device.runUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        @Suppress("DEPRECATION")
        val screenshot = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("yo.app.fileprovider", screenshot.authority)
        assertTrue(app.contentResolver.openInputStream(screenshot)!!.use { it.readBytes() }.isNotEmpty())
        third.pause().stop().destroy()

        // A photo shared to the app (ACTION_SEND with EXTRA_STREAM) starts the wizard.
        val share = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("image/jpeg")
        val fourth = launch(share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        device.runUntil { fourth.get().mainFragment!!.win.editLandscapeController.isOpen() }
    }
}
