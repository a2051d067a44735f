/*
 * Supplies one shared ViewModelProvider.Factory that builds a new LandscapeOrganizerViewModel on
 * each create call.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import organizer.LandscapeOrganizerViewModel

/**
 * Makes the landscape organizer's view models.
 */
object LandscapeViewModelFactory {
    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A requested class that LandscapeOrganizerViewModel cannot be assigned to fails
            // require with IllegalArgumentException.
            require(modelClass.isAssignableFrom(LandscapeOrganizerViewModel::class.java)) { "Unknown view model $modelClass" }
            return LandscapeOrganizerViewModel() as T
        }
    }

    fun get(): ViewModelProvider.Factory = factory
}
