package com.dalvovel.net.dto.trek.response

import com.dalvovel.net.dto.tracker.response.Error
import kotlinx.serialization.Serializable

/**
 * The UID2 token response: the identity on success, else the errors.
 */
@Serializable
data class Uid2Dto(
    val success: Uid2Identity? = null,
    val errors: List<Error>? = null
)
