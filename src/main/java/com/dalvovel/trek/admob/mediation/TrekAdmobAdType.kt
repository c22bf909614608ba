/*
 * Closed set of ad formats, each carrying its name as a string value.
 */
package com.dalvovel.trek.admob.mediation

sealed class TrekAdmobAdType(val value: String) {

    object NATIVE : TrekAdmobAdType("NATIVE") {
        }

    object SUPR_AD : TrekAdmobAdType("SUPR_AD") {
    }

    object BANNER : TrekAdmobAdType("BANNER") {
    }
}
