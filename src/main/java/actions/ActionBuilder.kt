package actions

import android.app.PendingIntent

/** A widget button's action: its intent, made when the views are built. */
class ActionBuilder(private val factory: () -> PendingIntent) {
    fun build(): PendingIntent = factory()
}
