package help

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.main.MainFragment
import rs.core.event.ObservableValue

/**
 * Opens the help page by intent; onClose goes out when the main screen is resumed after it.
 */
class HelpController(private val fragment: MainFragment) {
    private val onClose = ObservableValue<Unit>()
    private var observer: LifecycleEventObserver? = null

    fun onClose(): ObservableValue<Unit> = onClose

    fun open() {
        var paused = false
        val resumed = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) paused = true
            if (event == Lifecycle.Event.ON_RESUME && paused) {
                removeObserver()
                onClose.dispatch(Unit)
            }
        }
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL)))
        removeObserver()
        observer = resumed
        fragment.lifecycle.addObserver(resumed)
    }

    private fun removeObserver() {
        observer?.let { fragment.lifecycle.removeObserver(it) }
        observer = null
    }

    fun dispose() {
        removeObserver()
        onClose.removeAll()
    }

    companion object {
        /** The app's help pages (an address of our choosing). */
        const val HELP_URL = "https://help.service.example/"
    }
}
