package yo.lib.mp.window.edit

import app.locale.ErrorMessages

/**
 * The editor step for the new landscape as it will show; the user goes on with the next button.
 */
class PreviewPage : GlPage(ErrorMessages.getString("Preview"))
