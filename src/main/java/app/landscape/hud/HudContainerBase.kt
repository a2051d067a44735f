package app.landscape.hud

import app.control.Control
import app.landscape.LandscapeNest
import landscape.LandscapeContent

/**
 * The base of a HUD screen: a control over the [landscapeNest] the HUD shows its landscape in.
 */
abstract class HudContainerBase : Control() {
    lateinit var landscapeNest: LandscapeNest

    /** The landscape in the nest. */
    @get:JvmName("landscapeValue")
    val landscape: LandscapeContent
        get() = landscapeNest.landscape

    fun getLandscape(): LandscapeContent = landscape

    fun getNest(): LandscapeNest = landscapeNest
}
