package views

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat

object ViewUtils {
    /** Shows the view, or takes it out of the layout (GONE). */
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The drawable of [resId] in the view's context. */
    fun prepareDrawable(view: View, resId: Int): Drawable? = ContextCompat.getDrawable(view.context, resId)
}
