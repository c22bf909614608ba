/*
 * JSON model of a poll: its boards, end time, answers, per-answer vote counts and the user's
 * choice in choose, which stays null until the user votes.
 */
package mong.moptt.service;

import java.util.Date;
import java.util.HashMap;

import mong.moptt.extensions.IsoDates;

public class Poll {
    @json.JsonField public String id;
    @json.JsonField public String title;
    @json.JsonField public String[] boards;
    @json.JsonField public String end;
    @json.JsonField public String choose;
    @json.JsonField public HashMap<String, Integer> results;
    @json.JsonField public Answer[] answers;
    @json.JsonField public boolean highlighted;
    @json.JsonField public String sponsorText;

    public Date getEndDate() {
        return IsoDates.parseUtc(end);
    }

    /**
     * Parses end as UTC on every call and compares it with the current time.
     */
    public boolean isEnded() {
        return getEndDate().before(new Date());
    }

    public static class Answer {
        @json.JsonField public String id;
        @json.JsonField public String text;
    }
}
