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

    fun setVolume(value: Float) {
        volume = value
    }

    fun dispose() {
        for (sound in sounds.values) sound.dispose()
        sounds.clear()
    }
}
