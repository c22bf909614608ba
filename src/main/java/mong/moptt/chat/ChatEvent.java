package mong.moptt.chat;

/**
 * Base class for chat event
 */
public abstract class ChatEvent {
}
