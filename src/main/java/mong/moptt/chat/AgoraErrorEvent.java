/*
 * Chat exception that carries one integer error code, set at construction and returned unchanged
 * by its getter.
 */
package mong.moptt.chat;

public final class AgoraErrorEvent extends ChatException {
    private final int agoraErrorCode;

    public AgoraErrorEvent(int agoraErrorCode) {
        this.agoraErrorCode = agoraErrorCode;
    }

    public final int getAgoraErrorCode() {
        return this.agoraErrorCode;
    }
}
