/*
 * Runs a chain of child scripts for one spine actor. Each public start call waits for the actor to
 * load, then runs a RoadEventActor, PlayerIntroScript or FarewellScript. Every child's completion
 * starts a DelayScript on the landscape ticker, and when the delay ends a RoadEventActor with a
 * random mode from 0 to 4 runs, whose completion starts the next delay. doStart opens the cycle
 * with a delay, and the isCancelled and isRunning checks end it.
 */
package app.cat

import app.actor.SpineActor
import app.scene.HomeLandscape
import rs.lib.mp.gl.actor.ActorScript
import app.core.AppContext
import app.core.DebugFlags
import script.DelayScript
import script.Script
import kotlin.random.Random

class VillageIntroScript(private val spineActor: SpineActor) : ActorScript(spineActor) {

    /**
     * The generator is seeded from AppContext.getRandomSeed the first time it is needed and is
     * then reused by every pick.
     */
    private val lazyRandom = lazy { createRandom() }

    private val landscapeView = spineActor.landscapeView
    private val villageLandscape = (landscapeView.getLandscape() as HomeLandscape).life
    private val landscapeStage = villageLandscape.getStage()

    private val shakeListener: Script.Callback =
        Script.Callback { script: Script ->
            onShakeDone()
        }

    private val doneListener: Script.Callback =
        Script.Callback { script: Script ->
            onAnimationDone()
        }

    private fun getRandom(): Random {
        return lazyRandom.value
    }

    private fun createRandom(): Random {
        return Random(AppContext.getRandomSeed())
    }

    fun playRandomOneShot() {
        // nextInt(2) yields mode 0 or 1, the two modes that place the actor at a stage edge.
        playAction(getRandom().nextInt(2))
    }

    fun startDefault() = playRandomOneShot()

    fun startAction() = playIntro()

    fun startTurns() = playFarewell()

    fun playAction(mode: Int) {
        spineActor.runWhenLoaded { queueActorOp(mode) }
    }

    fun playFarewell() {
        spineActor.runWhenLoaded {
            queueFarewell()
        }
    }

    private fun queueFarewell() {
        val op = FarewellScript(spineActor)
        runScript(op, doneListener)
    }

    fun playIntro() {
        spineActor.runWhenLoaded { queueIntroOp() }
    }

    private fun queueIntroOp() {
        val op = PlayerIntroScript(spineActor)
        runScript(op, doneListener)
    }

    private fun queueActorOp(mode: Int) {
        val script = RoadEventActor(spineActor, mode)
        runScript(script, doneListener)
    }

    private fun onAnimationDone() {
        scheduleIdleTimer()
    }

    private fun onShakeDone() {
        tryShake()
    }

    private fun scheduleIdleTimer() {
        if (isCancelled || !isRunning) return
        // The delay argument is drawn from 25000 to 34999 and is driven by the landscape context's
        // ticker.
        val waitOp = DelayScript(getRandom().nextLong(25000L, 35000L))
        waitOp.setTicker(landscapeView.getContext().ticker)
        runScript(waitOp, shakeListener)
    }

    private fun tryShake() {
        if (isCancelled || !isRunning) return
        // With idleDisabled set, no new script starts, so the chain stops here.
        if (DebugFlags.idleDisabled) {
            return
        }
        spineActor.runWhenLoaded { queueRandomPlay() }
    }

    private fun queueRandomPlay() {
        // Modes 2 to 4 match no placement branch in RoadEventActor's start.
        val mode = getRandom().nextInt(5)
        val script = RoadEventActor(spineActor, mode)
        runScript(script, doneListener)
    }

    override fun doStart() {
        scheduleIdleTimer()
        super.doStart()
    }
}
