/*
 * Holds a post or mail being composed and converts its colored text between an Android Editable
 * and a serializable form. The text is kept as a plain string plus an array of Span records that
 * store palette indexes rather than raw color values. getContent lazily rebuilds a
 * SpannableStringBuilder from these, using the current theme palettes. storeContent turns an
 * Editable back into the string and records and drops the cached Editable. wrapLongLines inserts
 * line breaks into the Editable for lines at or over the width limit, then stores the result.
 * Every color lookup maps a color int back to its index, checking altPalette before palette.
 */
package mong.moptt.ptt;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;

import app.ansi.AnsiAttributes;
import app.ansi.Big5Converter;
import app.ansi.ThemeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class EditingPost {

    public String Receiver = "";
    public String Title = "";
    /**
     * In isBlank, both -1 and 0 count as an unset type.
     */
    public int Type = -1;
    public boolean saveBackup;
    public int replyQuoteMode = -1;
    public int groupMailReplyMode;
    private String _contentString = "";
    private Span[] _spanList;
    private String Signature;

    /**
     * Transient cache of the rich text. It is rebuilt by getContent and cleared by storeContent,
     * so Gson never writes it.
     */
    private transient Editable _content;

    /**
     * Starts from a clone of the default attributes and scans every span overlapping start..end.
     * Each ForegroundColorSpan whose color appears in a palette overwrites color and bright, so
     * the last matching span in the returned array wins. A color found in neither palette leaves
     * the state unchanged.
     */
    public static AnsiAttributes extractColors(Editable string, int start, int end) {
        AnsiAttributes state = (AnsiAttributes) AnsiAttributes.DEFAULT.clone();

        // Color cache
        HashMap<String, String> primaryPaletteColorIntToIndex = new HashMap<String, String>();
        HashMap<String, String> alternativePaletteColorIntToIndex = new HashMap<String, String>();
        // Keys are color ints as strings and values are indexes as strings. If a palette repeats a
        // color, the higher index overwrites the lower. The loop reads altPalette with palette's
        // indexes.
        for (int i = 0; i < ThemeManager.getInstance().palette.length; i++) {
            primaryPaletteColorIntToIndex.put(String.valueOf(ThemeManager.getInstance().palette[i]), String.valueOf(i));
            alternativePaletteColorIntToIndex.put(String.valueOf(ThemeManager.getInstance().altPalette[i]), String.valueOf(i));
        }

        Object[] spans = string.getSpans(start, end, Object.class);
        for (Object span : spans) {
            if (span instanceof ForegroundColorSpan) {
                String colorString = String.valueOf(((ForegroundColorSpan) span).getForegroundColor());
                if (alternativePaletteColorIntToIndex.containsKey(colorString)) {
                    state.bright = false;
                    state.color = (byte) Integer.parseInt(alternativePaletteColorIntToIndex.get(colorString));
                } else if (primaryPaletteColorIntToIndex.containsKey(colorString)) {
                    state.bright = true;
                    state.color = (byte) Integer.parseInt(primaryPaletteColorIntToIndex.get(colorString));
                }
            }
        }
        return state;
    }

    /**
     * bright picks palette, otherwise altPalette, matching the reverse lookup in extractColors.
     * SPAN_INCLUSIVE_INCLUSIVE lets the span grow when text is typed at either edge.
     */
    public static void applyColor(Editable string, int start, int end, boolean bright, int colorIndex) {
        int foreground = bright ? ThemeManager.getInstance().palette[colorIndex] : ThemeManager.getInstance().altPalette[colorIndex];
        ForegroundColorSpan span = new ForegroundColorSpan(foreground);
        string.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Blank only when receiver, title and stored content are all empty and Type is -1 or 0. Spans
     * are not checked, and text typed into the cached Editable but not yet stored does not count.
     */
    public boolean isBlank() {
        if (Receiver.isEmpty() && Title.isEmpty() && _contentString.isEmpty()) {
            if (Type == -1 || Type == 0)
                return true;
        }
        return false;
    }

    /**
     * Deep copy through a Gson round trip. The transient _content is dropped, so the copy rebuilds
     * its Editable from _contentString and _spanList on its first getContent call.
     */
    @Override
    public EditingPost clone() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return gson.fromJson(json, EditingPost.class);
    }

    /**
     * The Editable is built once and cached until storeContent resets it. Spans added here use
     * SPAN_EXCLUSIVE_EXCLUSIVE, unlike applyColor, so they do not grow at their edges. Each
     * colorIndex must be within the chosen palette's length.
     */
    public Editable getContent() {
        // When _contentString is null, nothing is built and the current cache, possibly null, is
        // returned.
        if (_content == null && _contentString != null) {

            _content = new SpannableStringBuilder(_contentString);
            if (_spanList != null) {
                for (Span spanInfo : _spanList) {
                    int color = spanInfo.isBright ? ThemeManager.getInstance().palette[spanInfo.colorIndex] : ThemeManager.getInstance().altPalette[spanInfo.colorIndex];
                    if (spanInfo.type == Span.SPAN_FOREGROUND) {
                        Object span = new ForegroundColorSpan(color);
                        _content.setSpan(span, spanInfo.start, spanInfo.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (spanInfo.type == Span.SPAN_BACKGROUND) {
                        Object span = new BackgroundColorSpan(color);
                        _content.setSpan(span, spanInfo.start, spanInfo.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return _content;
    }

    /**
     * Without a Signature, the content comes back unchanged. Otherwise a blank line, a "--"
     * separator line and the signature are appended, all joined with CRLF.
     */
    public String appendSignature(String content) {
        if (Signature == null)
            return content;
        else
            return content + "\r\n\r\n--\r\n" + Signature;
    }

    /**
     * Compares receiver, title and stored content only; Type, spans and Signature do not affect
     * equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        EditingPost post = (EditingPost) obj;
        return Receiver.equals(post.Receiver) && Title.equals(post.Title) && _contentString.equals(post._contentString);
    }

    /**
     * Each pass reads the text line by line until it finds a line whose encoded width is 79 or
     * more. It then inserts a newline after that line's longest prefix narrower than 79 and starts
     * over from the top. A pass with no insert ends the loop and stores the result. Example: if
     * each character of a 50-character line encodes to 2 bytes, the width is 100, the longest
     * fitting prefix is 39 characters (78), and the newline goes after character 39.
     */
    public void wrapLongLines() {
        try {
            Editable editable = getContent();

            outerLoop:
            while (true) {
                // The reader is rebuilt from _contentString on every pass. _contentString is
                // refreshed after each insert, so line offsets match the Editable.
                BufferedReader bufferedReader = new BufferedReader(new StringReader(_contentString));
                String line;
                int lineIndex = 0;
                // The limit is in encoded length; a line is wrapped only when its full width is
                // not below this value.
                int originalWidth = 79;
                while ((line = bufferedReader.readLine()) != null) {
                    char[] letters = line.toCharArray();
                    int wrapAt = -1;
                    // Searches from the whole line down toward one character. A line already under
                    // the limit gets wrapAt equal to its length and is not wrapped. An empty line
                    // skips the loop and keeps wrapAt at -1.
                    for (int k = letters.length; k > 0; k--) {
                        int width = Big5Converter.getInstance().getEncodedLength(letters, 0, k);
                        if (width < originalWidth) {
                            wrapAt = k;
                            break;
                        }
                    }
                    // wrap
                    if (wrapAt != -1 && wrapAt < letters.length) {
                        // lineIndex is the offset of this line's start within the whole text, so
                        // the break lands right after the fitting prefix.
                        editable.insert(lineIndex + wrapAt, "\n");
                        _contentString = editable.toString();

                        // re-scan
                        continue outerLoop;
                    }
                    // otherwise advance
                    lineIndex += line.length() + 1;
                }
                // Reached only after a full pass with no insert. This saves the text and spans and
                // drops the cache.
                storeContent(editable);
                return;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Snapshots an Editable into _contentString and _spanList. Each foreground or background span
     * becomes a Span record holding its start, end and palette index; spans of other kinds are
     * dropped. A color found in neither palette still gets a record with colorIndex 0 and isBright
     * false, so it reloads as altPalette[0]. A null content clears both the text and the spans.
     * The cached _content is reset in every case, so the next getContent rebuilds from this
     * snapshot.
     */
    public void storeContent(Editable content) {
        if (content != null) {
            // Color cache
            HashMap<String, String> primaryPaletteColorIntToIndex = new HashMap<String, String>();
            HashMap<String, String> alternativePaletteColorIntToIndex = new HashMap<String, String>();
            for (int i = 0; i < ThemeManager.getInstance().palette.length; i++) {
                primaryPaletteColorIntToIndex.put(String.valueOf(ThemeManager.getInstance().palette[i]), String.valueOf(i));
                alternativePaletteColorIntToIndex.put(String.valueOf(ThemeManager.getInstance().altPalette[i]), String.valueOf(i));
            }

            ArrayList<Span> spanList = new ArrayList<Span>();
            Object[] spans = content.getSpans(0, content.length(), Object.class);
            for (Object span : spans) {
                Span spanInfo = new Span();
                spanInfo.start = content.getSpanStart(span);
                spanInfo.end = content.getSpanEnd(span);
                String colorInt;
                if (span instanceof ForegroundColorSpan) {
                    spanInfo.type = Span.SPAN_FOREGROUND;
                    colorInt = String.valueOf(((ForegroundColorSpan) span).getForegroundColor());
                } else if (span instanceof BackgroundColorSpan) {
                    spanInfo.type = Span.SPAN_BACKGROUND;
                    colorInt = String.valueOf(((BackgroundColorSpan) span).getBackgroundColor());
                } else {
                    continue;
                }
                if (alternativePaletteColorIntToIndex.containsKey(colorInt)) {
                    spanInfo.isBright = false;
                    spanInfo.colorIndex = (byte) Integer.parseInt(alternativePaletteColorIntToIndex.get(colorInt));
                } else if (primaryPaletteColorIntToIndex.containsKey(colorInt)) {
                    spanInfo.isBright = true;
                    spanInfo.colorIndex = (byte) Integer.parseInt(primaryPaletteColorIntToIndex.get(colorInt));
                }
                spanList.add(spanInfo);
            }
            _spanList = spanList.toArray(new Span[0]);

            _contentString = content.toString();
        } else {
            _spanList = null;
            _contentString = "";
        }
        _content = null;
    }

    /**
     * Serializable form of one colored range. type is SPAN_FOREGROUND or SPAN_BACKGROUND, start
     * and end are character offsets, and colorIndex indexes palette when isBright is true and
     * altPalette otherwise.
     */
    public static class Span {
        public static final int SPAN_FOREGROUND = 0;
        public static final int SPAN_BACKGROUND = 1;

        public int type;
        public int start;
        public int end;
        public int colorIndex;
        public boolean isBright;
    }
}
