/*
 * Wraps the device's default gyroscope. Init looks up the sensor and builds a single event
 * listener, register and unregister attach and detach it, and each reading's three values are
 * rounded to two decimals and passed to the GyroscopeListener if one is set. Events before a
 * listener is set, or outside register and unregister, reach no one.
 */
package com.dalvovel.net.trek.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Locale

class Gyroscope(private val context: Context) {

    private var sensorManager: SensorManager?
    private var sensor: Sensor?
    private var sensorEventListener: SensorEventListener?

    private var gyroscopeListener: GyroscopeListener? = null

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        sensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(sensorEvent: SensorEvent) {
                if (sensorEvent.sensor.type == Sensor.TYPE_GYROSCOPE) {
                    gyroscopeListener?.let {
                        // Rounded to two decimals; a fixed locale keeps the decimal point parseable
                        val valueTx = String.format(Locale.US, "%.2f", sensorEvent.values[0]).toFloat()
                        val valueTy = String.format(Locale.US, "%.2f", sensorEvent.values[1]).toFloat()
                        val valueTz = String.format(Locale.US, "%.2f", sensorEvent.values[2]).toFloat()
                        // Example: a raw 0.1249 rad/s becomes "0.12" and then 0.12f.
                        it.onRotation(valueTx, valueTy, valueTz)
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }

        }
    }

    fun register() {
        // Calling register twice reuses the same listener object; unregister removes that listener
        // from every sensor at once.
        sensorManager?.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun setGyroscopeListener(gyroscopeListener: GyroscopeListener) {
        this.gyroscopeListener = gyroscopeListener
    }

    fun unregister() {
        sensorManager?.unregisterListener(sensorEventListener)
    }


    interface GyroscopeListener {
        fun onRotation(tx: Float, ty: Float, tz: Float)
    }


}
