package motion

import rs.lib.mp.pixi.DisplayObject
import tween.Tween

object TweenFactory {
    /** A tween of the object's y. */
    fun create(target: DisplayObject): Tween = Tween(target, "y")

    fun createMoveY(target: DisplayObject): Tween = create(target)
}
