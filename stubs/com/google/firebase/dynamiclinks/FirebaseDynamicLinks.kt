// Stand-in for Firebase Dynamic Links (not served; the service itself is closed): the short-link
// request fails as it does when the service is unavailable, so callers take their no-short-link
// path.
package com.google.firebase.dynamiclinks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
