package text

import rs.lib.mp.pixi.DisplayObject

/** A line of text in one [style]. */
class TextField(val style: TextStyle) : DisplayObject() {
    var text = ""
        private set

    fun setText(value: String) {
        text = value
    }
}
