/*
 * Loads Spine skeletons with SpineLoadTask on the GL thread of a GlSurfaceRule surface, then pumps
 * the main looper until the task ends. load makes a new spine manager on each call. zipWith copies
 * every entry of the village's grandpa archive except door.skel into a temporary zip and then adds
 * a door.skel holding the given text. This lets a test change one skeleton while the rest of the
 * archive stays as shipped.
 */
package rs.lib.mp.spine

import engine.PhysicsEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.GlSurfaceRule
import testutil.runMainUntil
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SpineLoadTaskTest {
    @get:Rule
    val gl = GlSurfaceRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private fun load(folder: String, skel: String): SpineLoadTask {
        lateinit var task: SpineLoadTask
        // onGl waits until the block has run on the GL thread, so the lateinit task is assigned
        // and started before load returns it.
        gl.onGl {
            val manager = PhysicsEngine.instance.getRuntime().getSpineApi().createSpineManager()
            task = SpineLoadTask(gl.surface.renderer, manager, folder, "grandpa", arrayOf(skel))
            task.start()
        }
        return task
    }

    private fun zipWith(skelText: String): String {
        val file = File(tmp.root, "skel.zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            val assets = RuntimeEnvironment.getApplication().assets
            val source = java.util.zip.ZipInputStream(assets.open("landscape/village/grandpa.zip"))
            // generateSequence stops at the first null nextEntry. readBytes reads only the current
            // entry, because a ZipInputStream reports end of stream at each entry's end.
            generateSequence { source.nextEntry }.filter { it.name != "door.skel" }.forEach {
                zip.putNextEntry(ZipEntry(it.name))
                zip.write(source.readBytes())
            }
            zip.putNextEntry(ZipEntry("door.skel"))
            zip.write(skelText.toByteArray())
        }
        return file.path
    }

    @Test
    fun aSecondLoadOfTheSameSkeletonSharesTheFirst() {
        val first = load("assets://landscape/village/grandpa.zip", "door.skel")
        val second = load("assets://landscape/village/grandpa.zip", "door.skel")
        runMainUntil { first.isFinished && second.isFinished }
        val a = checkNotNull(first.obj)
        val b = checkNotNull(second.obj)
        // The two loads give distinct objects that share one texture, and the second object still
        // reads the "open" animation's 0.5 second duration.
        assertNotSame(a, b)
        assertSame(a.getTexture(), b.getTexture())
        assertEquals(0.5f, b.state.getAnimationDuration("open"), 0f)
    }

    @Test
    fun tooSmallSkeletonDataIsRejected() {
        // The text "idle 1" is too small to be skeleton data, so the task ends cancelled rather
        // than failed, and it has no object.
        val task = load(zipWith("idle 1"), "door.skel")
        runMainUntil { task.isFinished }
        assertTrue(task.isCancelled)
        assertNull(task.obj)
    }

    @Test
    fun aMissingFileFailsTheLoadWithoutAnObject() {
        // The archive holds door.skel but the load asks for missing.skel, so the task fails with
        // fileReadError and produces no object.
        val task = load(zipWith("placeholder skeleton: door\nopen 0.5\n"), "missing.skel")
        runMainUntil { task.isFinished }
        assertNull(task.obj)
        assertEquals("fileReadError", task.error?.errorId)
    }
}
