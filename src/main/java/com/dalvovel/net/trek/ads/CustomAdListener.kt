/*
 * Extends TrekAdListener with a custom click callback that defaults to a no-op.
 */
package com.dalvovel.net.trek.ads

interface CustomAdListener : TrekAdListener {

    fun onCustomClicked(url: String) {}

}
