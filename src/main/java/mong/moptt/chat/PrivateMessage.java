/*
 * Holds one private message together with its delivery state flags and makes it serializable.
 * generateTempMessage creates an outgoing placeholder that is stamped with the current time and a
 * fresh unique id and is marked as awaiting acknowledgement. getRelativeDateString shows the
 * timestamp in less detail the further it lies from today, and toString gives a short debug line.
 */
package mong.moptt.chat;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Date;

import mong.moptt.App;

import lib.util.id.UniqueId;

public class PrivateMessage implements Serializable {
	public String target;
	public String message;
	public Date time;

	public boolean fromSelf;
	public boolean sendFail;
	public boolean waitAck;
	public boolean read;

	public String id;

	public static PrivateMessage generateTempMessage() {
		PrivateMessage msg = new PrivateMessage();
		// fromSelf, target and message are left at their defaults here, so callers fill them in.
		msg.time = new Date();
		msg.waitAck = true;
		msg.sendFail = false;
		msg.id = new UniqueId().asString();
		return msg;
	}

	public String getRelativeDateString() {
		if (time == null) {
			return "";
		}

		Time timeInfo = new Time();
		timeInfo.set(time.getTime());

		Time now = new Time();
		now.setToNow();

		// The DateUtils flags serve only as local switches that pick which parts to add below.
		// Only the time-of-day part is formatted by DateUtils.
		int flag = 0;

		// Another year gives year/month/day with no time, another day of this year gives month/day
		// plus the time, and today gives the time alone.
		if (timeInfo.year != now.year) {
			flag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (timeInfo.yearDay != now.yearDay) {
			flag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		} else {
			flag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME;
		}

		StringBuilder strBuilder = new StringBuilder();

		if ((flag & DateUtils.FORMAT_SHOW_YEAR) > 0) {
			strBuilder.append("" + timeInfo.year + "/");
		}

		if ((flag & DateUtils.FORMAT_SHOW_DATE) > 0) {
			// The month field of Time counts from 0, so 1 is added to print months 1 to 12.
			strBuilder.append("" + (timeInfo.month + 1) + "/" + timeInfo.monthDay);
		}

		if ((flag & DateUtils.FORMAT_SHOW_TIME) > 0) {
			if (strBuilder.length() > 0) {
				strBuilder.append(" ");
			}
			strBuilder.append(DateUtils.formatDateTime(App.getInstance().getApplicationContext(), time.getTime(), DateUtils.FORMAT_SHOW_TIME));
		}

		return strBuilder.toString();
	}

	@Override
	public String toString() {
		// Expects a non-null id of at least five characters and a non-null time; only the last
		// five characters of the id are shown.
		return String.format("[%s] Message %s %s, msg:%s, time:%d",
				new Object[] { id.substring(id.length() - 5), fromSelf ? "to" : "from", target, message, time.getTime() });
	}
}
