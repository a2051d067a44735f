package extras

import android.os.Bundle

/**
 * The radar screen's extras for the launcher shortcut: none, so the screen opens at the selected
 * location.
 */
object RadarExtras {
    val extras = Extras()

    class Extras {
        fun toBundle(): Bundle = Bundle()
    }
}
