/*
 * Loads the process-wide YoModel once in setUp, then checks what the load leaves behind and how an
 * option save is reported. Before the load task starts, setUp gives the model a remote config
 * backed by FirebaseRemoteConfigService. Any later setUp finds loadTask null and returns early.
 * The save test hooks YoModelSaveWatcher and the options' change event, then bumps the version
 * code and waits for both to report.
 */
package yo.lib.mp.model

import app.core.AppContext
import firebase.FirebaseRemoteConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.task.Task2
import testutil.runMainUntil
import yo.core.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Before
    fun setUp() {
        // AppContext is set up in every setUp, before the early return, so each test has it
        // whichever test ran first.
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        // The model is process-wide: the first test loads it, as the host does, the other finds it
        // loaded.
        val task = YoModel.loadTask ?: return
        YoModel.remoteConfig = YoRemoteConfig(FirebaseRemoteConfigService())
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
    }

    @Test
    fun loadTaskLoadsOptionsLocationsAndRemoteConfigDefaults() {
        // After the model's load, the options, the location manager and the landscape manager are
        // expected to have no pending load task left.
        assertNull(YoModel.options.loadTask)
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)
        assertNull(YoModel.locationManager.pendingUpdates)
        assertTrue(YoModel.locationManager.homeController.isHomeReady)
        assertEquals("gn:2640729", YoModel.locationManager.resolveId("#home"))
        assertTrue(YoModel.remoteConfig.loaded)
        assertEquals("unlimited_yearly", YoModel.remoteConfig.getString("year_sku"))
        assertNull(YoModel.landscapeManager.loadTask)
    }

    @Test
    fun aChangedOptionIsSavedAndTheWatcherReportsIt() {
        val watcher = YoModel.saveWatcher
        watcher.start()
        var optionsSaved = false
        var delta: YoModelSaveWatcher.Delta? = null
        watcher.onOptionsSaveFinish.add { optionsSaved = true }
        watcher.onSaveFinish.add { delta = it }
        var saveTask: Task2? = null
        YoModel.options.optionsChanged.add { saveTask = it.task }

        // Adding 1 to the current value makes it a real change, whatever earlier tests set.
        GeneralOptions.setVersionCode(GeneralOptions.getVersionCode() + 1)
        runMainUntil { optionsSaved && delta != null }
        // The delta's text names the parts that were saved. Only the options changed, so it reads
        // options.
        assertEquals("options", delta.toString())
        assertTrue(checkNotNull(saveTask).isSuccess)
    }
}
