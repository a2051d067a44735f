package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

/** The app's on/off switch. */
class YoSwitch(context: Context, attrs: AttributeSet?) : Switch(context, attrs)
