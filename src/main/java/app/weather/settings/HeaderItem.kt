package app.weather.settings

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var subtitle: String = ""
    var expanded = false

    init {
        // The title goes into displayName; subtitle starts empty and the header starts collapsed.
        displayName = title
    }
}
