package app.mood

/**
 * Names of the animations that show a village character's mood: the hand gestures played on the
 * head track, and the ways in and out of the house.
 */
object MoodAnimations {
    private val handAnimations = listOf("hands/aim_left", "hands/forward", "hands/aim_right", "hands/aim_right_high")
    private val homeInAnimations = listOf("home_in/scene", "home_in/happy", "home_in/sad")
    private val homeOutAnimations = listOf("home_out/happy", "home_out/sad", "home_out/calm")

    /** Four hand gestures; [1] is the forward pose the others start from, [3] is reached through [2]. */
    fun getHandAnimations(): List<String> = handAnimations

    val headAnimations: List<String> get() = handAnimations

    /** Walking in: [0] through the scene, [1] and [2] straight in. */
    fun getHomeInAnimations(): List<String> = homeInAnimations

    fun getHomeOutAnimations(): List<String> = homeOutAnimations

    /** Out of the house in a mood: [0] happy, [1] sad, [2] calm. */
    val moodAnimations = homeOutAnimations

    /**
     * Into the house: [0] with the door scene, [1] happy, [2] sad, then the pig's ways in ([5] the
     * pig opens the door from inside).
     */
    val pigAnimations = listOf("home_in/scene", "home_in/happy", "home_in/sad", "home_in/pig", "home_in/pig_out", "home_in/scene_pig2")

    private val colorSlots = listOf("hat", "hat_1", "wite")

    /** The slots whose colour follows the grandpa's skin. */
    fun colorSlots(): List<String> = colorSlots
}
