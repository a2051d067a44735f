package app.ui

import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A bar of [AuthorWindow] items over a landscape's [context] (its location set): each item is
 * [itemHeight] tall.
 */
class ItemBar(@JvmField val context: LandscapeContext) {
    var itemHeight = 0f

    fun add(item: AuthorWindow) {
        item.attach(this)
        item.updateSize()
        item.updateText()
    }
}
