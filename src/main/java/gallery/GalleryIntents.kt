/*
 * Builds a get-content intent for one image of any type, limited to openable content.
 */
package gallery

import android.content.Intent

object GalleryIntents {
    @JvmStatic
    fun pickImage(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        return intent
    }
}
