package app.weather.settings

import app.weather.settings.TaggedText as ListItem

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var subtitle: String = ""
    var expanded = false

    /** The header's button (the stations map) and its label. */
    var buttonShown = false
    var buttonLabel: String? = null

    fun setButtonVisible(value: Boolean) {
        buttonShown = value
    }

    fun setButtonText(value: String) {
        buttonLabel = value
    }

    init {
        // The title goes into the content; subtitle starts empty and the header starts collapsed.
        content = title
    }
}
