package app.landscape.hud

import rs.lib.mp.ui.UiButton

/** The HUD button that lets the user report the weather outside. */
class ReportWeatherButton : UiButton()
