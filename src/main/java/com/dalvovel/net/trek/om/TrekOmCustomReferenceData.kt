/*
 * Serializable holder that carries a content title as custom reference data.
 */
package com.dalvovel.net.trek.om

import kotlinx.serialization.Serializable

@Serializable
internal data class TrekOmCustomReferenceData(
    val contentTitle: String
)
