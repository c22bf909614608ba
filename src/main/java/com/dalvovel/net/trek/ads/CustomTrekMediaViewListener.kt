/*
 * Video callbacks with no-op defaults, so implementers override only what they need.
 */
package com.dalvovel.net.trek.ads

interface CustomTrekMediaViewListener {

    fun onVideoAdEnded() {}

    fun onVideoAdClick(url: String) {}

}
