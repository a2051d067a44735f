package app.effects

import landscape.LandscapeView
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * An egg of the egg hunt, shown in a landscape: its [content] holds the egg (a plain cream
 * placeholder, centred on the content's origin), and a tap on it counts [egg] as found.
 */
class EggActor(val egg: EggHuntModel.Egg, view: LandscapeView) : LandscapeActor(view, Container()) {
    private val shape = ColorBox()
    private var clipRect: Rectangle? = null

    init {
        shape.setColor(0xF3E5AB)
        shape.setInteractive(true)
        (content as Container).addChild(shape)
        setSize(WIDTH, HEIGHT)
        onTap.add { egg.find() }
    }

    private fun setSize(width: Float, height: Float) {
        shape.setWidth(width)
        shape.setHeight(height)
        shape.setX(-width / 2f)
        shape.setY(-height / 2f)
    }

    fun getWidth(): Float = shape.getWidth()

    fun getHeight(): Float = shape.getHeight()

    /** Keeps the egg's shape: the width follows. */
    override fun setHeight(value: Float) {
        setSize(value * getWidth() / getHeight(), value)
    }

    /** The part of the egg that shows (above the water line), in the actor's space. */
    fun setClipRect(value: Rectangle) {
        clipRect = value
    }

    fun getClipRect(): Rectangle? = clipRect

    private companion object {
        const val WIDTH = 24f
        const val HEIGHT = 32f
    }
}
