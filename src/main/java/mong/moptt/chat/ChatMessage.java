/*
 * A serializable chat message: it holds the message id, the other party, the text, a timestamp and
 * delivery flags. A factory builds outgoing messages, and the timestamp can be formatted for
 * display.
 */
package mong.moptt.chat;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Date;

import mong.moptt.App;

import org.mongodb.kbson.BsonObjectId;

public class ChatMessage implements Serializable {
    public String id;
    /**
     * The other party in the chat. This is the recipient when fromSelf is true, otherwise the
     * sender.
     */
    public String target;
    public String message;
    public Date time;
    public boolean fromSelf;
    public boolean read;
    public boolean waitAck;
    public boolean sendFail;

    public ChatMessage() {
    }

    /**
     * Builds an outgoing message with the current time, waitAck set, sendFail cleared, and a fresh
     * BSON ObjectId in hex as its id.
     */
    public static ChatMessage create() {
        ChatMessage msg = new ChatMessage();
        msg.time = new Date();
        msg.waitAck = true;
        msg.sendFail = false;
        msg.id = BsonObjectId.Companion.invoke().toHexString();
        return msg;
    }

    /**
     * A timestamp from a different year prints as year/month/day. One from the same day of the
     * year prints only the clock time. Any other day prints month/day followed by the clock time.
     * A null time gives an empty string.
     */
    public String formatTime() {
        if (this.time == null) {
            return "";
        } else {
            Time time = new Time();
            time.set(this.time.getTime());
            Time now = new Time();
            now.setToNow();
            int flags;
            if (time.year != now.year) {
                flags = 524308;
            } else if (time.yearDay == now.yearDay) {
                flags = 524289;
            } else {
                flags = 524305;
            }

            StringBuilder sb = new StringBuilder();
            if ((flags & 4) > 0) {
                sb.append(time.year + "/");
            }

            if ((flags & 16) > 0) {
                // Time.month counts from zero, so month field 0 prints as 1.
                sb.append(time.month + 1 + "/" + time.monthDay);
            }

            if ((flags & 1) > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }

                sb.append(DateUtils.formatDateTime(App.getInstance().getApplicationContext(), this.time.getTime(), 1));
            }

            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Uses the last five characters of id, so id needs at least five characters and time must
        // be non-null.
        return String.format("[%s] Message %s %s, msg:%s, time:%d", this.id.substring(this.id.length() - 5), this.fromSelf ? "to" : "from", this.target, this.message, this.time.getTime());
    }
}
