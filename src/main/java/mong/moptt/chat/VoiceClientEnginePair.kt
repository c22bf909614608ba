/*
 * Bundles an AgoraVoiceClient and an RtcEngine as one value with data-class equality and copy.
 */
package mong.moptt.chat

import io.agora.rtc2.RtcEngine

data class VoiceClientEnginePair(
    val client: AgoraVoiceClient,
    val engine: RtcEngine
)
