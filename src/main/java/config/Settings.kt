package config

/**
 * Whether the app may schedule and enqueue background works.
 */
object Settings {
    @JvmField
    var canScheduleWork = true

    val enabled: Boolean
        get() = canScheduleWork

    val workEnqueueEnabled: Boolean
        get() = canScheduleWork
}
