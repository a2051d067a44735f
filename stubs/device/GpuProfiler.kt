// STAND-IN for the GPU benchmark profile of the device (the GPU is a device, and here there is no
// GL): no GPU is known, so getProfile() answers null, as for an unknown GPU.
package device

object GpuProfiler {
    /** A GPU's benchmark [score] (3 and up runs the water effects). */
    class Profile(private val score: Float) {
        fun getScore(): Float = score
    }

    fun getProfile(): Profile? = null
}
