package landscape

import rs.core.event.Event

/**
 * A landscape nest swapped its landscape: [previous] went out, [next] came in.
 */
class LandscapeChangeEvent(val previous: LandscapeContent?, val next: LandscapeContent?) : Event("landscapeChange")
