/*
 * Holds a tracker record response; either field may be absent and then decodes to null.
 */
package com.dalvovel.net.dto.tracker.response

import kotlinx.serialization.Serializable

@Serializable
data class RecordDto(
    val success: String? = null,
    val errors: List<Error>? = null,
)
