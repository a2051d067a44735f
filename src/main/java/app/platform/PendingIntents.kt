package app.platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The app's pending intents; each is immutable, as Android 12 and later require a mutability flag.
 */
object PendingIntents {
    @JvmStatic
    fun activityIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)

    @JvmStatic
    fun create(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        activityIntent(context, requestCode, intent, flags)

    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent = activityIntent(context, requestCode, intent, flags)

    @JvmStatic
    fun broadcastIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)
}
