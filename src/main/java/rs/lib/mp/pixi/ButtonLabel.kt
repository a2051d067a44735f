package rs.lib.mp.pixi

/**
 * The container of a button's label: the display object an actor on a button plays in.
 */
open class ButtonLabel : Container()
