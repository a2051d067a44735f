package app.main

import android.content.Context
import android.content.Intent
import yo.activity.MainActivity

/**
 * The main screen as the app's notifications and widgets open it.
 */
object AuthorWindow {
    /** An intent that opens the main screen (the launcher activity). */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
}
