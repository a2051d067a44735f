package yo.lib.mp.window.edit

import app.locale.ErrorMessages

/**
 * The editor step for where the sky meets the land, drawn over the photo; the user goes on with the next button.
 */
class SkyEdgePage : GlPage(ErrorMessages.getString("Sky Edge"))
