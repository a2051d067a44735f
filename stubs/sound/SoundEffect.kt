package sound

/**
 * STAND-IN for a sound the device plays (sound playback is a device). It plays nothing: it keeps
 * what the code sets (loops, pan, volume) and whether it is playing.
 */
class SoundEffect(val name: String) {
    /** -1 repeats forever. */
    var loops = 0
        private set
    var pan = 0f
        private set
    var volume = 1f
        private set
    var isPlaying = false
        private set
    var isDisposed = false
        private set

    fun setLoops(value: Int) {
        loops = value
    }

    fun setPan(value: Float) {
        pan = value
    }

    fun setVolume(value: Float) {
        volume = value
    }

    fun play() {
        if (!isDisposed) isPlaying = true
    }

    fun stop() {
        isPlaying = false
    }

    fun dispose() {
        stop()
        isDisposed = true
    }
}
