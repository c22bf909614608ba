package com.dalvovel.net.extension

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

fun Context.getVersionName(): String {
    return try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        ""
    }
}

/*
 * Calculate an eighth of the app's memory class in bytes and cap it at 30MB.
 */
fun Context.memoryCacheSizeBytes(): Int {
    /*
     Check reflectively whether this app runs with a large heap.
    */
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var memoryClass = am.memoryClass
    try {
        // If the reflective lookup fails, the standard memory class is kept.
        val FLAG_LARGE_HEAP = ApplicationInfo::class.java.getDeclaredField("FLAG_LARGE_HEAP").getInt(null)
        val isLargeHeap: Boolean = applicationInfo.flags and FLAG_LARGE_HEAP != 0
        if (isLargeHeap) {
            memoryClass = am.largeMemoryClass
        }
    } catch (e: Exception) {
        Log.e("memoryCache", "Unable to reflectively determine large heap size.")
    }
    // Divides before multiplying, so a memory class of 100 gives 12MB, and 512 gives 64MB, which
    // is capped to 30MB.
    return minOf(1048576 * 30, memoryClass / 8 * 1048576)
}

/**
 * The app's manifest meta-data, or null when it has none.
 */
val Context.metadata: android.os.Bundle?
    get() = packageManager.getApplicationInfo(packageName, android.content.pm.PackageManager.GET_META_DATA).metaData
