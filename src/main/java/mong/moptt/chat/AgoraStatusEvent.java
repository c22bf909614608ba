/*
 * Chat exception that carries one integer status code, set at construction and read back through
 * getAgoraStatusCode.
 */
package mong.moptt.chat;

public final class AgoraStatusEvent extends ChatException {
    private final int agoraErrorCode;

    public AgoraStatusEvent(int agoraErrorCode) {
        this.agoraErrorCode = agoraErrorCode;
    }

    public final int getAgoraStatusCode() {
        return this.agoraErrorCode;
    }
}
