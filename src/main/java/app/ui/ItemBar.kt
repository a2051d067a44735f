package app.ui

import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A bar of [AuthorWindow] items over a landscape's [context] (its location set): each item is
 * [itemHeight] tall and shows the location again on each change of it.
 */
class ItemBar(@JvmField val context: LandscapeContext) {
    val view = Container()
    private val items = ArrayList<AuthorWindow>()
    private val locationListener = { _: DeltaEvent -> items.forEach { it.updateText() } }

    var itemHeight = 0f
        set(value) {
            field = value
            items.forEach { it.updateSize() }
        }

    init {
        context.location.onChange.add(locationListener)
    }

    fun add(item: AuthorWindow) {
        item.attach(this)
        items.add(item)
        view.addChild(item.getView())
        item.updateSize()
        item.updateText()
    }

    fun dispose() {
        context.location.onChange.remove(locationListener)
        items.forEach { it.onDispose() }
        items.clear()
        view.dispose()
    }
}
