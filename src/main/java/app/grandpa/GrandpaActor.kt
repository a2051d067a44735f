package app.grandpa

import app.actor.SpineActor
import app.scene.VillageLifePart
import math.Vector2
import kotlin.random.Random

/*
 * The grandpa's fetch game under the names the dog (app/dog/DogActor) and the game itself use.
 */

/** The grandpa's scene the dog plays with: the fetch game. */
typealias GrandpaActor = GrandpaDogPlay

/** Set when the dog leaves in the middle of the game: the game winds down. */
var GrandpaDogPlay.fetchActive: Boolean
    get() = finishing
    set(value) {
        finishing = value
    }

val GrandpaDogPlay.sausageObject: SpineActor? get() = sausageActor

/** The way the dog turns to take the sausage. */
val GrandpaDogPlay.Companion.dogSausageAngle: Int get() = angleOffset

/** Where the dog holds the stick, from its own position (the stick is drawn to it). */
val GrandpaDogPlay.Companion.stickHoldOffset: Vector2 get() = jumpTarget

/** Where the dog drops the stick, beside itself, on the ground. */
val GrandpaDogPlay.Companion.stickDropOffset: Vector2 get() = returnOffset

/** The stick's place in the dog's mouth (its y, in the dog's own scale). */
val GrandpaDogPlay.Companion.stickAttachOffset: Vector2 get() = catchScale

fun VillageLifePart.getDogActor(): SpineActor = dogActor

/** A number from [from] to [to], both included. */
fun Random.nextBetween(from: Int, to: Int): Int = nextInt(from, to + 1)

