/*
 * Reply to a device registration, where every field but success may be null.
 */
package mong.moptt.service

data class FcmDeviceRegistrationResult (
    val success: Boolean,
    val tags: Array<String>?,
    val userId: String?,
    val error: String?)
