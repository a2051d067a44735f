/*
 * Listens to the accelerometer only while setEnabled and setRunning both last received true;
 * update() registers the listener when that becomes true and unregisters it when either turns
 * false. Each reading's magnitude is measured in units of Earth gravity. A reading above SHAKE_G,
 * more than SHAKE_GAP_MS after the last counted shake, dispatches onShake with null.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.core.AppContext
import rs.core.event.ObservableValue
import kotlin.math.sqrt

/**
 * Listens to the accelerometer while it is both enabled (the user's option) and running (the window
 * is started), and dispatches [onShake] when the device is shaken.
 */
class AccelerometerController {
    val onShake = ObservableValue<Any?>(null)
    private var enabled = false
    private var running = false
    private var listening = false
    private var lastShakeMs = 0L

    private val sensorManager: SensorManager
        get() = AppContext.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // For example, a reading of (20, 15, 10) gives sqrt(725) ≈ 26.9, divided by 9.81 is
            // about 2.74 g, which is above 2.5 and counts as a shake.
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            val now = System.currentTimeMillis()
            // One shake is a burst of readings; those within SHAKE_GAP_MS count once.
            if (g > SHAKE_G && now - lastShakeMs > SHAKE_GAP_MS) {
                lastShakeMs = now
                onShake.dispatch(null)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    fun setRunning(value: Boolean) {
        running = value
        update()
    }

    private fun update() {
        val listen = enabled && running
        // Setting the same value again changes nothing, so the listener is neither registered
        // twice nor unregistered when it was not listening.
        if (listen == listening) return
        listening = listen
        val manager = sensorManager
        if (listen) {
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.unregisterListener(listener)
        }
    }

    private companion object {
        const val SHAKE_G = 2.5f
        const val SHAKE_GAP_MS = 500L
    }
}
