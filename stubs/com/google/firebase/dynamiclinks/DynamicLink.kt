// Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks.kt).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class DynamicLink {
    class Builder internal constructor() {
        /**
         * These setters drop their arguments and return the builder, whereas Firebase's builder
         * keeps them for the link.
         */
        fun setLink(link: Uri): Builder = this

        fun setDomainUriPrefix(prefix: String): Builder = this

        fun setAndroidParameters(parameters: AndroidParameters): Builder = this

        fun setIosParameters(parameters: IosParameters): Builder = this

        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> =
            Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    }

    class AndroidParameters private constructor() {
        class Builder {
            fun setMinimumVersion(version: Int): Builder = this

            fun build(): AndroidParameters = AndroidParameters()
        }
    }

    class IosParameters private constructor() {
        class Builder(bundleId: String) {
            fun build(): IosParameters = IosParameters()
        }
    }
}
