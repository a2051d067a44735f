// STAND-IN for the GL driver's capabilities (a device; the GL surface stand-in has no GPU): the
// GPU is never a high-end one.
package rs.lib.mp.pixi

object GlInfo {
    fun isHighEnd(): Boolean = false
}
