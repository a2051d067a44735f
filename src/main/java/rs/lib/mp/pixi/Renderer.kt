/*
 * Renderer and MpRenderer are two names of one class.
 */
package rs.lib.mp.pixi

typealias Renderer = MpRenderer
