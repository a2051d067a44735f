/*
 * Shows one egg-hunt egg in the ocean landscape's sea and moves it through a ticker-driven loop:
 * unseen underwater (DIVE), rising at a random spot (RISE), floating (FLOAT), then sinking (SINK)
 * until hidden again. doAttach builds the actor, adds it and its reflection to the landscape's
 * life and reflection layers and subscribes tick; doDetach undoes all three. submersion runs from
 * 0 (afloat) to 1 (under) and lowers the content by that fraction of the egg's height, while
 * timeLeft counts milliseconds in the timed states.
 */
package app.effects

import math.Vector2
import kotlin.math.PI
import kotlin.math.sin
import landscape.ReflectionLayer
import landscape.LandscapePart
import math.MathUtil
import rs.core.p
import rs.lib.mp.pixi.Rectangle

class OceanEggPart : LandscapePart() {
    private var halfHeight = 0f
    private var submersion = 0f
    private var timeLeft: Long = 0
    private var state = State.DIVE
    lateinit var actor: EggActor
    lateinit var reflection: ReflectionLayer.Item

    fun getLife(): LifeLayer {
        return (getLandscape() as OceanLandscape).life
    }

    private fun getReflectionLayer(): ReflectionLayer {
        return (getLandscape() as OceanLandscape).reflection
    }

    /**
     * The dive starts fully submerged and waits 1000 to 4000 ms before the egg reappears.
     */
    private fun startDiving() {
        submersion = 1f
        timeLeft = MathUtil.randomLong(1000L, 4000L)
    }

    /**
     * Floating holds the egg at the surface for 500 to 1500 ms.
     */
    private fun startFloating() {
        submersion = 0f
        timeLeft = MathUtil.randomFloat(500f, 1500f).toLong()
    }


    private fun setState(state: State) {
        this.state = state

        if (state == State.DIVE) {
            startDiving()
        }
        if (state == State.FLOAT) {
            startFloating()
        }
    }

    private fun placeEgg() {
        val egg = actor

        egg.setWorldZ(MathUtil.randomFloat(70f, 150f));

        // place randomly on the screen
        val oldX = getLife().getContainer().globalToLocal(Vector2(0f, 0f)).toArray()[0]
        // oldX and endX are the left and right viewport edges in the life container's coordinates;
        // the egg is kept one egg width inside each edge.
        val endX = getLife().getContainer().globalToLocal(Vector2(getViewport().getWidth(), 0f)).toArray()[0]

        egg.setScreenX(
            MathUtil.randomFloat(
                oldX + egg.getWidth(), endX - egg.getWidth()
            )
        )
        // The egg shows where the view's camera projects its place on the sea.
        egg.setX(egg.getScreenX())
        egg.setY(egg.getScreenY())

    }

    private fun tick(dt: Long) {
        val egg = this.actor
        if ((egg.parent == null)) throw IllegalStateException("Check failed.")

        val partDt = getStage().getRenderer().ticker.deltaMs
        val nowT = getStage().getRenderer().ticker.timeMs

        // bob up and down and sway while on the surface
        val deltaRad1 = (nowT % 2000).toFloat() * PI.toFloat() / 2000
        val newY = halfHeight + 0.05f * egg.getHeight() * sin(deltaRad1) + egg.getHeight() * submersion
        egg.content.setY(newY)

        val deltaRad2 = (nowT % 3000).toFloat() * PI.toFloat() * 2f / 3000
        egg.content.setRotation(sin(deltaRad2) * (PI / 32).toFloat())

        when (state) {
            State.DIVE -> {
                timeLeft -= partDt
                if (timeLeft < 0) {
                    timeLeft = 0
                    egg.setVisible(true)
                    placeEgg()
                    setState(State.RISE)
                }
            }

            State.FLOAT -> {
                timeLeft -= partDt
                if (timeLeft < 0L) {
                    timeLeft = 0
                    setState(State.SINK)
                }
            }

            State.RISE -> {
                // Rising from fully under takes 3000 ms of ticker time; at 16 ms a tick,
                // submersion drops by about 0.0053 per tick.
                submersion -= partDt.toFloat() / 3000f
                if (submersion < 0) {
                    submersion = 0f
                    setState(State.FLOAT)
                }
            }

            State.SINK -> {
                // Sinking speeds up with depth: a 16 ms tick adds 0.0032 at submersion 0 and
                // 0.0192 at 0.5.
                submersion += partDt * (1 + 10 * submersion) / 5000f

                if (submersion > 1f) {
                    submersion = 1f
                    egg.setVisible(false)
                    setState(State.DIVE)
                }
            }
        }

    }

    override fun doDetach() {
        p("OceanEggPart.doDetach()")
        val egg = this.actor
        if (egg.parent != null) {
            this.getLife().getContainer().removeChild(egg)
        }
        getStage().getRenderer().ticker.onTick.remove(::tick)
        getReflectionLayer().remove(this.reflection)
    }


    override fun doAttach() {
        p("OceanEggPart.doAttach()")
        val scale = 2.0f

        // EGG
        val egg = this.getModel().eggHunt.getEgg(15)
        val actor = EggActor(egg, this.getActorContext())
        actor.setName("egg1")
        actor.setRotation(0f)
        actor.setScale(2f)
        val h = 2f
        // The width is read before setHeight. With scale 2 and h 2, the rectangle starts one width
        // left of the origin, spans two widths, and covers one height above the origin.
        actor.setClipRect(Rectangle(-actor.getWidth() * scale / h, -actor.getHeight(), actor.getWidth() * scale, actor.getHeight()))
        actor.setHeight(35.8f)
        // halfHeight is the content's resting y, to which tick adds the bob and submersion
        // offsets.
        halfHeight = actor.getHeight() * 0.5f
        actor.content.setY(halfHeight)
        this.actor = actor

        this.getLife().getContainer().addChild(this.actor)

        this.reflection = ReflectionLayer.Item(this.actor)
        reflection.setAlpha(0.4f)
        getReflectionLayer().add(reflection)

        getStage().getRenderer().ticker.onTick.add(::tick)
        // Only an attach in DIVE state primes the timer; in any other state the current cycle goes
        // on.
        if (state == State.DIVE) startDiving()
    }

    enum class State {
        SINK, RISE, FLOAT, DIVE
    }
}
