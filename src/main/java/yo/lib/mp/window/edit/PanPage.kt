package yo.lib.mp.window.edit

import app.locale.ErrorMessages

/**
 * The editor step for the part of the photo the screen shows; the user goes on with the next button.
 */
class PanPage : GlPage(ErrorMessages.getString("Pan"))
