package app.weather.settings

open class TaggedText(
	val type: ItemType                  // what kind of item this is
) {
	var tag: String = ""                // "" when none is given
	var content: CharSequence? = null
	var flagged = false

	/**
	 * Omitted tag stays "", content stays null.
	 */
	constructor(type: ItemType, tag: String = "", content: String? = null) : this(type) {
		this.tag = tag
		this.content = content
	}
}
