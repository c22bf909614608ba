package mong.moptt.ptt;

import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The post side of the BBS session, driven by the BBS's keys like the rest of PttClient: a board's
 * post list page by page, the mailbox, reading a post, comments, search, same title, the archive
 * (精華區), the board's limits, writing (post, reply, edit, mail) and forwarding.
 */
public class PttPostClient extends PttClient {

    static final String KEY_PAGE_UP = "\u001b[5~";
    static final Pattern P_READER = PostScreenParser.STATUS;
    static final Pattern P_MAIL_LIST = Pattern.compile("【郵件列表】|郵件選單.*信件");
    static final Pattern P_LIST_OR_READER = Pattern.compile("【板主:|看板《|【郵件列表】|瀏覽\\s+第");
    static final Pattern P_COMMENT_TYPE = Pattern.compile("您覺得這篇文章");
    static final Pattern P_COMMENT_INPUT = Pattern.compile("^(推|噓|→) \\S+:", Pattern.MULTILINE);
    static final Pattern P_CONFIRM = Pattern.compile("確定\\[y/N\\]|\\[y/N\\]|\\(y/N\\)");
    static final Pattern P_SEARCH_PROMPT = Pattern.compile("搜尋標題|搜尋作者|搜尋推文數|搜尋文章代碼");
    static final Pattern P_NOT_FOUND = Pattern.compile("找不到|沒有符合|查無");
    static final Pattern P_ARCHIVE = Pattern.compile("【看板精華區】|【精華文章】");
    static final Pattern ARCHIVE_ROW = Pattern.compile("^[>\\s●]*(\\d+)\\.?\\s+([◆◇☉])\\s+(.*?)(?:\\s{2,}(\\S+))?(?:\\s+(\\d{4}/\\d{2}/\\d{2}|\\d{2}/\\d{2}))?\\s*$");
    static final Pattern P_BOARD_INFO = Pattern.compile("看板設定|看板名稱");
    static final Pattern P_POST_INFO = Pattern.compile("文章代碼\\(AID\\):\\s*(#\\S+)");
    static final Pattern P_POST_URL = Pattern.compile("文章網址:\\s*(https?://\\S+)");
    static final Pattern P_EDITOR = Pattern.compile("編輯文章");
    static final Pattern P_TITLE_PROMPT = Pattern.compile("標題：|標題:");
    static final Pattern P_RECEIVER_PROMPT = Pattern.compile("收信人：|收信人:");
    static final Pattern P_SAVE_PROMPT = Pattern.compile("檔案處理|\\(S\\)存檔");
    static final Pattern P_FORWARD_PROMPT = Pattern.compile("轉寄給|請輸入轉寄");
    static final Pattern P_LIST_FOOTER = Pattern.compile("選讀|共\\s*\\d+\\s*項");
    static final Pattern P_ERROR = Pattern.compile("(無法|不能|沒有權限|權限不足|錯誤)[^\\n]*");
    static final Pattern P_NO_USER = Pattern.compile("無此使用者");

    public static class AccountStatus {
        public boolean verified = true;
    }

    final AccountStatus accountStatus = new AccountStatus();
    String currentAid;
    String currentUrl;
    /** A new mail is sent from the mailbox list (Ctrl-P) rather than from the mail menu (S). */
    boolean mailFromList;
    /** The "Re:" title the BBS gave the reply being written, or null. */
    String replyTitle;

    public PttPostClient() {
        super();
    }

    public PttPostClient(int siteConfig) {
        super(siteConfig);
    }

    public PttPostClient(int siteConfig, int connectionFlags) {
        super(siteConfig, connectionFlags);
    }

    // ---- account ----

    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    /** The account is verified as the login's notice tells (LoginStatus.isRegistered). */
    @Override
    String loginByKeys(String username, String password, PttClient2.CallbackWrapper replyOptions) throws WatchTimeoutException {
        String error = super.loginByKeys(username, password, replyOptions);
        accountStatus.verified = getLoginStatus() == null || getLoginStatus().isRegistered;
        return error;
    }

    public boolean isAccountVerified(String boardName) {
        return accountStatus.verified;
    }

    public boolean isUnderReview() {
        return false;
    }

    /** 1 while logged in with an account, 0 otherwise. */
    public int getState() {
        return isLoggedIn() ? 1 : 0;
    }

    // ---- pages ----

    @Override
    protected void switchPage(PageType pageType) throws WatchTimeoutException {
        if (pageType != PageType.MailList) {
            super.switchPage(pageType);
            return;
        }
        super.switchPage(PageType.MailMenu);
        sendAndWait("R\r", P_MAIL_LIST);
        PostListPageState state = new PostListPageState(PageType.MailList);
        state.BoardName = "信箱";
        pushState(state);
        postBuffer = getScreenText();
    }

    /** The post list state of the screen shown, or null. */
    PostListPageState listState() {
        PageState state = getCurrentState();
        return state instanceof PostListPageState ? (PostListPageState) state : null;
    }

    /** Makes sure the board's post list is shown: from a reader, goes back; else enters the board. */
    void ensureList(String boardName) throws WatchTimeoutException {
        if (P_READER.matcher(getScreenText()).find()) {
            leaveReader();
        }
        PostListPageState state = listState();
        if (state == null || state.Type != PageType.MailList && boardName != null && !boardName.equalsIgnoreCase(state.BoardName)) {
            enterBoardByName(boardName);
        }
    }

    void leaveReader() throws WatchTimeoutException {
        // the post's page is left before its key, as goBack does, so a screen closed meanwhile does not step back too
        if (getCurrentState() instanceof PostContentPageState) {
            popState();
        }
        long version = getScreenVersion();
        send(KEY_LEFT);
        waitForChange(version, timeout);
        if (waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST, P_ARCHIVE) < 0) {
            throwTimeoutError();
        }
    }

    /**
     * Reads the rows of the list shown, newest first; a mail gets the key of its read mark, a
     * board's post no address (the post's text gives it).
     */
    Post[] readListRows() {
        waitForScreen(timeout, P_LIST_FOOTER);
        postBuffer = getScreenText();
        Post[] posts = parsePosts(postBuffer, false);
        PostListPageState state = listState();
        boolean mail = state != null && state.Type == PageType.MailList;
        for (Post p : posts) {
            p.IsMail = mail;
            if (mail) p.URL = "mail:" + userId + "/" + p.ID;
        }
        Arrays.sort(posts, Comparator.comparingInt((Post p) -> p.ID).reversed());
        return posts;
    }

    /**
     * The next page of the list, older than what was read before (PostListPageState.MinPostID),
     * newest first. The first call after entering reads the page shown; an empty array when the
     * first post has been read.
     */
    public Post[] fetchPostList(String boardName) throws WatchTimeoutException {
        ensureList(boardName);
        PostListPageState state = listState();
        if (state.MinPostID > 1) {
            selectPost(state.MinPostID - 1);
        } else if (state.MinPostID == 1) {
            return new Post[0];
        }
        List<Post> result = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        for (Post p : readListRows()) {
            if (p.ID > 0 && (state.MinPostID <= 0 || p.ID < state.MinPostID)) {
                result.add(p);
                min = Math.min(min, p.ID);
            } else if (p.ID <= 0 && state.MinPostID <= 0) {
                result.add(p);
            }
        }
        if (min != Integer.MAX_VALUE) {
            state.MinPostID = min;
        } else if (state.MinPostID <= 0) {
            state.MinPostID = 1;
        }
        return result.toArray(new Post[0]);
    }

    /** Moves the list's cursor to the post numbered id. */
    void selectPost(int id) {
        typeNumber(id);
        // then the cursor row, and the footer drawn last, so the whole list is on the screen
        waitForScreen(timeout, Pattern.compile("^>\\s*" + id + "\\b", Pattern.MULTILINE));
        waitForScreen(timeout, P_LIST_FOOTER);
    }

    /** Sends keys, waits for the screen to change, then for one of the patterns. */
    int keyAndWait(String keys, Pattern... patterns) throws WatchTimeoutException {
        long version = getScreenVersion();
        send(keys);
        waitForChange(version, timeout);
        int i = waitForScreen(timeout, patterns);
        if (i < 0) {
            throwTimeoutError();
        }
        return i;
    }

    // ---- reading ----

    /**
     * Reads a whole post with its comments: opens it from the list (or reads the reader already
     * shown, as from the archive) and pages down to its end. The session stays in the reader with
     * a fully loaded PostContentPageState; going back or any list action leaves it.
     */
    @Override
    public PostContentInline[] fetchPostContent(String boardName, Post post, FetchOptions options) throws WatchTimeoutException {
        if (getCurrentState() instanceof PostContentPageState && P_READER.matcher(getScreenText()).find()) {
            // Read again from the top.
            leaveReader();
            if (P_ARCHIVE.matcher(getScreenText()).find()) {
                // an archive post: opened again from its archive list
                selectPost(post.ID);
                keyAndWait("\r", P_READER, PRESS_ANY_KEY);
            }
        }
        boolean fromList = !P_READER.matcher(getScreenText()).find();
        if (fromList) {
            ensureList(boardName);
            selectPost(post.ID);
            keyAndWait("\r", P_READER, PRESS_ANY_KEY);
        }
        List<String> lines = new ArrayList<>();
        for (int guard = 0; guard < 200; guard++) {
            String text = getScreenText();
            PostScreenParser.Status status = PostScreenParser.parseStatus(text);
            if (status == null) {
                break;
            }
            String[] rows = text.split("\n", -1);
            for (int n = status.firstLine; n <= status.lastLine; n++) {
                int row = n - status.firstLine;
                while (lines.size() < n) {
                    lines.add("");
                }
                lines.set(n - 1, row < rows.length ? rows[row] : "");
            }
            if (status.isLastPage()) {
                break;
            }
            long version = getScreenVersion();
            send(KEY_PAGE_DOWN);
            waitForChange(version, timeout);
            waitForScreen(timeout, P_READER);
        }
        PostContentPageState state = new PostContentPageState();
        state.BoardName = boardName;
        state.ID = post.ID;
        state.Title = post.Title;
        state.Percentage = 100;
        state.TotalPages = 1;
        currentPost = post;
        currentUrl = null;
        for (String line : lines) {
            Matcher m = P_POST_URL.matcher(line);
            if (m.find()) {
                currentUrl = m.group(1);
            }
        }
        state.postURL = currentUrl;
        // the post read carries its web address (the screen then reports the read with it)
        if (currentUrl != null) post.URL = currentUrl;
        state.LineFrom = 1;
        state.LineTo = lines.size();
        pushState(state);
        if (options != null && options.keepAlive) {
            // the full page (PostContentBoxFull) shows the post as the BBS draws it, a row a line
            PostContentInline[] rows = new PostContentInline[lines.size()];
            for (int i = 0; i < rows.length; i++) {
                PostText row = new PostText(PostContentInline.InlineType.Text);
                row.Text = PostScreenParser.stripRight(lines.get(i));
                row.Html = android.text.TextUtils.htmlEncode(row.Text).replace(" ", "&nbsp;");
                rows[i] = row;
            }
            return rows;
        }
        return PostScreenParser.parse(lines);
    }

    public void invalidatePost() {
        currentPost = null;
    }

    public void jumpToEnd(int linesPerPage) {
    }

    /** The article id and web address of a post, from its info box (Q on the list). */
    String[] readPostInfo(int postId) throws WatchTimeoutException {
        PostListPageState state = listState();
        if (state == null && currentPost != null && getCurrentState() instanceof PostContentPageState) {
            leaveReader();
        }
        selectPost(postId);
        sendAndWait("Q", P_POST_INFO, PRESS_ANY_KEY);
        waitForScreen(timeout, PRESS_ANY_KEY);
        String text = getScreenText();
        Matcher aid = P_POST_INFO.matcher(text);
        Matcher url = P_POST_URL.matcher(text);
        String[] info = {aid.find() ? aid.group(1) : null, url.find() ? url.group(1) : null};
        long version = getScreenVersion();
        send(" ");
        waitForChange(version, timeout);
        waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST);
        return info;
    }

    public String getWebUrl(int postId) throws WatchTimeoutException {
        return readPostInfo(postId)[1];
    }

    /** The article id of post postId without its "#" ("1AbCdEfG"); the list is shown again after. */
    public String getAid(int postId, boolean backToList) throws WatchTimeoutException {
        String aid = readPostInfo(postId)[0];
        return aid == null ? null : aid.substring(1);
    }

    // ---- comments ----

    /**
     * Pushes a comment on the post read last (X on the list). Returns the BBS's warning, if it
     * refuses, or null.
     */
    @Override
    public String request(CommentVoteType type, String input, ValueHolder errorHolder) throws IOException {
        try {
            Post post = currentPost;
            if (post == null) {
                return "請先讀取文章";
            }
            PostListPageState state = listState();
            ensureList(state != null ? state.BoardName : null);
            selectPost(post.ID);
            int i = keyAndWait("X", P_COMMENT_TYPE, P_COMMENT_INPUT, P_ERROR);
            if (i == 2) {
                return leaveWithMessage(P_ERROR);
            }
            if (i == 0) {
                sendAndWait(String.valueOf(type.getId()), P_COMMENT_INPUT);
            }
            keyAndWait(input + "\r", P_CONFIRM);
            keyAndWait("y\r", P_POST_LIST, P_MAIL_LIST);
            return null;
        } catch (WatchTimeoutException e) {
            throw new IOException(e);
        }
    }

    /** Takes the BBS's message from the screen and goes back to the list. */
    String leaveWithMessage(Pattern pattern) throws WatchTimeoutException {
        Matcher m = pattern.matcher(getScreenText());
        String message = m.find() ? m.group().trim() : getLine(getScreenBuffer().rows - 1).trim();
        long version = getScreenVersion();
        send(" ");
        waitForChange(version, 1000);
        waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST);
        return message;
    }

    // ---- list actions ----

    public void deletePostById(int id) throws WatchTimeoutException {
        selectPost(id);
        int i = sendAndWait("d", P_CONFIRM, P_ERROR);
        if (i == 1) {
            throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
        }
        if (keyAndWait("y\r", P_POST_LIST, P_MAIL_LIST, P_ERROR) == 2) {
            throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
        }
        listState().MinPostID = -1;
    }

    public void removePostById(int id) throws WatchTimeoutException {
        deletePostById(id);
    }

    /** Marks every post of the board read (v) or unread (V). */
    public void setAllReadState(boolean markRead) throws WatchTimeoutException {
        long version = getScreenVersion();
        send(markRead ? "v" : "V");
        waitForChange(version, 2000);
    }

    /** Goes to the post of an article id (#); the BBS's message goes to errorHolder. */
    public Post findPostByAid(String aid, ValueHolder errorHolder) throws WatchTimeoutException {
        sendAndWait("#", P_SEARCH_PROMPT);
        long version = getScreenVersion();
        send(aid.replace("#", "") + "\r");
        waitForChange(version, timeout);
        if (waitForScreen(timeout, P_POST_LIST, P_NOT_FOUND) == 1) {
            leaveWithMessage(P_NOT_FOUND);
            errorHolder.value = "找不到這個文章代碼";
            return null;
        }
        waitForScreen(timeout, P_LIST_FOOTER);
        for (String line : getScreenText().split("\n")) {
            if (line.startsWith(">") || line.startsWith("●")) {
                Post[] posts = parsePosts("\n\n\n" + line, false);
                if (posts.length > 0) {
                    return posts[0];
                }
            }
        }
        errorHolder.value = "找不到這個文章代碼";
        return null;
    }

    public UserInfo fetchAuthorInfo(String boardName, int postId) throws WatchTimeoutException {
        selectPost(postId);
        if (sendAndWait("\u0011", Pattern.compile("代號暱稱|《ＩＤ暱稱》"), P_NO_USER) == 1) {
            // the author has no account: back to the list, and the query fails (no profile shown)
            throw new UnsupportedOperationException(leaveWithMessage(P_NO_USER));
        }
        waitForScreen(timeout, PRESS_ANY_KEY);
        UserInfo info = UserInfo.parseOther(getScreenText());
        long version = getScreenVersion();
        send(" ");
        waitForChange(version, timeout);
        waitForScreen(timeout, P_POST_LIST);
        return info;
    }

    /** The board's posting and comment limits (i on the list); null when the BBS shows none. */
    public String[] fetchPostRestrictions(String boardName) throws WatchTimeoutException {
        ensureList(boardName);
        sendAndWait("i", P_BOARD_INFO);
        waitForScreen(timeout, PRESS_ANY_KEY);
        List<String> limits = new ArrayList<>();
        boolean any = false;
        for (String line : getScreenText().split("\n")) {
            String text = line.replaceAll("^[\\s│|]+|[\\s│|]+$", "");
            if (text.contains("限制")) {
                any = true;
                if (!text.contains("無限制") && !text.contains("限制:無") && !text.endsWith("無")) {
                    limits.add(text);
                }
            }
        }
        long version = getScreenVersion();
        send(" ");
        waitForChange(version, timeout);
        waitForScreen(timeout, P_POST_LIST);
        return any ? limits.toArray(new String[0]) : null;
    }

    // ---- search ----

    /**
     * Lists a board's posts by title (/), author (a) or push count (Z). True when something was
     * found; the list shown is then the result.
     */
    public boolean searchPosts(String board, String keyword, PostSearchType type, boolean isMail) throws WatchTimeoutException {
        ensureList(board);
        PostListPageState parent = listState();
        String key = type == PostSearchType.Author ? "a" : type == PostSearchType.Push ? "Z" : "/";
        sendAndWait(key, P_SEARCH_PROMPT);
        long version = getScreenVersion();
        send(keyword + "\r");
        waitForChange(version, timeout);
        int found = waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST, P_NOT_FOUND);
        if (found != 2) {
            waitForScreen(timeout, P_LIST_FOOTER);
        }
        if (found == 2 || parsePosts(getScreenText(), false).length == 0) {
            if (P_NOT_FOUND.matcher(getScreenText()).find()) {
                leaveWithMessage(P_NOT_FOUND);
            }
            return false;
        }
        SearchPostListPageState state = new SearchPostListPageState(type, parent.Type);
        state.BoardName = parent.BoardName;
        state.Keyword = keyword;
        pushState(state);
        postBuffer = getScreenText();
        return true;
    }

    /** Lists the posts with the title of post id (S on the list). */
    public void searchSameTitle(int id) throws WatchTimeoutException {
        PostListPageState parent = listState();
        selectPost(id);
        long version = getScreenVersion();
        send("S");
        waitForChange(version, timeout);
        waitForScreen(timeout, P_POST_LIST);
        SameTitlePostListPageState state = new SameTitlePostListPageState(parent.Type, id);
        state.BoardName = parent.BoardName;
        pushState(state);
        postBuffer = getScreenText();
    }

    // ---- archive (精華區) ----

    /** Enters the board's archive (z on the list). */
    public void fetchBoard(String board) throws WatchTimeoutException {
        ensureList(board);
        sendAndWait("z", P_ARCHIVE);
        waitForScreen(timeout, P_LIST_FOOTER);
        MarrowPageState state = new MarrowPageState();
        state.BoardName = board;
        state.Depth = 1;
        readArchiveCounts(state);
        pushState(state);
    }

    void readArchiveCounts(MarrowPageState state) {
        state.TotalItemCount = 0;
        for (MarrowItem item : readArchiveRows()) {
            state.TotalItemCount = Math.max(state.TotalItemCount, item.ID);
        }
        Matcher m = Pattern.compile("共\\s*(\\d+)\\s*項").matcher(getScreenText());
        if (m.find()) {
            state.TotalItemCount = Integer.parseInt(m.group(1));
        }
        String[] rows = getScreenText().split("\n");
        state.WhereAmI = rows.length > 1 ? rows[1].trim() : "";
    }

    List<MarrowItem> readArchiveRows() {
        List<MarrowItem> items = new ArrayList<>();
        String[] rows = getScreenText().split("\n");
        for (int r = 2; r < rows.length; r++) {
            Matcher m = ARCHIVE_ROW.matcher(rows[r]);
            if (m.find()) {
                MarrowItem item = new MarrowItem();
                item.ID = Integer.parseInt(m.group(1));
                item.Prefix = m.group(2);
                item.Title = m.group(3);
                item.Author = m.group(4) != null ? m.group(4) : "";
                item.ShortDateString = m.group(5) != null ? m.group(5) : "";
                item.Modifier = "";
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The archive items after the ones read, moving once to the screen of the next when needed; null
     * when none, or when no archive list is on the screen (an archive post in the reader): then
     * nothing is sent.
     */
    public MarrowItem[] fetchPage(String board) throws WatchTimeoutException {
        if (!P_ARCHIVE.matcher(getScreenText()).find()) {
            return null;
        }
        MarrowPageState state = (MarrowPageState) getCurrentState();
        // the page shown is read now: nothing read (-1) becomes read up to 0
        state.MaxReadItemID = Math.max(state.MaxReadItemID, 0);
        List<MarrowItem> result = new ArrayList<>();
        for (int guard = 0; guard < 2 && result.isEmpty(); guard++) {
            for (MarrowItem item : readArchiveRows()) {
                if (item.ID > state.MaxReadItemID) {
                    result.add(item);
                }
            }
            if (result.isEmpty() && guard == 0 && state.MaxReadItemID < state.TotalItemCount) {
                // the screen that holds the entry after the last one read, wherever the cursor is
                selectPost(state.MaxReadItemID + 1);
            }
        }
        for (MarrowItem item : result) {
            state.MaxReadItemID = Math.max(state.MaxReadItemID, item.ID);
        }
        return result.isEmpty() ? null : result.toArray(new MarrowItem[0]);
    }

    /** Opens an archive item: a folder (PageType.Marrow) or a post (PageType.Post). */
    public PageType fetchItem(MarrowItem item) throws WatchTimeoutException {
        MarrowPageState parent = (MarrowPageState) getCurrentState();
        selectPost(item.ID);
        Matcher cursorRow = Pattern.compile("^>\\s*" + item.ID + "\\b.*$", Pattern.MULTILINE).matcher(getScreenText());
        long version = getScreenVersion();
        send("\r");
        // the answer to Enter: the reader, or a folder's screen, which no longer shows the parent's row of the item
        waitForChange(version, timeout);
        if (cursorRow.find()) {
            waitUntilGone(Pattern.compile("^" + Pattern.quote(cursorRow.group()) + "$", Pattern.MULTILINE), timeout);
        }
        int i = waitForScreen(timeout, P_READER, P_ARCHIVE);
        if (i < 0) {
            throwTimeoutError();
        }
        if (i == 0) {
            currentPost = item;
            return PageType.Post;
        }
        waitForScreen(timeout, P_LIST_FOOTER);
        MarrowPageState state = new MarrowPageState();
        state.BoardName = parent.BoardName;
        state.Depth = parent.Depth + 1;
        readArchiveCounts(state);
        pushState(state);
        return PageType.Marrow;
    }

    // ---- writing ----

    /**
     * Moves into the BBS editor for editType (PostTypes: 5 new post, 6 new mail, 17 reply, 18 reply
     * mail, 50 reply to the author's mailbox, 9 edit) and gives the text the editor starts with:
     * the quote of a reply, the post of an edit. For a new mail the receiver is asked later.
     */
    public EditingPost enterPostEdit(PostEditPageState pageState, String title, String receiver) throws WatchTimeoutException {
        EditingPost post = new EditingPost();
        post.Type = pageState.editType;
        post.Receiver = receiver != null ? receiver : "";
        post.Title = title != null ? title : "";
        PostListPageState list = listState();
        if (pageState.editType == 6) {
            mailFromList = list != null && list.Type == PageType.MailList;
            replyTitle = null;
            if (!mailFromList) {
                switchPage(PageType.MailMenu);
            }
            pushState(pageState);
            return post;
        }
        int i;
        if (pageState.editType == 5) {
            i = keyAndWait("\u0010", P_EDITOR, P_TITLE_PROMPT, P_ERROR);
        } else {
            // a reply or an edit from the reader: the list first, where the keys work
            if (P_READER.matcher(getScreenText()).find()) {
                leaveReader();
            }
            selectPost(pageState.Reply);
            i = keyAndWait(pageState.editType == 9 ? "E" : "y", P_EDITOR, P_TITLE_PROMPT, P_ERROR, Pattern.compile("回應至|引用原文"));
        }
        if (i == 2) {
            throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
        }
        if (i == 3) {
            // Reply to the board (F) or to the author's mailbox (M), quoting the text (Y).
            if (getScreenText().contains("回應至")) {
                keyAndWait(pageState.editType == 50 ? "M\r" : "F\r", Pattern.compile("引用原文"));
            }
            i = keyAndWait("Y\r", P_EDITOR, P_TITLE_PROMPT);
        }
        pushState(pageState);
        replyTitle = null;
        if (i == 1) {
            // A new post is titled when it is sent; a reply takes the BBS's "Re:" title now (the
            // title typed is given at the save prompt) and its editor holds the quote.
            if (pageState.editType == 5) {
                return post;
            }
            Matcher m = Pattern.compile("標題[：:](.*)").matcher(getScreenText());
            replyTitle = m.find() ? m.group(1).trim() : null;
            keyAndWait("\r", P_EDITOR);
        }
        post.storeContent(new android.text.SpannableStringBuilder(readEditorText()));
        return post;
    }

    /** The text in the editor: every row but the status row, without trailing empty rows. */
    String readEditorText() {
        String[] rows = getScreenText().split("\n", -1);
        List<String> lines = new ArrayList<>();
        for (int r = 0; r < Math.min(rows.length, getScreenBuffer().rows - 1); r++) {
            lines.add(PostScreenParser.stripRight(rows[r]));
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return String.join("\n", lines);
    }

    /** Sends the post being edited: receiver and title as the BBS asks, the text, then saves. */
    public void submitPost(EditingPost post) throws WatchTimeoutException {
        PostEditPageState state = (PostEditPageState) getCurrentState();
        if (state.editType == 6) {
            sendAndWait(mailFromList ? "\u0010" : "S\r", P_RECEIVER_PROMPT);
            int i = sendAndWait(post.Receiver + "\r", P_TITLE_PROMPT, P_ERROR);
            if (i == 1) {
                throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
            }
        }
        if (P_TITLE_PROMPT.matcher(getScreenText()).find() && !P_EDITOR.matcher(getScreenText()).find()) {
            // Clears what the BBS put in the title (the Re: of a reply) before typing it.
            keyAndWait("\u0019" + post.Title + "\r", P_EDITOR);
        }
        if (state.editType == 9 || PostTypes.hasFlag16(state.editType)) {
            // Replaces the editor's text: to the top, then delete to the end of the text.
            send(KEY_HOME);
            for (int i = 0; i < 400 && !readEditorText().isEmpty(); i++) {
                long version = getScreenVersion();
                send("\u0019");
                waitForChange(version, 200);
            }
        }
        String text = post.appendSignature(post.getContent().toString());
        typeText(text.replace("\r\n", "\r").replace("\n", "\r"));
        keyAndWait("\u0018", P_SAVE_PROMPT);
        if (replyTitle != null && !replyTitle.equals(post.Title)) {
            // (T)改標題: the title prompt holds the BBS's title; back to the save prompt after it.
            keyAndWait("t\r", P_TITLE_PROMPT);
            keyAndWait("\u0019" + post.Title + "\r", P_SAVE_PROMPT);
        }
        int i = keyAndWait("s\r", P_POST_LIST, P_MAIL_LIST, Pattern.compile("【郵件選單】"), PRESS_ANY_KEY, P_ERROR);
        if (i == 4) {
            throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
        }
        if (i == 3) {
            send(" ");
            waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST, Pattern.compile("【郵件選單】"));
        }
        popState();
        PostListPageState list = listState();
        if (list != null) {
            list.MinPostID = -1;
        }
    }

    /** Leaves the editor without saving. */
    public void cancelPostEdit() throws WatchTimeoutException {
        if (!(getCurrentState() instanceof PostEditPageState)) {
            return;
        }
        if (P_EDITOR.matcher(getScreenText()).find() || P_TITLE_PROMPT.matcher(getScreenText()).find()) {
            if (P_TITLE_PROMPT.matcher(getScreenText()).find() && !P_EDITOR.matcher(getScreenText()).find()) {
                send("\r");
                waitForScreen(timeout, P_EDITOR);
            }
            sendAndWait("\u0018", P_SAVE_PROMPT);
            long version = getScreenVersion();
            send("a\r");
            waitForChange(version, timeout);
            if (waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST, PRESS_ANY_KEY, Pattern.compile("【郵件選單】")) == 2) {
                send(" ");
                waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST);
            }
        }
        popState();
    }

    /** Forwards the post read last to an e-mail address or a user's mailbox (F on the list). */
    public void forwardTo(String address) throws WatchTimeoutException {
        Post post = currentPost;
        PostListPageState state = listState();
        ensureList(state != null ? state.BoardName : null);
        selectPost(post.ID);
        sendAndWait("F", P_FORWARD_PROMPT);
        // The address the BBS offers is replaced.
        long version = getScreenVersion();
        send("\u0019" + address + "\r");
        waitForChange(version, timeout);
        int i = waitForScreen(timeout, P_CONFIRM, PRESS_ANY_KEY, P_ERROR);
        if (i == 0) {
            version = getScreenVersion();
            send("y\r");
            waitForChange(version, timeout);
            i = waitForScreen(timeout, PRESS_ANY_KEY, P_POST_LIST, P_ERROR) == 2 ? 2 : 1;
        }
        if (i == 2) {
            throw new UnsupportedOperationException(leaveWithMessage(P_ERROR));
        }
        if (PRESS_ANY_KEY.matcher(getScreenText()).find()) {
            send(" ");
        }
        waitForScreen(timeout, P_POST_LIST, P_MAIL_LIST);
    }
}
