/*
 * Caches the app's package name and a version label read from the package manager. init must run
 * before either property is read, since both are lateinit.
 */
package com.dalvovel.net.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object AppInfoUtils {

    lateinit var appId: String
        private set
    lateinit var appVersion: String
        private set
    private lateinit var packageInfo: PackageInfo

    /**
     * Reads the package name and builds the version as versionName(versionCode).
     */
    fun init(context: Context) {
        appId = context.packageName
        packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(appId, PackageManager.PackageInfoFlags.of(0))
        } else {
            context.packageManager.getPackageInfo(appId, 0)
        }
        // Example: versionName 1.4 with code 27 gives "1.4(27)"; from API 28 the long version code
        // is used.
        appVersion = packageInfo.versionName + "(" + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode) + ")"
    }
}
