/*
 * Request body carrying an FCM token, platform, tags and optional app version.
 */
package mong.moptt.service

data class FcmDeviceRegistrationData(
    val token: String,
    val platform: String,
    val tags: Array<out String>,
    val appVersion: String?)
{
    companion object
}
