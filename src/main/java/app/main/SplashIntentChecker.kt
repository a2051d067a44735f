package app.main

import android.content.Intent

/**
 * Tells the intents that open the app for something in particular (a widget, a notification, an
 * alarm or a link: any start other than the launcher's plain one); no post-splash ad is shown in
 * their way.
 */
object SplashIntentChecker {
    fun isSplashIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        if (intent.action != Intent.ACTION_MAIN) return true
        return intent.data != null || (intent.extras?.isEmpty == false)
    }
}
