/*
 * Plain holder that pairs a chat user's id with a display name.
 */
package mong.moptt.chat;

public class ChatUserInfo {
    public String id;
    public String name;
}
