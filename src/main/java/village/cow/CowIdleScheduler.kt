/*
 * Spawns cows in a repeating cycle of child scripts. doStart arms a 25 to 35 second timer, and
 * when that timer finishes, scheduleIdle spawns a CowActor once the actor is loaded. The cow's
 * finish then arms the next timer.
 */
package village.cow

import app.core.AppContext
import app.core.DebugFlags
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import script.Script
import script.DelayScript as TimerScript
import app.actor.SpineActor
import app.scene.HomeLandscape as VillageLandscape

class CowIdleScheduler(private val spineActor: SpineActor): ActorScript(spineActor) {
    override val actor: SpineActor get() = spineActor
    private val landscape = actor.landscapeView
    private val villageLandscape = (landscape.getLandscape() as VillageLandscape).getLife()
    private val container = villageLandscape.getContainer()
    /**
     * Seeded from the current time on first use; shared by the spawn type and timer delay picks.
     */
    private val randomDelay by lazy { createRandomDelay() }
    
    private val idleListener = object : Script.Callback {
        override fun onFinish(s: Script) {
            runIdle(this@CowIdleScheduler)
        }
    }
    
    private val playListener = object : Script.Callback {
        override fun onFinish(s: Script) {
            runPlay(this@CowIdleScheduler)
        }
    }

    val activeScript: Script?
        get() = childScript

    @JvmName("getActiveScriptFn") fun getActiveScript(): Script? = activeScript

    companion object {
        private fun createRandomDelay() = Random(AppContext.currentTimeMillis())

        private fun runIdle(d: CowIdleScheduler) {
            d.scheduleIdle()
        }

        private fun runPlay(d: CowIdleScheduler) {
            d.schedulePlay()
        }

        private fun spawnCow(d: CowIdleScheduler, start: Int, actor: SpineActor) {
            val cow = CowActor(d.actor, start)
            d.startChild(cow, d.playListener)
        }
    }

    fun spawnIdle() {
        // nextInt(3) gives 0, 1 or 2, matching CowActor's TYPE_FIELD_LEFT, TYPE_FIELD_RIGHT and
        // TYPE_MILK.
        spawnCowAt(randomDelay.nextInt(3))
    }

    fun startAction() = spawnIdle()

    fun spawnCowAt(type: Int) {
        actor.runWhenLoaded { spawnCow(this, type, it) }
    }

    private fun schedulePlay() {
        // The upper bound is exclusive, so the delay is 25000 to 34999 ms on the landscape ticker.
        val play = TimerScript(randomDelay.nextLong(25000L, 35000L))
        play.setTicker(landscape.getContext().ticker)
        startChild(play, idleListener)
    }

    private fun scheduleIdle() {
        // When the scheduler is cancelled or not running, or life is disabled, no cow spawns and
        // no timer is armed, so the cycle ends here.
        if (isCancelled || !isRunning || DebugFlags.isLifeDisabled) return
        spawnIdle()
    }

    override fun doStart() {
        schedulePlay()
        super.doStart()
    }
}
