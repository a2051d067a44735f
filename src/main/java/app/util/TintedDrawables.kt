package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object TintedDrawables {
    /**
     * A copy of the drawable [resourceId], tinted with [tint] (ARGB).
     */
    @JvmStatic
    fun create(context: Context, resourceId: Int, tint: Int): Drawable {
        val drawable = checkNotNull(ContextCompat.getDrawable(context, resourceId)).mutate()
        drawable.setTint(tint)
        return drawable
    }
}
