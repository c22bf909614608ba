/*
 * Keeps one ViewStateTracker per ad unit instance id in a concurrent map: createViewStateTracker
 * builds and registers a tracker, and destroyAd later destroys and unregisters it, so each create
 * needs a matching destroy or the map keeps growing.
 */
package com.dalvovel.net.utils

import android.util.Log
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import java.util.concurrent.ConcurrentHashMap

internal object TrekAdViewUtils {
    private val TAG = TrekAdViewUtils::class.java.simpleName
    private val viewStateTrackers = ConcurrentHashMap<String, ViewStateTracker>()

    fun createViewStateTracker(trekNativeAd: TrekNativeAd): ViewStateTracker {
        val viewStateTracker = ViewStateTracker(trekNativeAd)
        // A second tracker for an id already in the map replaces the first one there without
        // calling destroy on it.
        viewStateTrackers[trekNativeAd.unitInstanceId] = viewStateTracker
        Log.i(TAG, "Current count of viewStateTracker: ${viewStateTrackers.size}")
        return viewStateTracker
    }

    fun destroyAd(trekNativeAd: TrekNativeAd) {
        try {
            viewStateTrackers[trekNativeAd.unitInstanceId]?.let {
                it.destroy()
                // If destroy throws, this remove is skipped and the entry stays in the map,
                // because the catch below only logs.
                viewStateTrackers.remove(trekNativeAd.unitInstanceId)
            }
            Log.i(TAG, "Destroy ad success. Current count of viewStateTracker: ${viewStateTrackers.size}")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }
}
