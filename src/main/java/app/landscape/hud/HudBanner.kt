package app.landscape.hud

import app.control.Control

/** The banner strip of the HUD; it fades with the HUD. */
class HudBanner : Control()
