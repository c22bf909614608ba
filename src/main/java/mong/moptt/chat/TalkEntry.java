/*
 * Data row for one conversation in the chat list, with a helper that turns its timestamp into a
 * short date or time string that depends on how long ago it was.
 */
package mong.moptt.chat;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import mong.moptt.App;

public class TalkEntry {
    public String name;
    public String avatarUrl;
    public String lastMessage;
    public long timestamp;
    public int unreadCount;

    public String getTimeText() {
        // Uses the application context and the short form, without fullText.
        return TalkEntry.formatTime(App.getInstance().getApplicationContext(), timestamp, false);
    }

    /**
     * Picks DateUtils flags by the timestamp's distance from now. Another year shows the date and
     * year. An earlier day less than seven days back shows the weekday, and an older day this year
     * shows the date. The same day shows the time. For example, yearDay 100 against today's 103
     * gives the weekday. fullText adds both date and time to whichever choice was made.
     */
    public static String formatTime(Context context, long timestamp, boolean fullText) {
        Time yourTime = new Time();
        yourTime.set(timestamp);
        Time currentTime = new Time();
        currentTime.setToNow();

        int flag = DateUtils.FORMAT_ABBREV_ALL;
        if (yourTime.year != currentTime.year) {
            flag |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (yourTime.yearDay != currentTime.yearDay) {
            // less than 7 days
            if (currentTime.yearDay - yourTime.yearDay < 7) {
                flag |= DateUtils.FORMAT_SHOW_WEEKDAY;
            } else {
                flag |= DateUtils.FORMAT_SHOW_DATE;
            }
        } else {
            flag |= DateUtils.FORMAT_SHOW_TIME;
        }

        if(fullText) {
            flag |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        }

        CharSequence text = DateUtils.formatDateTime(context, timestamp, flag);
        return text.toString();
    }

    @Override
    public String toString() {
        return String.format("TalkEntry (%s, msg:%s, time:%d, unread:%d", name, lastMessage, timestamp, unreadCount);
    }
}
