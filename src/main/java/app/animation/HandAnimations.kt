package app.animation

/**
 * Names of the village characters' home-out and home-in animations with an item carried in hand.
 */
object HandAnimations {
    private val outAnimations = listOf("home_out/hand_carry_left", "home_out/hand_carry_right")

    /** Home-out carrying on the left ([0]) or on the right ([1]). */
    fun outAnimations(): List<String> = outAnimations

    fun getHandAnimations(): List<String> = outAnimations

    private val inAnimations = listOf("home_in/hand_carry_left", "home_in/hand_carry_right")

    /** Home-in carrying on the left ([0]) or on the right ([1]). */
    fun inAnimations(): List<String> = inAnimations
}
