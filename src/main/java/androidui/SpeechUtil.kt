package androidui

import android.content.Intent
import android.speech.RecognizerIntent

object SpeechUtil {
    /**
     * A free-form speech recognizer intent; the results come back as RecognizerIntent.EXTRA_RESULTS.
     */
    @JvmStatic
    fun createRecognizerIntent(): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
