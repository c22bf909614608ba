package app.ansi;

import java.util.Date;

import mong.moptt.extensions.IsoDates;

public abstract class DateParser {
    /**
     * Parses a server timestamp in ISO 8601 UTC form ("2024-05-01T08:30:00.000Z"). Returns null
     * when the text is in no such form, so the caller leaves the date unset.
     */
    public static Date parse(String value) {
        try {
            return IsoDates.parseUtc(value);
        } catch (Exception e) {
            AppLog.error("DateParser", "Unparsable date " + value, e);
            return null;
        }
    }
}
