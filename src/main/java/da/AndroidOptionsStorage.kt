package da

import yo.core.options.OptionsStorage

/**
 * The options storage of the Android host: the options file in the app's files folder.
 */
class AndroidOptionsStorage : OptionsStorage()
