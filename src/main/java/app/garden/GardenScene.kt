/*
 * Runs an endless loop of background figures in the garden. A ScriptTimer waits a random delay,
 * and its event picks a man, woman or cat sequence at random. That sequence's own event then
 * schedules the next timer. activeSequence holds whichever script was last started, timer or
 * figure, so hiding, showing and visibility changes act on that one object. The timer and the
 * three tasks are built on first use and then reused, each with its listener attached once. When
 * moment-day flag 1 is set and the weather is special, figures may become skeletons and the timer
 * draws from a separate delay range.
 */
package app.garden

import random.RandomSource
import i5.FloatRange
import math.MathUtil
import math.Vector2
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import script.Script
import script.DelayScript as ScriptTimer
import app.landscape.BaseScene
import app.landscape.LandscapeWindow

class GardenScene : BaseScene {

    companion object {
        /**
         * Range for the wait before each figure under ordinary conditions, drawn through
         * MathUtil.randomIn.
         */
        private val delayRange = FloatRange(500f, 40000f)
        /**
         * Used in place of delayRange only when the skeleton condition holds: day flag 1 together
         * with special weather.
         */
        private val delayRangeAlone = FloatRange(500f, 0f)
        /**
         * Indexed as (size * nextFloat).toInt(), so a draw of 0.6 gives 4 * 0.6 = 2.4, which picks
         * entry 2.
         */
        private val profileNames = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
        /**
         * Front sprites for the woman sequence; a name that begins with "Woman" sets gender 2, any
         * other sets gender 1.
         */
        private val frontNames = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
        private val skeletonNames = arrayOf("Skeleton")
    }
    /**
     * The script now driving the scene: the timer while waiting, or a figure task while one plays.
     * It is null before the first schedule and after onHide.
     */
    private var activeSequence: Script?
    private var timer: ScriptTimer?
    private var manTask: ManTask?
    private var womanTask: WomanTask?
    private var catTask: CatTask?
    private val timerListener: EventListener<Any?>
    /**
     * Attached to each figure task when that task is built, so the end of a figure leads back to
     * scheduleNextEvent.
     */
    private val sequenceListener: EventListener<Any?>

    private val manRunnable: Runnable
    private val womanRunnable: Runnable
    private val catRunnable: Runnable
    constructor(window: LandscapeWindow): super(window) {
        this.activeSequence = null
        this.timer = null
        this.manTask = null as ManTask?
        this.womanTask = null as WomanTask?
        this.catTask = null

        this.manRunnable = object : Runnable {
            override fun run() {
                val landscape = this@GardenScene.window.getLandscape()
                val w = landscape.getView().getWidth()
                // Scale relative to a 225-unit panel: a panel width of 450 gives d = 0.5. It sets
                // sprite scale, and d * w turns fixed offsets into view pixels.
                val d = 225.0f / landscape.getPanelWidth()
                // The ManTask is built and given sequenceListener only once; later runs reuse it.
                var mt = manTask
                if (mt == null) {
                    val stage = landscape.getStage()
                    mt = ManTask(this@GardenScene)
                    manTask = mt
                    mt.init(stage)
                    mt.event.addListener(sequenceListener)
                }
                mt.setActive(isVisibleFlag)
                // Offset of two d*w units below the scene height. If the scene is shorter than
                // 24*d*w the shortfall is added, e.g. 24*d*w = 120 and height 100 add 20.
                var y = 2 * d * w
                if (getHeight() < 24 * d * w) {
                    y += (24 * d * w) - getHeight()
                }
                var name: String = profileNames[(profileNames.size * RandomSource.nextFloat()).toInt()]
                val cw = landscape.getView().getContext()

                var isFlipped = false
                // Skeleton swap: the figure is raised by a random amount up to 10*d*w and mirrored
                // half the time.
                if (cw.getMomentDay().isDayFlagSet(1) && cw.hasSpecialWeather()) {
                    name = skeletonNames[(skeletonNames.size * RandomSource.nextFloat()).toInt()]
                    y -= 10 * d * RandomSource.nextFloat() * w
                    isFlipped = RandomSource.nextFloat() < 0.5
                }
                val go = landscape.getObject(name)
                go.name = name
                go.scaleX = d
                go.scaleY = d
                if (isFlipped) {
                    go.scaleX = -go.scaleX
                }
                go.y = getHeight() + y
                mt.addObject(go)
                // Base speed scaled by view width, with a 5% chance of a second, larger addition.
                mt.addSpeed(MathUtil.randomRange(10f, 10f) * w)
                if (RandomSource.nextFloat() < 0.05) {
                    mt.addSpeed(MathUtil.randomRange(40f, 40f) * w)
                }
                mt.offset = 0f
                mt.width = getWidth()
                // Half the time the sprite is mirrored again and addSpeed gets the current speed
                // negated, so the walk direction flips.
                if (RandomSource.nextFloat() > 0.5) {
                    go.scaleX = -go.scaleX
                    mt.addSpeed(-mt.speed)
                }
                mt.addSpeed(mt.speed * d)
                // Recorded before start so that onHide and onVisibilityChanged reach the running
                // figure.
                activeSequence = mt
                mt.start()

            }
        }
        this.womanRunnable = object : Runnable {
            override fun run() {
                val landscape = this@GardenScene.window.getLandscape()
                val w = landscape.getView().getWidth()
                val d = 225.0f / landscape.getPanelWidth()
                val stage = this@GardenScene.window.getLandscape().getStage()
                var wt = womanTask
                if (wt == null) {
                    wt = WomanTask(this@GardenScene)
                    womanTask = wt
                    wt.init(stage)
                    wt.event.addListener(sequenceListener)
                }
                wt.setActive(isVisibleFlag)
                var name: String = (frontNames[(frontNames.size * RandomSource.nextFloat()).toInt()])
                // indexOf == 0 means the name starts with "Woman". Gender is set from the front
                // name before any skeleton swap, so a skeleton keeps it.
                val woman = name.indexOf("Woman") == 0
                wt.setGender(if (woman) 2 else 1)
                // One d*w unit of offset here, where the man uses two, with the same correction
                // for short scenes.
                var y = d * w
                if (getHeight() < 24 * d * w) {
                    y += (24 * d * w) - getHeight()
                }
                val weather = this@GardenScene.window.getLandscape().getWeather()
                wt.setFlipped(false)
                if (weather.getMomentDay().isDayFlagSet(1) && weather.hasSpecialWeather()) {
                    name = skeletonNames[(skeletonNames.size * RandomSource.nextFloat()).toInt()]
                    if (RandomSource.nextFloat() < 0.5) {
                        wt.setFlipped(true)
                    }
                }
                val woman2 = landscape.getObject(name)
                wt.setScale(d)
                wt.setObject(woman2)
                wt.setOffset(0.0f)
                wt.setWidth(getWidth())
                wt.setY(getHeight() + y)
                // Re-applies the task's current facing after the new object and scale are set.
                wt.setFacing(wt.getFacing())
                activeSequence = wt
                wt.start()
            }
        }
        this.catRunnable = object : Runnable {
            override fun run() {
                val landscape = this@GardenScene.window.getLandscape()
                val stage = this@GardenScene.window.getLandscape().getStage()
                val d = 225.0f / landscape.getPanelWidth()
                var t = catTask
                if (t == null) {
                    t = CatTask(this@GardenScene)
                    t.init(stage)
                    t.event.addListener(sequenceListener)
                    catTask = t
                }
                t.setActive(isVisibleFlag)
                val go = this@GardenScene.window.getLandscape().getObject("CatShadow")
                go.scaleX = d
                go.scaleY = d
                // The cat shadow is mirrored half the time, and its speed is set to 0.
                if (RandomSource.nextFloat() > 0.5) {
                    go.scaleX = -go.scaleX
                }
                t.`object` = go
                t.speed = 0f
                t.width = getWidth()
                // Placed one sprite height below the scene height, using DisplayUtil's height of
                // the shadow object.
                t.y = getHeight() + DisplayUtil.getHeight(go)
                t.height = getHeight()
                activeSequence = t
                t.start()
            }
        }

        // Registers with the window and starts hidden; the loop begins only once visibility or
        // onShow schedules it.
        window.addScene(this)
        setVisible(false)
        this.timerListener = object: EventListener<Any?> {
            // A timer event places a random figure unless the script reports finished, which moves
            // the loop from waiting to playing.
            fun onScriptEvent(e: Script.ScriptEvent) {
                if (e.script.finished) {
                    return
                }
                placeRandomActor()
            }

            override fun onEvent(event: Any?) = onScriptEvent(event as Script.ScriptEvent)


        }
        this.sequenceListener = object :EventListener<Any?> {
            // A figure event restarts the timer unless the script reports finished, closing the
            // loop.
            fun onScriptEvent(e: Script.ScriptEvent) {
                if (e.script.finished) {
                    return
                }
                scheduleNextEvent()
            }

            override fun onEvent(event: Any?) = onScriptEvent(event as Script.ScriptEvent)
        }


    }

    /**
     * Only starts the loop when nothing is active, so a second timer chain is never started
     * alongside a running one.
     */
    override fun onShow() {
        if (isVisibleFlag && activeSequence == null) {
            scheduleNextEvent()
        }
    }

    /**
     * Drops the timer after removing its listener, so the next scheduleNextEvent builds a fresh
     * one. A running sequence is stopped and cleared.
     */
    override fun onHide() {
        val t = timer
        if (t != null) {
            t.event.removeListener(timerListener)
            timer = null
        }
        val s = activeSequence
        if (s != null) {
            if (s.isRunning) s.stop()
            activeSequence = null
        }
    }

    /**
     * Plays a figure sound, then reports the key as not consumed.
     */
    override fun handleBackKey(isMenu: Boolean): Boolean {
        playSound(isMenu)
        return false
    }

    /**
     * Fires when activation changed
     */
    override fun onVisibilityChanged(value: Boolean) {
        // Scheduling comes first, so a timer just started here also receives the new active value.
        if (value && activeSequence == null) {
            scheduleNextEvent()
        }
        activeSequence?.setActive(value)
    }

    /**
     * Sound plays only for a non-menu key while the woman or cat sequence is active; the man and
     * the timer give none. Pan maps the scene origin across the view: x / viewWidth * 2 - 1 gives
     * -1 at the left edge and +1 at the right, e.g. x 300 in 1200 gives -0.5.
     */
    private fun playSound(isMenu: Boolean) {
        val s = activeSequence ?: return
        val view = this.window.getLandscape().getView()
        val sp = view.getContext().getSoundPlayer() ?: return

        var sound: String? = null
        if (!isMenu) {
            if (s === womanTask) {
                sound = MathUtil.pick(checkNotNull((s as WomanTask).getFrontNames()))
            } else if (s === catTask) {
                sound = MathUtil.pick(CatTask.names())
            }
        }
        if (sound == null) return
        val e = localToGlobal(Vector2(0f, 0f))
        val localE = view.getRoot().globalToLocal(e)
        val pan = (localE.values()[0] / view.getViewWidth() * 2 - 1)
        sp.play("core/" + sound, 1f, pan, 0)
    }

    /**
     * Reuses or builds the timer, syncs its active flag with visibility, and picks a delay. The
     * skeleton condition switches the delay to delayRangeAlone.
     */
    private fun scheduleNextEvent() {
        val cw = this.window.getLandscape().getWeather()
        var t = this.timer
        if (t == null) {
            val stage = this.window.getLandscape().getStage()
            t = ScriptTimer(1000)
            t.init(stage)
            t.event.addListener(timerListener)
            this.timer = t
        }
        t.setActive(isVisibleFlag)
        val dr = MathUtil.randomIn(delayRange).toLong()
        t.setDelay(if (cw.getMomentDay().isDayFlagSet(1) && cw.hasSpecialWeather()) MathUtil.randomIn(delayRangeAlone).toLong() else dr)
        this.activeSequence = t
        t.start()
    }

    /**
     * One draw splits the choice: below 0.8 is the man (80%), 0.8 to 0.9 the woman, and the rest
     * the cat, so 0.85 picks the woman.
     */
    private fun placeRandomActor() {
        val d1 = RandomSource.nextFloat()
        (if (d1 < 0.8) manRunnable else if (d1 < 0.9) womanRunnable else catRunnable).run()
    }

}
