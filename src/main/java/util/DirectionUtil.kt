package util

/**
 * Facing directions: 1 is left, 2 is right.
 */
object DirectionUtil {
    const val LEFT = 1
    const val RIGHT = 2

    /** The direction a sign gives: LEFT for a negative one, else RIGHT. */
    fun toDirection(sign: Int): Int = if (sign < 0) LEFT else RIGHT

    /** The direction an index names: LEFT for 1, RIGHT for any other. */
    fun indexToDirection(index: Int): Int = if (index == LEFT) LEFT else RIGHT

    fun invert(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    /**
     * -1 for left, 1 for right.
     */
    fun toSign(direction: Int): Int = if (direction == LEFT) -1 else 1

    fun sign(direction: Int): Int = toSign(direction)

    fun getSide(direction: Int): Int = toSign(direction)

    fun factor(direction: Int): Int = toSign(direction)

    fun directionSign(direction: Int): Int = toSign(direction)

    fun opposite(direction: Int): Int = invert(direction)

    fun reverse(direction: Int): Int = invert(direction)

    /** The way an actor faces once its turn clip, begun facing [direction], has played. */
    fun toFacing(direction: Int): Int = invert(direction)

    /** The facing of a move along [sign]: left for a negative one, else right. */
    fun sideOf(sign: Int): Int = if (sign < 0) LEFT else RIGHT
}
