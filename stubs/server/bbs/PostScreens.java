/*
 * Each key goes through onKey, which first syncs to the session's board, then dispatches on the
 * current view, then redraws either this screen or the session's. Prompts gather typed text and
 * act on Enter according to ask, and many answers lead on to another prompt, the editor or a
 * message. The listed posts are indexes into the board's or the mailbox's posts, narrowed by a
 * stack of filters, and the cursor indexes that list, not the posts. Each change to posts, mail or
 * comments ends in bbs.save.
 */
package bbs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The post screens of the stand-in BBS (StandInBbs): a board's post list (cursor, jump by number,
 * pages, read marks v/V), the reader (pages of 23 rows and a status row), comments (X), new posts
 * (Ctrl-P), replies to the board or the author's mailbox (y), a title changed at the save
 * prompt (T), edits of one's own post (E),
 * deletion (d), forwarding to a user's mailbox or an e-mail address (F), the post info box (Q),
 * the article-id jump (#), searches by title (/), author (a) and push count (Z), same title (S),
 * the board's archive (z) and limits (i), and the mailbox (M on the main menu: R lists, S or
 * Ctrl-P sends). Everything written is stored in the BBS's data and saved to its file.
 */
class PostScreens {

    /** An archive (精華區) entry: a folder when entries is set, else a text. */
    public static class ArchiveEntry {
        public String title;
        public String author = "";
        public String date = "";
        public String content = "";
        public List<ArchiveEntry> entries;
    }

    /** A post forwarded to an e-mail address (kept as sent mail). */
    public static class Forward {
        public String by;
        public String to;
        public String board;
        public String title;
    }

    enum View { LIST, READER, MAIL_MENU, PROMPT, MESSAGE, EDITOR, ARCHIVE }

    enum Ask { JUMP, COMMENT_TYPE, COMMENT_TEXT, COMMENT_CONFIRM, TITLE, RETITLE, RECEIVER, REPLY_TARGET, QUOTE, SAVE, DELETE, FORWARD, FORWARD_CONFIRM, AID, SEARCH_TITLE, SEARCH_AUTHOR, SEARCH_PUSH }

    final StandInBbs bbs;
    final StandInBbs.Session s;

    View view = View.LIST;
    Ask ask;
    String typed = "";
    String askLabel = "";
    String message = "";
    View afterMessage = View.LIST;

    StandInBbs.BoardData shownBoard;
    boolean mailbox;
    /** Stack of filters (search, same title) over the board's posts: indexes into the posts. */
    final List<List<Integer>> filters = new ArrayList<>();
    int cursor;
    final Set<StandInBbs.PostData> read = new HashSet<>();

    List<String> readerLines = new ArrayList<>();
    int readerTop;
    View readerBack = View.LIST;

    int commentType;
    String commentText;

    // editor
    List<String> editorLines = new ArrayList<>();
    int editorRow;
    int editType;
    String editTitle = "";
    String editReceiver = "";
    StandInBbs.PostData editPost;
    View editorBack = View.LIST;

    final List<List<ArchiveEntry>> archive = new ArrayList<>();
    final List<Integer> archiveCursor = new ArrayList<>();
    final List<String> archivePath = new ArrayList<>();

    PostScreens(StandInBbs bbs, StandInBbs.Session s) {
        this.bbs = bbs;
        this.s = s;
    }

    // ---- data ----

    List<StandInBbs.PostData> posts() {
        if (mailbox) {
            return s.user.mails;
        }
        return shownBoard.posts;
    }

    /** Indexes of the posts listed: all, or the last filter. */
    List<Integer> listed() {
        if (!filters.isEmpty()) {
            return filters.get(filters.size() - 1);
        }
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < posts().size(); i++) {
            all.add(i);
        }
        return all;
    }

    StandInBbs.PostData selected() {
        List<Integer> l = listed();
        return l.isEmpty() ? null : posts().get(l.get(Math.min(cursor, l.size() - 1)));
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    static String aidOf(StandInBbs.PostData p) {
        if (p.aid == null) {
            // Unlike PTT, where an AID is encoded from the post's file name, this one comes from
            // the object's identity hash and the clock, so it follows no file name.
            p.aid = "1" + Long.toString(Math.abs((long) System.identityHashCode(p) * 7919 + System.nanoTime() % 100000), 36);
        }
        return p.aid;
    }

    StandInBbs.PostData newPost(String author, String title, List<String> lines) {
        StandInBbs.PostData p = new StandInBbs.PostData();
        p.author = author;
        p.date = now("MM/dd");
        p.time = now("EEE MMM dd HH:mm:ss yyyy");
        p.title = title;
        p.content = String.join("\n", lines);
        aidOf(p);
        return p;
    }

    // ---- entering ----

    /** Called before each key and draw in POSTS mode: a board newly entered starts at its end. */
    void sync() {
        if (!mailbox && s.board != shownBoard) {
            shownBoard = s.board;
            filters.clear();
            view = View.LIST;
            cursor = Math.max(0, posts().size() - 1);
        }
    }

    void openMailMenu() {
        mailbox = true;
        view = View.MAIL_MENU;
        typed = "";
        s.mode = StandInBbs.Mode.POSTS;
    }

    void openMailbox() {
        mailbox = true;
        filters.clear();
        view = View.LIST;
        cursor = Math.max(0, posts().size() - 1);
    }

    void leavePosts() {
        mailbox = false;
        shownBoard = null;
        s.board = null;
        s.mode = s.lists.isEmpty() ? StandInBbs.Mode.MAIN : StandInBbs.Mode.LIST;
    }

    // ---- keys ----

    boolean printable(String key) {
        return key.length() == 1 && key.charAt(0) >= ' ' || key.length() == 1 && key.charAt(0) > 0x7f;
    }

    void onKey(String key) throws IOException {
        sync();
        switch (view) {
            case LIST:
                onListKey(key);
                break;
            case READER:
                onReaderKey(key);
                break;
            case MAIL_MENU:
                if (key.equals("\u001b[D") || key.equals("q")) {
                    mailbox = false;
                    s.mode = StandInBbs.Mode.MAIN;
                } else if (key.equalsIgnoreCase("r") || key.equalsIgnoreCase("s")) {
                    typed = key.toUpperCase(Locale.ROOT);
                } else if (key.equals("\r")) {
                    if (typed.equals("S")) {
                        startWrite(6, null, View.MAIL_MENU);
                    } else {
                        openMailbox();
                    }
                    typed = "";
                }
                break;
            case PROMPT:
                onPromptKey(key);
                break;
            case MESSAGE:
                view = afterMessage;
                message = "";
                break;
            case EDITOR:
                onEditorKey(key);
                break;
            case ARCHIVE:
                onArchiveKey(key);
                break;
        }
        if (s.mode == StandInBbs.Mode.POSTS) {
            draw();
        } else {
            s.draw();
        }
    }

    void prompt(Ask a, String label, String initial) {
        ask = a;
        askLabel = label;
        typed = initial;
        view = View.PROMPT;
    }

    void show(String text, View back) {
        message = text;
        afterMessage = back;
        view = View.MESSAGE;
    }

    void onListKey(String key) {
        List<Integer> l = listed();
        StandInBbs.PostData p = selected();
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            prompt(Ask.JUMP, "跳至第幾項: ", key);
        } else if (key.equals("\u001b[D") || key.equals("q")) {
            if (!filters.isEmpty()) {
                filters.remove(filters.size() - 1);
                cursor = Math.max(0, listed().size() - 1);
            } else if (mailbox) {
                view = View.MAIL_MENU;
            } else {
                leavePosts();
            }
        } else if (key.equals("\u001b[A")) {
            cursor = Math.max(0, cursor - 1);
        } else if (key.equals("\u001b[B")) {
            cursor = Math.min(Math.max(0, l.size() - 1), cursor + 1);
        } else if (key.equals("\u001b[5~")) {
            cursor = Math.max(0, cursor - 20);
        } else if (key.equals("\u001b[6~")) {
            cursor = Math.min(Math.max(0, l.size() - 1), cursor + 20);
        } else if (key.equals("$") || key.equals("\u001b[4~")) {
            cursor = Math.max(0, l.size() - 1);
        } else if (key.equals("\u001b[1~")) {
            cursor = 0;
        } else if ((key.equals("\r") || key.equals("\u001b[C")) && p != null) {
            read.add(p);
            openReader(postLines(p), View.LIST);
        } else if (key.equals("v") || key.equals("V")) {
            read.clear();
            if (key.equals("v")) {
                read.addAll(posts());
            }
        } else if (key.equals("X") && p != null && !mailbox) {
            prompt(Ask.COMMENT_TYPE, "您覺得這篇文章 1.值得推薦 2.給它噓聲 3.只加→註解 [1]? ", "");
        } else if (key.equals("\u0010")) {
            startWrite(mailbox ? 6 : 5, null, View.LIST);
        } else if (key.equals("y") && p != null) {
            if (mailbox) {
                prompt(Ask.QUOTE, "請問要引用原文嗎(Y/N/All/Repost/1-9)? [Y] ", "");
                editType = 18;
            } else {
                prompt(Ask.REPLY_TARGET, "▲ 回應至 (F)看板 (M)作者信箱 (B)二者皆是 (Q)取消？[F] ", "");
            }
        } else if (key.equals("E") && p != null) {
            if (mailbox || !p.author.equalsIgnoreCase(s.user.id)) {
                show("◆ 您無法編輯此文章 (請按任意鍵繼續)", View.LIST);
            } else {
                editType = 9;
                editPost = p;
                editTitle = p.title;
                editorBack = View.LIST;
                editorLines = new ArrayList<>(List.of(p.content.split("\n", -1)));
                editorRow = 0;
                view = View.EDITOR;
            }
        } else if (key.equals("d") && p != null) {
            prompt(Ask.DELETE, "確定要刪除此文章嗎 [y/N]: ", "");
        } else if (key.equals("F") && p != null) {
            prompt(Ask.FORWARD, "請輸入轉寄的信箱或帳號: ", s.user.email != null ? s.user.email : "");
        } else if (key.equals("Q") && p != null) {
            show("│ 文章代碼(AID): #" + aidOf(p) + " (" + boardName() + ") [ptt.cc] " + p.title + "\n"
                    + "│ 文章網址: " + urlOf(p) + "\n請按任意鍵繼續", View.LIST);
        } else if (key.equals("\u0011") && p != null) {
            StandInBbs.User u = bbs.findUser(p.author);
            // The returned-post count "(退:0)" is fixed text here, where PTT shows the user's own
            // count.
            show(u == null ? "◆ 無此使用者 (請按任意鍵繼續)" : "《ＩＤ暱稱》" + u.id + " (" + u.nickname + ")    《經濟狀況》" + u.money + " Ptt幣\n"
                    + "《登入次數》" + u.logins + " 次 (同天內只計一次)    《有效文章》" + u.posts + " 篇 (退:0)\n"
                    + "《目前動態》" + (bbs.isOnline(u) ? "在站上" : "不在站上") + "    《私人信箱》" + (u.mails.isEmpty() ? "最近無新信件" : u.mails.size() + " 封") + "\n請按任意鍵繼續", View.LIST);
        } else if (key.equals("#")) {
            prompt(Ask.AID, "搜尋文章代碼(AID): #", "");
        } else if (key.equals("/")) {
            prompt(Ask.SEARCH_TITLE, "搜尋標題: ", "");
        } else if (key.equals("a")) {
            prompt(Ask.SEARCH_AUTHOR, "搜尋作者: ", "");
        } else if (key.equals("Z") && !mailbox) {
            prompt(Ask.SEARCH_PUSH, "搜尋推文數(<0為噓文): ", "");
        } else if (key.equals("S") && p != null) {
            String t = baseTitle(p.title);
            List<Integer> found = new ArrayList<>();
            for (int i : l) {
                if (baseTitle(posts().get(i).title).equals(t)) {
                    found.add(i);
                }
            }
            filters.add(found);
            cursor = found.size() - 1;
        } else if (key.equals("z") && !mailbox) {
            archive.clear();
            archiveCursor.clear();
            archivePath.clear();
            archive.add(shownBoard.archive != null ? shownBoard.archive : new ArrayList<>());
            archiveCursor.add(0);
            archivePath.add(shownBoard.name);
            view = View.ARCHIVE;
        } else if (key.equals("i") && !mailbox) {
            StringBuilder b = new StringBuilder("看板設定\n│ 看板名稱: " + shownBoard.name + "\n│ 中文敘述: " + shownBoard.title + "\n│ 板主名單: " + shownBoard.moderator);
            if (shownBoard.limits != null) {
                for (String limit : shownBoard.limits) {
                    b.append("\n│ ").append(limit);
                }
            }
            show(b + "\n請按任意鍵繼續", View.LIST);
        }
    }

    static String baseTitle(String title) {
        String t = title;
        while (t.startsWith("Re: ") || t.startsWith("Fw: ")) {
            t = t.substring(4);
        }
        return t.trim();
    }

    String boardName() {
        return mailbox ? "信箱" : shownBoard.name;
    }

    String urlOf(StandInBbs.PostData p) {
        return "https://www.ptt.cc/bbs/" + boardName() + "/M." + aidOf(p) + ".A.html";
    }

    /** A post as the reader shows it: header, text, signature, comments and edit marks. */
    List<String> postLines(StandInBbs.PostData p) {
        List<String> l = new ArrayList<>();
        // The author's parentheses are always empty here, where PTT puts the author's nickname.
        l.add(" 作者  " + p.author + " ()" + (mailbox ? "" : "                                        看板  " + shownBoard.name));
        l.add(" 標題  " + p.title);
        l.add(" 時間  " + (p.time != null ? p.time : p.date));
        l.add("───────────────────────────────────────");
        for (String line : (p.content != null ? p.content : "").split("\n", -1)) {
            l.add(line);
        }
        l.add("");
        l.add("--");
        l.add("※ 發信站: 批踢踢實業坊(ptt.cc), 來自: 127.0.0.1 (臺灣)");
        if (!mailbox) {
            l.add("※ 文章網址: " + urlOf(p));
        }
        if (p.comments != null) {
            l.addAll(p.comments);
        }
        return l;
    }

    void openReader(List<String> lines, View back) {
        readerLines = lines;
        readerTop = 0;
        readerBack = back;
        view = View.READER;
    }

    void onReaderKey(String key) {
        if (key.equals("\u001b[D") || key.equals("q")) {
            view = readerBack;
        } else if (key.equals("\u001b[6~") || key.equals(" ") || key.equals("\u001b[C")) {
            if (readerTop + 23 < readerLines.size()) {
                readerTop += 23;
            } else if (!key.equals(" ")) {
                view = readerBack;
            }
        } else if (key.equals("\u001b[5~")) {
            readerTop = Math.max(0, readerTop - 23);
        }
    }

    void startWrite(int type, StandInBbs.PostData replyTo, View back) {
        editType = type;
        editPost = replyTo;
        editorBack = back;
        editorLines = new ArrayList<>();
        editorLines.add("");
        editorRow = 0;
        editReceiver = "";
        if (type == 6) {
            prompt(Ask.RECEIVER, "收信人：", "");
        } else {
            prompt(Ask.TITLE, "標題：", replyTo != null ? "Re: " + baseTitle(replyTo.title) : "");
        }
    }

    void onPromptKey(String key) {
        if (key.equals("\u0019")) {
            typed = "";
            return;
        }
        if (key.equals("\b") || key.equals("\u007f")) {
            if (!typed.isEmpty()) {
                typed = typed.substring(0, typed.length() - 1);
            }
            return;
        }
        if (ask == Ask.COMMENT_TYPE && key.length() == 1 && Character.isDigit(key.charAt(0))) {
            // The type is taken at its digit, without Enter.
            typed = key;
            key = "\r";
        }
        if (!key.equals("\r")) {
            if (printable(key)) {
                typed += key;
            }
            return;
        }
        String input = typed.trim();
        typed = "";
        view = View.LIST;
        StandInBbs.PostData p = selected();
        switch (ask) {
            case JUMP: {
                int n = Integer.parseInt(input);
                List<Integer> l = listed();
                for (int i = 0; i < l.size(); i++) {
                    if (filters.isEmpty() ? l.get(i) + 1 == n : i + 1 == n) {
                        cursor = i;
                    }
                }
                break;
            }
            case COMMENT_TYPE:
                commentType = input.isEmpty() ? 1 : Integer.parseInt(input);
                prompt(Ask.COMMENT_TEXT, (commentType == 2 ? "噓" : commentType == 3 ? "→" : "推") + " " + s.user.id + ":", "");
                break;
            case COMMENT_TEXT:
                commentText = input;
                if (input.isEmpty()) {
                    break;
                }
                prompt(Ask.COMMENT_CONFIRM, "確定[y/N]:", "");
                break;
            case COMMENT_CONFIRM:
                if (input.equalsIgnoreCase("y")) {
                    String type = commentType == 2 ? "噓" : commentType == 3 ? "→" : "推";
                    // padded to 50 columns (a wide character takes two, as in Big5), so the row keeps to 80
                    String text = " " + commentText + " ".repeat(Math.max(0, 49 - commentText.getBytes(StandInBbs.BIG5).length));
                    p.comments.add(String.format("%s %s:%s %s", type, s.user.id, text, now("MM/dd HH:mm")));
                    p.recommend += commentType == 1 ? 1 : commentType == 2 ? -1 : 0;
                    bbs.save();
                }
                break;
            case REPLY_TARGET:
                if (input.equalsIgnoreCase("q")) {
                    break;
                }
                // The prompt offers (B) for both, but "b" falls through to a board-only reply
                // here, unlike PTT, which posts to the board and also mails the author.
                editType = input.equalsIgnoreCase("m") ? 50 : 17;
                prompt(Ask.QUOTE, "請問要引用原文嗎(Y/N/All/Repost/1-9)? [Y] ", "");
                break;
            case QUOTE: {
                int type = editType;
                startWrite(type, p, View.LIST);
                editReceiver = p.author;
                // The All, Repost and 1-9 answers the prompt offers are not told apart here: any
                // answer but "n" quotes every line the same way.
                if (!input.equalsIgnoreCase("n")) {
                    editorLines.clear();
                    editorLines.add("※ 引述《" + p.author + "》之銘言：");
                    for (String line : p.content.split("\n")) {
                        editorLines.add(": " + line);
                    }
                    editorLines.add("");
                }
                break;
            }
            case RECEIVER:
                if (bbs.findUser(input) == null) {
                    show("◆ 無法寄信：無此使用者 " + input + " (請按任意鍵繼續)", editorBack);
                    break;
                }
                editReceiver = input;
                prompt(Ask.TITLE, "標題：", "");
                break;
            case TITLE:
                if (input.isEmpty()) {
                    view = editorBack;
                    break;
                }
                editTitle = input;
                view = View.EDITOR;
                break;
            case RETITLE:
                editTitle = input.isEmpty() ? editTitle : input;
                onEditorKey("\u0018");
                break;
            case SAVE:
                if (input.equalsIgnoreCase("a")) {
                    view = editorBack;
                } else if (input.equalsIgnoreCase("e")) {
                    view = View.EDITOR;
                } else if (input.equalsIgnoreCase("t")) {
                    prompt(Ask.RETITLE, "標題：", editTitle);
                } else {
                    save();
                }
                break;
            case DELETE:
                if (!input.equalsIgnoreCase("y")) {
                    break;
                }
                // Only the author may delete a board post here; PTT also lets the board's
                // moderators delete.
                if (!mailbox && !p.author.equalsIgnoreCase(s.user.id)) {
                    show("◆ 您無法刪除此文章 (請按任意鍵繼續)", View.LIST);
                    break;
                }
                posts().remove(p);
                filters.clear();
                cursor = Math.max(0, Math.min(cursor, posts().size() - 1));
                bbs.save();
                break;
            case FORWARD:
                commentText = input;
                prompt(Ask.FORWARD_CONFIRM, "確定轉寄給 " + input + " [y/N]: ", "");
                break;
            case FORWARD_CONFIRM:
                if (input.equalsIgnoreCase("y")) {
                    forward(p, commentText);
                    show("文章已轉寄，請按任意鍵繼續", View.LIST);
                }
                break;
            case AID: {
                String aid = input.replace("#", "");
                List<Integer> l = listed();
                boolean found = false;
                for (int i = 0; i < l.size(); i++) {
                    if (aid.equals(posts().get(l.get(i)).aid)) {
                        cursor = i;
                        found = true;
                    }
                }
                if (!found) {
                    show("找不到這個文章代碼 (請按任意鍵繼續)", View.LIST);
                }
                break;
            }
            case SEARCH_TITLE:
            case SEARCH_AUTHOR:
            case SEARCH_PUSH: {
                List<Integer> found = new ArrayList<>();
                for (int i : listed()) {
                    StandInBbs.PostData q = posts().get(i);
                    boolean match;
                    if (ask == Ask.SEARCH_TITLE) {
                        match = q.title.contains(input);
                    } else if (ask == Ask.SEARCH_AUTHOR) {
                        match = q.author.equalsIgnoreCase(input);
                    } else {
                        int n = Integer.parseInt(input);
                        match = n >= 0 ? q.recommend >= n : q.recommend <= n;
                    }
                    if (match) {
                        found.add(i);
                    }
                }
                if (found.isEmpty()) {
                    show("找不到符合的文章 (請按任意鍵繼續)", View.LIST);
                } else {
                    filters.add(found);
                    cursor = found.size() - 1;
                }
                break;
            }
        }
    }

    void forward(StandInBbs.PostData p, String to) {
        StandInBbs.User target = bbs.findUser(to);
        if (target != null) {
            StandInBbs.PostData mail = newPost(s.user.id, "[轉寄] " + p.title, List.of(p.content.split("\n", -1)));
            target.mails.add(mail);
        } else {
            // An address that names no user here is only recorded in the data's forwards; unlike
            // PTT, no e-mail is sent.
            Forward f = new Forward();
            f.by = s.user.id;
            f.to = to;
            f.board = boardName();
            f.title = p.title;
            bbs.getData().forwards.add(f);
        }
        bbs.save();
    }

    void onEditorKey(String key) {
        if (key.equals("\u0018")) {
            prompt(Ask.SAVE, "檔案處理 (S)存檔 (A)放棄 (T)改標題 (E)繼續編輯 [S]: ", "");
        } else if (key.equals("\r")) {
            editorLines.add(editorRow + 1, "");
            editorRow++;
        } else if (key.equals("\u0019")) {
            editorLines.remove(editorRow);
            if (editorLines.isEmpty()) {
                editorLines.add("");
            }
            editorRow = Math.min(editorRow, editorLines.size() - 1);
        } else if (key.equals("\u001b[1~")) {
            editorRow = 0;
        } else if (key.equals("\u001b[4~")) {
            editorRow = editorLines.size() - 1;
        } else if (key.equals("\u001b[A")) {
            editorRow = Math.max(0, editorRow - 1);
        } else if (key.equals("\u001b[B")) {
            editorRow = Math.min(editorLines.size() - 1, editorRow + 1);
        } else if (key.equals("\b") || key.equals("\u007f")) {
            String line = editorLines.get(editorRow);
            if (!line.isEmpty()) {
                editorLines.set(editorRow, line.substring(0, line.length() - 1));
            }
        } else if (printable(key)) {
            editorLines.set(editorRow, editorLines.get(editorRow) + key);
        }
    }

    /** Stores what the editor holds: a post, a reply, a mail or an edit. */
    void save() {
        List<String> lines = new ArrayList<>(editorLines);
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        if (editType == 9) {
            editPost.content = String.join("\n", lines);
            editPost.comments.add("※ 編輯: " + s.user.id + " (127.0.0.1 臺灣), " + now("MM/dd/yyyy HH:mm:ss"));
        } else if (editType == 6 || editType == 18 || editType == 50) {
            StandInBbs.User to = bbs.findUser(editReceiver);
            // Mail is added with no check against the 200-mail limit the mailbox header shows,
            // where PTT enforces a mailbox limit.
            if (to != null) {
                to.mails.add(newPost(s.user.id, editTitle, lines));
            }
        } else {
            shownBoard.posts.add(newPost(s.user.id, editTitle, lines));
            s.user.posts++;
            filters.clear();
            cursor = shownBoard.posts.size() - 1;
        }
        bbs.save();
        view = editorBack;
    }

    void onArchiveKey(String key) {
        int depth = archive.size() - 1;
        List<ArchiveEntry> entries = archive.get(depth);
        if (key.equals("\u001b[D") || key.equals("q")) {
            archive.remove(depth);
            archiveCursor.remove(depth);
            archivePath.remove(depth);
            if (archive.isEmpty()) {
                view = View.LIST;
            }
        } else if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            typed += key;
        } else if (key.equals("\r") && !typed.isEmpty()) {
            int n = Integer.parseInt(typed);
            typed = "";
            if (n >= 1 && n <= entries.size()) {
                archiveCursor.set(depth, n - 1);
            }
        } else if ((key.equals("\r") || key.equals("\u001b[C")) && !entries.isEmpty()) {
            ArchiveEntry e = entries.get(archiveCursor.get(depth));
            if (e.entries != null) {
                archive.add(e.entries);
                archiveCursor.add(0);
                archivePath.add(e.title);
            } else {
                StandInBbs.PostData p = new StandInBbs.PostData();
                p.author = e.author;
                p.title = e.title;
                p.date = e.date;
                p.content = e.content;
                p.aid = "archive";
                openReader(postLines(p), View.ARCHIVE);
            }
        } else if (key.equals("\u001b[B")) {
            archiveCursor.set(depth, Math.min(entries.size() - 1, archiveCursor.get(depth) + 1));
        } else if (key.equals("\u001b[A")) {
            archiveCursor.set(depth, Math.max(0, archiveCursor.get(depth) - 1));
        } else if (key.equals("\u001b[6~")) {
            archiveCursor.set(depth, Math.max(0, Math.min(entries.size() - 1, archiveCursor.get(depth) + 20)));
        } else if (key.equals("\u001b[5~")) {
            archiveCursor.set(depth, Math.max(0, archiveCursor.get(depth) - 20));
        }
    }

    // ---- screens ----

    void draw() throws IOException {
        List<String> l = new ArrayList<>();
        switch (view) {
            case LIST:
            case PROMPT:
            case MESSAGE:
                if (view == View.LIST) {
                    drawList(l);
                } else {
                    // Prompts and messages stand alone, so a list header on screen always means
                    // the list is back.
                    for (String line : (view == View.PROMPT ? "" : message).split("\n")) {
                        l.add(line);
                    }
                    while (l.size() < 23) {
                        l.add("");
                    }
                    l.add(view == View.PROMPT ? askLabel + typed : "");
                }
                break;
            case MAIL_MENU:
                l.add("【郵件選單】                                批踢踢實業坊");
                l.add("");
                l.add("          " + (typed.equals("S") ? " " : ">") + "     (R)ead         讀我的信件");
                l.add("          " + (typed.equals("S") ? ">" : " ") + "     (S)end         站內寄信");
                while (l.size() < 23) {
                    l.add("");
                }
                l.add("[" + s.user.id + "]");
                break;
            case READER: {
                int total = Math.max(1, (readerLines.size() + 22) / 23);
                int page = readerTop / 23 + 1;
                int last = Math.min(readerLines.size(), readerTop + 23);
                for (int i = readerTop; i < last; i++) {
                    l.add(readerLines.get(i));
                }
                while (l.size() < 23) {
                    l.add("~");
                }
                int percent = last >= readerLines.size() ? 100 : last * 100 / readerLines.size();
                // The status row offers (y), (X) and (h), but onReaderKey handles none of them,
                // unlike PTT's reader, where they reply, push and show help.
                l.add(String.format("  瀏覽 第 %d/%d 頁 (%3d%%)  目前顯示: 第 %02d~%02d 行  (y)回應(X%%)推文(h)說明(←)離開",
                        page, total, percent, readerTop + 1, last));
                break;
            }
            case EDITOR: {
                int top = Math.max(0, editorRow - 22);
                for (int i = top; i < Math.min(editorLines.size(), top + 23); i++) {
                    l.add(editorLines.get(i));
                }
                while (l.size() < 23) {
                    l.add("");
                }
                l.add("編輯文章  [^X]存檔 [^Y]刪行  第 " + (editorRow + 1) + " 行");
                break;
            }
            case ARCHIVE: {
                int depth = archive.size() - 1;
                List<ArchiveEntry> entries = archive.get(depth);
                l.add("【看板精華區】                              " + archivePath.get(0));
                l.add(String.join(" > ", archivePath));
                l.add("   編號    標      題                              編 選      日 期");
                // pages of 20 rows: the one that holds the cursor
                for (int i = archiveCursor.get(depth) / 20 * 20; i < entries.size() && l.size() < 23; i++) {
                    ArchiveEntry e = entries.get(i);
                    String row = String.format("%6d. %s %-36s  %-10s %s", i + 1, e.entries != null ? "◇" : "◆", e.title, e.author, e.date);
                    l.add(i == archiveCursor.get(depth) ? ">" + row.substring(1) : row);
                }
                while (l.size() < 23) {
                    l.add("");
                }
                l.add("  共 " + entries.size() + " 項   (←)離開 (→)閱讀");
                break;
            }
        }
        s.screen(l);
    }

    void drawList(List<String> l) {
        if (mailbox) {
            l.add("【郵件列表】   " + s.user.id + " 的信箱   信箱上限: 200 封");
            l.add("[←]離開 [→]閱讀 [Ctrl-P]寄信 [y]回信 [d]刪除 [F]轉寄");
        } else {
            l.add("【板主:" + shownBoard.moderator + "】   " + shownBoard.title + "   看板《" + shownBoard.name + "》");
            l.add("[←]離開 [→]閱讀 [Ctrl-P]發表文章 [d]刪除 [z]精華區 [i]看板資訊");
        }
        l.add("   編號    日 期 作  者       文  章  標  題");
        List<Integer> items = listed();
        // Pages of 20 rows; the last page is kept full, as the BBS shows a board's end.
        int top = Math.min(cursor / 20 * 20, Math.max(0, items.size() - 20));
        for (int i = top; i < top + 20 && i < items.size(); i++) {
            StandInBbs.PostData p = posts().get(items.get(i));
            int number = filters.isEmpty() ? items.get(i) + 1 : i + 1;
            boolean reply = p.title.startsWith("Re: ");
            String rec = p.recommend > 99 ? "爆" : p.recommend > 0 ? String.valueOf(p.recommend) : p.recommend < -99 ? "XX" : p.recommend < 0 ? "X" + Math.min(9, -p.recommend / 10) : "";
            String row = String.format("%7d %s %2s %5s %-12s %s %s", number, read.contains(p) ? " " : "+", rec, p.date, p.author,
                    reply ? "R:" : "□", reply ? p.title.substring(4) : p.title);
            l.add(i == cursor ? ">" + row.substring(1) : row);
        }
        while (l.size() < 23) {
            l.add("");
        }
        // The hint names =, [, ], <, >, ? and b, which onListKey ignores, unlike PTT, where they
        // move through related titles, search and show the board's entry screen.
        l.add(mailbox ? "  郵件選讀  (y)回信 (d)刪除 (F)轉寄 (/?a)找標題/作者"
                : "  文章選讀  (y)回應 (X)推文 (F)轉寄 (=[]<>)相關主題 (/?a)找標題/作者 (b)進板畫面");
    }
}
