/*
 * An Agora RTC event handler base that adds a callback for connection state changes.
 */
package mong.moptt.chat;

import io.agora.rtc2.IRtcEngineEventHandler;

public abstract class VoiceEventHandler extends IRtcEngineEventHandler {
    public abstract void onConnectionChanged(boolean connected);
}
