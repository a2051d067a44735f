package water

import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A boat on a landscape's water. */
open class Vessel(view: LandscapeView, content: DisplayObject) : LandscapeActor(view, content)
