/*
 * Holds a call's outcome: Success carries only data, and Error carries a message plus optional
 * data.
 */
package com.dalvovel.net.network

sealed class Resource<T>(
    val data: T? = null,
    val errorMessage: String? = null
) {
    class Success<T>(data: T?): Resource<T>(data = data)
    class Error<T>(data: T? = null, message: String): Resource<T>(data = data, errorMessage = message)
}
