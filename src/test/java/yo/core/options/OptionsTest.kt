/*
 * Checks that Options2 reads its JSON file into the process-wide option objects such as
 * GeneralOptions, and that a change is saved back to the same file. Each Options2 has a load task
 * that must be started and run on the main looper before its values can be read. A setter then
 * fires optionsChanged, and the event carries the save task. Loading a path with no file puts the
 * defaults back, so the loads in the first test must run in order: saved file, missing file, saved
 * file again.
 */
package yo.core.options

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.task.Task2
import testutil.runMainUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * Starts the options' load task and pumps the main looper until it ends. checkNotNull fails
     * the test if the options have no load task, and the last assert fails it if the load did not
     * succeed.
     */
    private fun load(options: Options2) {
        val task = checkNotNull(options.loadTask)
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
    }

    @Test
    fun optionsAreReadFromDiskAndASecondStartReadsBackWhatTheFirstSaved() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "options.json")
        val first = Options2(file.path)
        load(first)
        assertEquals(0, GeneralOptions.getVersionCode())

        var saveTask: Task2? = null
        // The listener only records the save task. The save is not assumed done when the setter
        // returns, so the file is read only after that task finishes.
        first.optionsChanged.add { saveTask = it.task }
        GeneralOptions.setVersionCode(1184)
        val task = checkNotNull(saveTask)
        runMainUntil { task.isFinished }
        // Matches the compact JSON form, with no space after the colon.
        assertTrue(file.readText().contains("\"versionCode\":1184"))

        // A start without the file gets the defaults back.
        load(Options2(File(context.filesDir, "missing.json").path))
        assertEquals(0, GeneralOptions.getVersionCode())

        // A fresh Options2 on the saved file reads 1184 back, after the missing-file load had
        // reset it to 0. So the value comes from disk, not from memory.
        load(Options2(file.path))
        assertEquals(1184, GeneralOptions.getVersionCode())
    }

    @Test
    fun aChangeMadeWhileASaveRunsIsSavedAfterIt() {
        // createTempFile gives a unique path. Deleting the file makes the first load start from a
        // missing file, and so from the defaults.
        val file = File.createTempFile("options", ".json")
        file.delete()
        val options = Options2(file.path)
        load(options)
        val saves = ArrayList<Task2>()
        options.optionsChanged.add { saves.add(it.task) }

        GeneralOptions.setVersionCode(1)
        GeneralOptions.setVersionCode(2)
        // The second change comes while the first save is still pending, so it starts no save of
        // its own yet. A second save task follows once the first ends, and the file ends up
        // holding 2, the last value.
        assertEquals(1, saves.size)
        runMainUntil { saves.size == 2 && saves[1].isFinished }
        assertTrue(file.readText().contains("\"versionCode\":2"))
    }

    @Test
    fun theStoredLocationServiceAndTimeOffsetAreReadBackAndSetTheClock() {
        val file = File.createTempFile("options", ".json")
        // A stored file with a nested location service id and a time offset of 3600000 ms, one
        // hour.
        file.writeText("{\"geoLocation\":{\"serviceId\":\"gps\"},\"time\":{\"timeOffset\":3600000}}")
        load(Options2(file.path))
        assertEquals("gps", GeoLocationOptions.getServiceId())
        t5.Clock.setTimeOffset(TimeOptions.getTimeOffset())
        // Clock.now() is read before the system time, so the difference is the one-hour offset
        // minus the time elapsed between the two reads. That is why the range reaches down by one
        // second.
        assertTrue(t5.Clock.now() - System.currentTimeMillis() in 3_599_000L..3_600_000L)

        // A path with no file brings the defaults back: no service id and a zero offset.
        load(Options2(File(file.parent, "none.json").path))
        assertEquals(null, GeoLocationOptions.getServiceId())
        assertEquals(0L, TimeOptions.getTimeOffset())
    }
}
