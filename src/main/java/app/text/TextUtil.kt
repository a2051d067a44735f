package app.text

object TextUtil {
    /** [name] seen from the other side: every "left" becomes "right" and every "right" "left". */
    fun mirrorSide(name: String): String =
        name.split("left").joinToString("right") { it.replace("right", "left") }
}
