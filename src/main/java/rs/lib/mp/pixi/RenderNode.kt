/*
 * Gives CustomDisplayObject the name RenderNode; both mean one class.
 */
package rs.lib.mp.pixi

typealias RenderNode = CustomDisplayObject
