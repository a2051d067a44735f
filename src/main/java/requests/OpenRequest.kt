package requests

import bundle.Arguments

/**
 * A view model's request to open a screen: [id] names the screen (and its result's request code),
 * [args] are its arguments.
 */
class OpenRequest(val id: Int, val args: Arguments)
