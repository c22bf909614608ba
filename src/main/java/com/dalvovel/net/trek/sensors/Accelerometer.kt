/*
 * Wraps the device's default accelerometer. The init block looks up the sensor and builds one
 * event listener, register and unregister attach and detach that same listener, and each reading
 * is rounded and handed to whatever AccelerometerListener is set. Readings arrive only between
 * register and unregister, and any that come while no listener is set are dropped.
 */
package com.dalvovel.net.trek.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Locale

class Accelerometer(private val context: Context) {

    private var sensorManager: SensorManager?
    private var sensor: Sensor?
    private var sensorEventListener: SensorEventListener?

    private var accelerometerListener: AccelerometerListener? = null

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(sensorEvent: SensorEvent) {
                if (sensorEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // The listener is read on every event, so setting it after register takes
                    // effect from the next reading.
                    accelerometerListener?.let {
                        // Rounded to two decimals; a fixed locale keeps the decimal point parseable
                        val valueTx = String.format(Locale.US, "%.2f", sensorEvent.values[0]).toFloat()
                        val valueTy = String.format(Locale.US, "%.2f", sensorEvent.values[1]).toFloat()
                        val valueTz = String.format(Locale.US, "%.2f", sensorEvent.values[2]).toFloat()
                        it.onTranslation(valueTx, valueTy, valueTz)
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }

        }
    }

    fun register() {
        // Passes the same listener object that unregister removes, so the pair must share this
        // instance.
        sensorManager?.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun setAccelerometerListener(accelerometerListener: AccelerometerListener) {
        this.accelerometerListener = accelerometerListener
    }

    fun unregister() {
        sensorManager?.unregisterListener(sensorEventListener)
    }


    interface AccelerometerListener {
        fun onTranslation(tx: Float, ty: Float, tz: Float)
    }


}
