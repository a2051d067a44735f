package cd

import app.sound.SoundManager
import fd.WindModel
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The landscape's sounds: its [soundManager] (the village's characters play theirs through it) and
 * the wind's loop, as loud as the wind is strong (full at 15 m/s), playing while started and played.
 */
class SoundController(private val context: LandscapeContext, private val windModel: WindModel) {
    val soundManager = SoundManager()
    private var isPlay = false
    private var isStarted = false

    fun setPlay(value: Boolean) {
        isPlay = value
        update()
    }

    fun start() {
        isStarted = true
        update()
    }

    private fun update() {
        val wind = soundManager.getSound("village/wind")
        wind.setLoops(-1)
        wind.setVolume(Math.min(Math.abs(windModel.speed) / 15f, 1f))
        if (isStarted && isPlay && !wind.isPlaying) wind.play()
        if (!(isStarted && isPlay) && wind.isPlaying) wind.stop()
    }

    fun dispose() {
        isStarted = false
        soundManager.dispose()
    }
}
