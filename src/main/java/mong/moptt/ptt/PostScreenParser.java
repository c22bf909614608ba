package mong.moptt.ptt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ansi.ThemeManager;

/**
 * Reads a post as the BBS shows it in its reader: the header rows (作者 / 標題 / 時間), the text,
 * the comment rows (推 / 噓 / →), the edit and forward marks, and the status row at the bottom
 * ("瀏覽 第 1/3 頁 ( 33%)  目前顯示: 第 01~22 行").
 */
public class PostScreenParser {

    static final Pattern HEADER_AUTHOR = Pattern.compile("^\\s*作者\\s+(\\S+)(?:\\s+\\((.*?)\\))?(?:\\s+(?:看板|站內)\\s+(\\S+))?\\s*$");
    static final Pattern HEADER_TITLE = Pattern.compile("^\\s*標題\\s+(.*?)\\s*$");
    static final Pattern HEADER_TIME = Pattern.compile("^\\s*時間\\s+(.*?)\\s*$");
    static final Pattern HEADER_RULE = Pattern.compile("^\\s*─{4,}\\s*$");
    static final Pattern COMMENT = Pattern.compile("^(推|噓|→) ([A-Za-z0-9_]+)\\s*:(.*?)\\s*((?:\\d{1,3}\\.){3}\\d{1,3})?\\s*(\\d{1,2}/\\d{1,2}(?:\\s+\\d{1,2}:\\d{2})?)?\\s*$");
    static final Pattern EDIT = Pattern.compile("^※\\s編輯:\\s([A-Za-z0-9_]+)\\s+\\((.+?)\\),\\s+(\\d\\d/\\d\\d(?:/\\d{4})?\\s\\d\\d:\\d\\d(?::\\d\\d)?)\\s*$");
    static final Pattern FORWARD = Pattern.compile("^※\\s([A-Za-z0-9_]+):轉錄至看板\\s(\\S+)\\s+(\\d\\d/\\d\\d\\s\\d\\d:\\d\\d)\\s*$");
    static final Pattern STATUS = Pattern.compile("瀏覽\\s+第\\s*(\\d+)/(\\d+)\\s*頁\\s*\\(\\s*(\\d+)%\\)\\s+目前顯示:\\s*第\\s*(\\d+)~(\\d+)\\s*行");

    /** The header of a post: author, nick, board, title and time (null when absent). */
    public static class Header {
        public String author;
        public String nick;
        public String board;
        public String title;
        public String time;
    }

    /** The reader's status row: page and percentage read, first and last line shown. */
    public static class Status {
        public int page;
        public int pageCount;
        public int percent;
        public int firstLine;
        public int lastLine;

        public boolean isLastPage() {
            return percent >= 100 || page >= pageCount;
        }
    }

    /** Finds the reader's status row among the rows of a screen, or null. */
    public static Status parseStatus(String screenText) {
        Matcher m = STATUS.matcher(screenText);
        if (!m.find()) {
            return null;
        }
        Status s = new Status();
        s.page = Integer.parseInt(m.group(1));
        s.pageCount = Integer.parseInt(m.group(2));
        s.percent = Integer.parseInt(m.group(3));
        s.firstLine = Integer.parseInt(m.group(4));
        s.lastLine = Integer.parseInt(m.group(5));
        return s;
    }

    /** Reads the header rows at the top of a post; the fields it lacks stay null. */
    public static Header parseHeader(List<String> lines) {
        Header h = new Header();
        for (int i = 0; i < lines.size() && i < 5; i++) {
            String line = lines.get(i);
            Matcher m;
            if ((m = HEADER_AUTHOR.matcher(line)).find()) {
                h.author = m.group(1);
                h.nick = m.group(2);
                h.board = m.group(3);
            } else if ((m = HEADER_TITLE.matcher(line)).find()) {
                h.title = m.group(1);
            } else if ((m = HEADER_TIME.matcher(line)).find()) {
                h.time = m.group(1);
            }
        }
        return h;
    }

    /**
     * Turns the lines of a whole post (all its pages, without the status rows) into the pieces the
     * content box shows. The header rows and the rule under them are left out.
     */
    public static PostContentInline[] parse(List<String> lines) {
        List<PostContentInline> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < lines.size() && i < 5; i++) {
            String line = lines.get(i);
            if (HEADER_AUTHOR.matcher(line).find() || HEADER_TITLE.matcher(line).find()
                    || HEADER_TIME.matcher(line).find() || HEADER_RULE.matcher(line).find()) {
                start = i + 1;
            }
        }
        for (int i = start; i < lines.size(); i++) {
            result.add(parseLine(lines.get(i)));
        }
        return result.toArray(new PostContentInline[0]);
    }

    /** One row of a post: a comment, an edit or forward mark, or text. */
    public static PostContentInline parseLine(String line) {
        String text = stripRight(line);
        Matcher m = COMMENT.matcher(text);
        if (m.find()) {
            PostComment c = new PostComment();
            c.CommentType = m.group(1);
            c.Author = m.group(2);
            c.Content = m.group(3).trim();
            c.Date = m.group(5) != null ? m.group(5) : "";
            c.Links = new String[0];
            return c;
        }
        m = EDIT.matcher(text);
        if (m.find()) {
            PostEdit e = new PostEdit();
            e.Author = m.group(1);
            e.IP = m.group(2);
            e.Date = m.group(3);
            return e;
        }
        m = FORWARD.matcher(text);
        if (m.find()) {
            PostForward f = new PostForward();
            f.Author = m.group(1);
            f.Board = m.group(2);
            f.Date = m.group(3);
            return f;
        }
        // a row that is an address is a link (the post screen probes it for an image)
        boolean link = text.startsWith("※ 文章網址:") || text.matches("https?://\\S+");
        PostText t = new PostText(link ? PostContentInline.InlineType.Link : PostContentInline.InlineType.Text);
        t.Text = text;
        // An empty row still takes a line on the screen.
        t.Html = text.isEmpty() ? " " : escapeHtml(text);
        t.ColorIndex = 7;
        t.TextColor = ThemeManager.getInstance().altPalette[7];
        t.endWithLineBreak = true;
        return t;
    }

    static String stripRight(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("  ", " &nbsp;");
    }
}
