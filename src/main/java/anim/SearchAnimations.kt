package anim

import yo.app.R

/**
 * The location search panel's enter and exit animations.
 */
object SearchAnimations {
    @JvmField
    val ENTER = R.anim.fade_in

    @JvmField
    val EXIT = R.anim.fade_out
}
