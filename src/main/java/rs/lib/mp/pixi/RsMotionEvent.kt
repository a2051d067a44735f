/*
 * RsMotionEvent is another name for MotionEvent, one class.
 */
package rs.lib.mp.pixi

typealias RsMotionEvent = MotionEvent
