package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The alarm clock's list of alarms; opened with an alarm's uri it shows that alarm.
 */
class AlarmListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Alarms"
    }

    companion object {
        @JvmStatic
        fun open(activity: Activity, alarmUri: Uri?) {
            val intent = Intent(activity, AlarmListActivity::class.java)
            intent.data = alarmUri
            activity.startActivity(intent)
        }
    }
}
