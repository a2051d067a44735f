package app.core

import rs.core.event.ObservableValue

/**
 * What kind of device the app runs on; tvStatus tells when the TV status is known or changes.
 */
object DeviceFlags {
    @JvmField
    var isTv = false

    @JvmField
    val tvStatus = ObservableValue<Boolean>()
}
