/*
 * A chat exception that carries an ErrorCode. The companion holds shared instances for three of
 * the four codes, and Unexpected has none.
 */
package mong.moptt.chat

import androidx.annotation.Keep

class VoiceClientJsBridgeGeneralError(val code: ErrorCode) : ChatException() {
    companion object {
        val sdkNotInited = VoiceClientJsBridgeGeneralError(ErrorCode.SdkNotInited)
        val invalidArgs = VoiceClientJsBridgeGeneralError(ErrorCode.InvalidArgs)
        var permissionDenied = VoiceClientJsBridgeGeneralError(ErrorCode.PermissionDenied)
    }

    @Keep
    enum class ErrorCode {
        InvalidArgs,
        Unexpected,
        SdkNotInited,
        PermissionDenied,
    }
}
