/*
 * Gives Container a second name; both names mean one class.
 */
package rs.lib.mp.pixi

typealias DisplayContainer = Container
