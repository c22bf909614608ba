/*
 * Holds a vendor key, script URL and parameters, serializable by both kotlinx and Java.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable

@Serializable
data class OmVerificationScriptResource(
    val vendorKey: String = "",
    val javascriptResourceUrl: String = "",
    val verificationParameters: String = ""
) : java.io.Serializable
