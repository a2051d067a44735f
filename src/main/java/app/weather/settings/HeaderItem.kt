package app.weather.settings

import app.weather.settings.TaggedText as ListItem

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var subtitle: String = ""
    var expanded = false

    init {
        // The title goes into the content; subtitle starts empty and the header starts collapsed.
        content = title
    }
}
