package app.landscape.hud

import app.control.Control

/** The strip behind the system status bar. */
class HudStatusBar : Control()
