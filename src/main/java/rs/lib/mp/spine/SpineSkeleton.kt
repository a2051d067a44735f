package rs.lib.mp.spine

/**
 * The pose side of a Spine object: its skin and its setup pose.
 */
class SpineSkeleton {
    var skin: String? = null
        @JvmName("skinValue") set(value) {
            field = value
            isSetupPose = false
        }
    var isSetupPose = true
        private set

    fun setSkin(name: String) {
        skin = name
        isSetupPose = false
    }

    fun setToSetupPose() {
        isSetupPose = true
    }
}
