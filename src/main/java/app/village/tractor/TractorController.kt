/*
 * Spawns tractors in the village on a random schedule, holding off while the horse is walking.
 * doStart begins a random delay; when it ends, checkAndWalk either waits another delay or builds a
 * TractorActor from the loaded spine actor and runs it as a sub-script, whose listener starts the
 * next delay. Delays and entry sides all come from one Random seeded by AppContext.getSeed(), so
 * the same seed gives the same sequence.
 */
package app.village.tractor

import app.actor.SpineActor
import app.core.AppContext
import app.core.DebugFlags
import horse.HorseController as ScriptHorseController
import rs.lib.mp.gl.actor.ActorScript
import script.DelayScript
import script.Script
import app.scene.HomeLandscape as VillageLandscape
import app.scene.VillageLifePart
import kotlin.random.Random
import kotlin.random.nextInt

class TractorController(private val spineActor: SpineActor) : ActorScript(spineActor) {
    private val landscapeView = spineActor.landscapeView

    /**
     * Resolved on first use; the landscape must be the village landscape type or the cast fails.
     */
    private val landscapeLazy = lazy { createLandscape(this) }
    private val dataLazy: Lazy<Random> = lazy {
        createData()
    }

    private val landscape: VillageLifePart
        get() = landscapeLazy.value
    private val data: Random
        get() = dataLazy.value
    private val horseScript
        get() = this.landscape.horseActor.script as ScriptHorseController

    private val endListener = object : Script.Listener {
        override fun onScriptEvent(e: Script) {
            onScriptEnd(this@TractorController)
        }
    }
    private val startListener = object : Script.Listener {
        override fun onScriptEvent(e: Script) {
            onScriptStart(this@TractorController)
        }
    }

    fun spawnTractor(mode: Int = 0) {
        // 0 enters from the left edge, 1 from the right; see TractorActor.doStart.
        val startType = data.nextInt(2)
        addTractorAt(startType, mode)
    }

    fun startDrive(mode: Int = 0) = spawnTractor(mode)

    override fun doStart() {
        startWalk()
        super.doStart()
    }

    private fun addTractorAt(startType: Int, mode: Int) {
        spineActor.runWhenLoaded {
            createTractor(startType, mode, this, it)
        }
    }

    private fun startWalk() {
        // The delay is drawn from the inclusive range 240000..900000 and counted on the renderer's
        // ticker.
        val script = DelayScript(data.nextInt(spawnInterval))
        script.setTicker(this.landscapeView.renderer.ticker)
        runSubScript(script, endListener)
    }

    private fun checkAndWalk() {
        // Ends the cycle: once cancelled, not running or in test mode, neither a delay nor a
        // tractor is scheduled again.
        if (isCancelled || !isRunning || DebugFlags.isTestMode) return

        // A walking horse postpones the tractor by a fresh delay instead of skipping it.
        if (horseScript.isWalking()) {
            startWalk()
        } else {
            spawnTractor()
        }
    }

    companion object {
        private val spawnInterval = IntRange(240000, 900000) // 4 - 15 minutes in ms
        private fun onScriptStart(controller: TractorController) {
            controller.startWalk()
        }

        private fun onScriptEnd(controller: TractorController) {
            controller.checkAndWalk()
        }

        private fun createData(): Random {
            return Random(AppContext.getSeed())
        }

        private fun createLandscape(controller: TractorController): VillageLifePart {
            return (controller.landscapeView.getLandscape() as VillageLandscape).life
        }

        private fun createTractor(startType: Int, mode: Int, controller: TractorController, loadedActor: SpineActor) {
            val actor = TractorActor(loadedActor, startType, mode)
            // startListener begins a new delay when this sub-script reports, which keeps the cycle
            // going.
            controller.runSubScript(actor, controller.startListener)
        }
    }
}
