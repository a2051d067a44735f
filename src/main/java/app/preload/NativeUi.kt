package app.preload

import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * The native (Android) side of a window: the screens and dialogs the GL window opens over itself.
 */
interface NativeUi {
    enum class Action {
        DeleteLandscape,
        DuplicateLandscape
    }

    /**
     * Opens the landscape organizer; [callback] gets its LandscapeOrganizerResult when it closes.
     */
    fun openLandscapeOrganizer(action: String?, surprise: Map<*, *>?, callback: (Any) -> Unit)

    /**
     * Asks how the geo location's landscape is bound; [callback] gets the chosen binding kind.
     */
    fun showGeoLandscapeBindingDialog(model: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit)

    fun sendMail(email: String, subject: String, body: String)

    /**
     * The landscape wizard has made its landscape.
     */
    fun notifyComplete()

    fun createDialog(): WindowDialog

    /**
     * Reads the photo of [source] in [format]; [callback] gets it, or null when there is none.
     */
    fun pickImage(source: app.PhotoSources.ImageSource, format: photo.PickedPhoto.Format, callback: (photo.PickedPhoto?) -> Unit)
}
