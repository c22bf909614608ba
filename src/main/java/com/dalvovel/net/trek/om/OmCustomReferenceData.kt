/*
 * Serializable payload for OM custom reference data, carrying the ad's content title.
 */
package com.dalvovel.net.trek.om

import kotlinx.serialization.Serializable

@Serializable
data class OmCustomReferenceData(
    val contentTitle: String
)
