package village.cat

import app.actor.SpineActor
import app.cat.FarewellScript
import app.cat.PlayerIntroScript
import app.cat.VillageIntroScript
import app.core.DebugFlags
import app.scene.HomeLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * With the cat enabled, the village's "cat" action makes the cat play its one-time intro
 * (not the endless farewell walk).
 */
class CatActionTest : AppStart(firstStart = false) {

    @Test
    fun theCatActionPlaysTheCatsIntro() {
        DebugFlags.catEnabled = true
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        win.glThreadController.post { life.runScriptAction("cat") }
        // The cat joins the village's container once it is loaded, and its run starts then.
        val run = {
            val cat = life.getContainer().getChildByNameOrNullRecursive("cat") as SpineActor?
            (cat?.getScript() as? VillageIntroScript)?.childScript
        }
        device.runUntil { run().let { it is PlayerIntroScript || it is FarewellScript } }
        assertTrue("the cat runs ${run()}", run() is PlayerIntroScript)
    }
}
