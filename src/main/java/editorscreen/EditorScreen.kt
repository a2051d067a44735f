package editorscreen

/**
 * The landscape editor's screens, by the id the editor reads from its EXTRA_SCREEN extra.
 */
enum class EditorScreen(private val id: String) {
    SKY_EDITOR("sky");

    fun id(): String = id
}
