/*
 * Parses a dotted version string into an ads mediation VersionInfo.
 */
package com.dalvovel.trek.admob.mediation.extension

import com.google.android.gms.ads.mediation.VersionInfo

fun String.getVersion(): VersionInfo {
  val split = split(".")
  // Fewer than three parts, such as "1.2", give 0.0.0, and parts after the third are ignored.
  return if (split.size < 3) {
    VersionInfo(0, 0, 0)
  } else {
    val l0 = split[0].toInt()
    val l1 = split[1].toInt()
    val l2 = split[2].toInt()
    VersionInfo(l0, l1, l2)
  }
}
