/*
 * Reads compass heading from the orientation sensor and passes it to one listener. start looks up
 * the sensor service and registers this object for UI-rate updates. onSensorChanged filters the
 * events and forwards each azimuth change to the listener set through setListener. stop
 * unregisters this object, and a later start registers it again. lastAzimuth advances even while
 * no listener is set, so the listener should be set before start if no early change is to be lost.
 */
package com.solrodor.map.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class CompassSensor(private val context: Context) : SensorEventListener {
    private var sensorManager: SensorManager? = null
    private var compassSensorDevice: Sensor? = null
    /**
     * Starts at 0, so the first reading notifies unless it lies within 1 degree of 0.
     */
    private var lastAzimuth: Float = 0.toFloat()
    private var listener: OnAzimuthChangedListener? = null

    interface OnAzimuthChangedListener {
        fun onAzimuthChanged(azimuth: Float)
    }

    fun start() {
        // The orientation sensor's values[0] is azimuth in degrees.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The registration below happens only when both the service and an orientation sensor
        // exist; otherwise no events ever arrive.
        if (sensorManager != null) {
            compassSensorDevice = sensorManager!!.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        }
        if (compassSensorDevice != null && sensorManager != null) {
            sensorManager!!.registerListener(this, compassSensorDevice, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun setListener(listener: OnAzimuthChangedListener) {
        this.listener = listener
    }

    fun stop() {
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }
        // Cleared so a later start fetches the service again; a second stop call skips
        // unregistering.
        sensorManager = null
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        if (sensorEvent != null && sensorEvent.sensor != null) {
            // 3 is the value of Sensor.TYPE_ORIENTATION, the sensor type registered in start.
            if (sensorEvent.sensor.type == 3) {
                val azimuth = sensorEvent.values[0]
                // Notifies only on a turn of more than 1 degree from the last azimuth notified.
                // Example: 10.0 to 10.8 does not notify, 11.5 then does. 359.5 to 0.2 counts as a
                // 359.3 jump.
                if (Math.abs(azimuth - lastAzimuth) > 1.0f) {
                    if (listener != null) {
                        listener!!.onAzimuthChanged(azimuth)
                    }
                    lastAzimuth = azimuth
                }
            }
        }
    }
}
