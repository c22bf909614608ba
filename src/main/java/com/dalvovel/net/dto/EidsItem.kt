/*
 * Serializable pair of a source string and its Uid list; either field decodes as empty when
 * absent.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable

@Serializable
data class EidsItem(
    val uids: List<Uid> = ArrayList(),
    val source: String = ""
)
