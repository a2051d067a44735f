package header

import app.control.Control

/** The HUD's header: the location, the time and the weather at the top. */
class HeaderController {
    val view = Control()
}
