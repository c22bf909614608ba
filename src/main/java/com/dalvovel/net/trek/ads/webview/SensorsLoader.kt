/*
 * Forwards accelerometer and gyroscope readings into the page by evaluating scripts that emit
 * ACCELEROMETER or GYROSCOPE events with x, y and z payloads on window.WebViewBridge. Each init
 * method replaces any earlier sensor of its kind. register and unregister then start or stop
 * whichever sensors exist, and destroy unregisters both and drops them.
 */
package com.dalvovel.net.trek.ads.webview

import android.content.Context
import android.webkit.WebView
import com.dalvovel.net.trek.sensors.Accelerometer
import com.dalvovel.net.trek.sensors.Gyroscope

class SensorsLoader(
    private val context: Context,
    private val webView: WebView,
) {
    private var accelerometer: Accelerometer? = null
    private var gyroscope: Gyroscope? = null

    fun destroy() {
        unregister()
        // Nulled after unregistering, so later register calls do nothing until an init method runs
        // again.
        gyroscope = null
        accelerometer = null
    }

    fun initAccelerometer() {
        // Unregistering the old instance stops it posting readings after it is replaced.
        accelerometer?.unregister()
        accelerometer = Accelerometer(context)
        accelerometer?.setAccelerometerListener(object : Accelerometer.AccelerometerListener {
            override fun onTranslation(tx: Float, ty: Float, tz: Float) {
                // Runs on each reading; the empty callback ignores the script's result.
                webView.evaluateJavascript(
                    "javascript:window.WebViewBridge.emit('ACCELEROMETER', { payload: {x: $tx, y: $ty, z: $tz} })"
                ) {}
            }
        })
    }

    fun initGyroscope() {
        gyroscope?.unregister()
        gyroscope = Gyroscope(context)
        gyroscope?.setGyroscopeListener(object : Gyroscope.GyroscopeListener {
            override fun onRotation(tx: Float, ty: Float, tz: Float) {
                webView.evaluateJavascript(
                    "javascript:window.WebViewBridge.emit('GYROSCOPE', { payload: {x: $tx, y: $ty, z: $tz} })"
                ) {}
            }
        })
    }

    fun register() {
        gyroscope?.register()
        accelerometer?.register()
    }

    fun unregister() {
        gyroscope?.unregister()
        accelerometer?.unregister()
    }
}
