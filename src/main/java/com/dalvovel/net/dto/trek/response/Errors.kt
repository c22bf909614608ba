/*
 * Serializable wrapper for a response body whose only field is a list of Error entries.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Errors(val errors: List<Error>)
