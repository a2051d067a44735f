package app.garden

import rs.lib.mp.pixi.DisplayObject

/**
 * A profile walker (or a skeleton) crossing the garden.
 */
class ManTask(scene: GardenScene) : GardenTask(scene) {
    fun addObject(value: DisplayObject) {
        `object` = value
    }

    /** Sets the walking speed (the scene sets it, negates it and scales it in turn). */
    fun addSpeed(value: Float) {
        speed = value
    }
}
