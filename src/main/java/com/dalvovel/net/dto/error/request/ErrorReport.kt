/*
 * Serializable record that pairs a request with its response and a stack trace, generic over both
 * payload types.
 */
package com.dalvovel.net.dto.error.request

import kotlinx.serialization.Serializable

@Serializable
data class ErrorReport<out T, out U>(val request: T, val response: U, val stackTrace: String) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, copy and toString
     * ignore it.
     */
    var requestFullPath = ""
}
