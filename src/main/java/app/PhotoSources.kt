package app

/**
 * Where the photo of a new photo landscape comes from.
 */
object PhotoSources {
    sealed class ImageSource {
        /**
         * A photo the user picked, took or shared with the app, by its uri.
         */
        class Picked(val uri: String) : ImageSource()

        companion object {
            /**
             * MainFragment's name for a picked photo.
             */
            fun Photo(uri: String): ImageSource = Picked(uri)
        }
    }
}
