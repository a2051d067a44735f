package app.scene

import horse.HorseController
import landscape.LandscapeLoadTask
import landscape.LandscapeLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.GlSurfaceRule
import testutil.runMainUntil
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class VillageLoadTest {
    @get:Rule
    val gl = GlSurfaceRule()

    @Test
    fun theVillageIsCreatedByItsIdItsPartsAttachOnTheGlThreadAndItsActorsAreBuilt() {
        val context = gl.newHomeContext()
        lateinit var task: LandscapeLoadTask
        gl.onGl {
            task = LandscapeLoader.load(context, NativeLandscapeIds.ID_LANDSCAPE_VILLAGE)
            task.start()
        }
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        val village = task.landscape as HomeLandscape
        assertEquals("assets://landscape/village", village.dirPath)
        // Oxford is in neither Russia nor the CIS.
        assertEquals(RegionTracker.Region.WEST, village.regionTracker.region)
        // The village's Spine objects loaded with it: the house is ready before it shows.
        assertNotNull(village.house.spineObject)
        val life = village.life
        assertFalse(life.isAttached)

        val stage = gl.surface.renderer.stage
        gl.onGl { stage.addChild(village.view) }
        assertTrue(life.isAttached)
        assertSame(stage, life.contentLayer.stage)
        // The actors are built: each loads its skeleton through its Spine load task.
        val actors = listOf(life.grandpaActor, life.dogActor, life.horseActor, life.cowActor, life.grandmaActor)
        // The grandpa, whom the village loads itself, is read, not awaited with runWhenLoaded: each such call dispatches
        // his context signal again, whose hit rect measure clears his track 0 under a scene's walk (the GL thread dies).
        val loaded = java.util.concurrent.atomic.AtomicInteger()
        gl.onGl { for (actor in actors - life.grandpaActor) actor.runWhenLoaded { loaded.incrementAndGet() } }
        runMainUntil {
            var grandpa = false
            gl.onGl { grandpa = life.grandpaActor.spineObject.isLoaded() }
            grandpa && loaded.get() == actors.size - 1
        }
        assertTrue(actors.all { it.spineObject.isLoaded() })
        assertTrue(life.horseActor.getScript() is HorseController)
        assertSame(life.treeActor, life.contentLayer.getChildByNameOrNullRecursive("tree_spn"))
        gl.onGl {
            stage.removeChild(village.view)
            village.dispose()
        }
        assertFalse(life.isAttached)
    }
}
