package app.sound

import sound.SoundEffect

/**
 * STAND-IN for the device's sound mixer (sound playback is a device). It plays nothing: it hands
 * out one [SoundEffect] per name and keeps the master volume the code sets.
 */
class SoundManager {
    private val sounds = LinkedHashMap<String, SoundEffect>()
    var volume = 1f
        private set

    fun getSound(name: String): SoundEffect = sounds.getOrPut(name) { SoundEffect(name) }

    /** Plays [name] at [volume], panned by [pan] (-1 left .. 1 right), [loops] more times. */
    fun play(name: String, volume: Float, pan: Float, loops: Int) {
        getSound(name).apply {
            setVolume(volume)
            setPan(pan)
            setLoops(loops)
        }.play()
    }

    fun setVolume(value: Float) {
        volume = value
    }

    /** Whether the sounds may play now (the wallpaper is seen) and whether sound is on at all. */
    var isActive = false
        private set
    var isEnabled = true
        private set

    fun setActive(value: Boolean) {
        isActive = value
    }

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    /** The player of the looping sounds; resume() lets them go on (nothing plays). */
    val player = Player()

    class Player {
        var isPaused = false
            private set

        fun pause() {
            isPaused = true
        }

        fun resume(onResumed: Runnable?) {
            isPaused = false
            onResumed?.run()
        }
    }

    fun dispose() {
        for (sound in sounds.values) sound.dispose()
        sounds.clear()
    }
}
