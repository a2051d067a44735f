/*
 * A no-argument, no-result callback interface that Kotlin lambdas can implement directly.
 */
package app.core

fun interface GlCallback {
    fun run()
}
