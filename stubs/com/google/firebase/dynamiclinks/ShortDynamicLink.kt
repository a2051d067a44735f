// Stand-in for Firebase Dynamic Links' ShortDynamicLink (see FirebaseDynamicLinks.kt).
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?
}
