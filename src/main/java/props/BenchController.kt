package props

import landscape.LandscapeView

/**
 * The village bench in [view], where the grandpa and the grandma sit.
 */
class BenchController(private val view: LandscapeView)
