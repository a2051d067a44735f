package photo

import android.content.Context

/**
 * The device's store of the user's photo landscapes, in [context]'s storage.
 */
class LandscapeStore(val context: Context)
