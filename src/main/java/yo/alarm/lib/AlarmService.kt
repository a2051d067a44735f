package yo.alarm.lib

class AlarmService {
    companion object {
        @JvmField
        var isDebug = false
    }
}
