/*
 * Base type for chat errors; it adds no fields or behaviour.
 */
package mong.moptt.chat;

public abstract class ChatException extends Exception {
}
