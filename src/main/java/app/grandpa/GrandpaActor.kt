package app.grandpa

import app.actor.SpineActor
import app.scene.BenchSeats
import app.scene.VillageLifePart
import village.cow2.CowController
import village.cow2.GrandmaBench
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

/*
 * The same for the grandpa's bench (GrandpaBench): the bench's seats, the grandma who shares it,
 * and whether her brain can take up a scene with him (she is sitting on the bench).
 */
val VillageLifePart.benchSeats: BenchSeats get() = getBench()

/** The same for the chicken feed (GrandpaBenchChickenFeed): the bench's seats, the grandma beside him. */
val VillageLifePart.benchPlaces: BenchSeats get() = getBench()

val VillageLifePart.bench: SpineActor get() = getBenchNeighbor()

val VillageLifePart.mainActor: SpineActor get() = grandmaActor

fun CowController.canInteract(): Boolean = currentScript is GrandmaBench
