package yo.alarm.lib

import alarm.Alarm
import rs.core.event.ObservableValue

/**
 * The alarm clock's service: onAlarmStarted goes out when an alarm starts ringing; isForeground
 * is set while the main screen is started.
 */
class AlarmService {
    val onAlarmStarted = ObservableValue<Alarm>()

    @JvmField
    var isForeground = false

    companion object {
        @JvmField
        var isDebug = false
    }
}
