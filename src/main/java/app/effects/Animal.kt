package app.effects

import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** An animal of a landscape scene, of the size its [Params] give. */
open class Animal(view: LandscapeView, content: DisplayObject, private val params: Params) : LandscapeActor(view, content) {
    class Params(private val size: Int) {
        fun getSize(): Int = size
    }

    fun getParams(): Params = params

    fun getScene(): LandscapeView = landscapeView
}
