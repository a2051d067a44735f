package app.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * An item of an [ItemBar]: the bar sizes it to its item height
 * ([updateSize]) and has it show the location ([updateText]).
 */
abstract class AuthorWindow {
    private var controller: ItemBar? = null

    /** The bar the item is in. */
    fun getController(): ItemBar = controller ?: error("the item is in no bar")

    abstract fun getView(): DisplayObject

    abstract fun updateText()

    abstract fun updateSize()

    abstract fun onDispose()

    internal fun attach(bar: ItemBar) {
        controller = bar
    }
}
