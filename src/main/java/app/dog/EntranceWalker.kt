package app.dog

import app.actor.SpineActor
import app.scene.VillageLifePart
import app.scene.WalkingActor
import math.Vector2

/** The dog's script as the grandpa's fetch game names it: the village's dog.DogController. */
typealias ScriptDogController = dog.DogController

/**
 * The dog the village runs (DogActor's only kind): it comes into view, and outside the fetch game
 * it sits a while at its place, again and again; during the game the game's events move it.
 * [variant] 4 keeps it out of the game.
 */
class EntranceWalker(actor: SpineActor, val variant: Int) : DogActor(actor) {
    @get:JvmName("isIdleValue")
    val isIdle: Boolean get() = isIdle()

    fun isPettable(): Boolean = isFetching

    /** The dog waits for its skeleton before it takes its commands. */
    override fun doTick(dt: Long) {
        if (spineObject.isLoaded()) super.doTick(dt)
    }

    /** The game's events reach the dog once its skeleton is there (a game picked as the village starts posts first). */
    override fun onEvent(event: Any) {
        if (spineObject.isLoaded()) super.onEvent(event)
    }

    override fun onCommandsEmpty() {
        actor.visible = true
        if (isFetching) return
        addCmd(1009, 1)
        addCmd(4, 5000)
    }
}

/*
 * The village's members under the names DogActor uses (the exits are the ends of the front path
 * and the back node).
 */
val VillageLifePart.frontExits: List<Int> get() = listOf(9, 3)
val VillageLifePart.backExits: List<Int> get() = listOf(15)
val WalkingActor.position: Vector2 get() = getWorldPos()
