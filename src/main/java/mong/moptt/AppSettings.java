/*
 * Persists the app's settings in the private "Settings" SharedPreferences, writing each value
 * through putValue as a Gson JSON string. Setters call putValue, which stages an edit on one
 * shared editor and reports whether it staged anything, and only then call commitSettings to write
 * it out. Getters go through getValue or getValueWithType, which parse the stored JSON and fall
 * back to a caller-supplied default. A static lock serializes reads, staging and commits. Some
 * keys are built at call time: recent boards per logged-in username, credentials per server number
 * with older fixed keys as fallback, and session strings per lowercased id.
 */
package mong.moptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

import mong.moptt.chat.ChatClientBase;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.EditingPost;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClientManager;

public class AppSettings {

    /**
     * Static, so every AppSettings instance in the process shares this one monitor for prefs
     * reads, staged edits and commits.
     */
    static final Object lock = new Object();
    Context context;
    Gson gson;

    SharedPreferences prefs;
    /**
     * Created once in the constructor and reused; edits staged by putValue stay pending until
     * commitSettings, or the direct commit in clearAppId, writes them.
     */
    SharedPreferences.Editor editor;

    /**
     * Held in scaled pixels (sp), not raw pixels, and used as the fallback font size when none is
     * stored.
     */
    float defaultFontSize;

    public AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
        gson = new Gson();

        Resources res = context.getResources();
        // The pixel dimension is divided by scaledDensity to get sp, e.g. 48 px at a scaledDensity
        // of 3.0 gives 16.
        defaultFontSize = res.getDimensionPixelSize(R.dimen.post_content_default_font_size) / res.getDisplayMetrics().scaledDensity;
    }

    public boolean isLockOrientation() {
        return (boolean) getValue("LockOrientation", false, boolean.class);
    }

    public int getLoginServer() {
        int server = (int) getValue("LoginServer", 1, int.class);

        // A stored number that PttClient rejects is replaced by server 1 and written back, so
        // later calls read 1 directly.
        if (!PttClient.isValidServer(server)) {
            server = 1;
            setLoginServer(server);
        }

        return server;
    }

    public void setLoginServer(int server) {
        if (putValue("LoginServer", server))
            commitSettings();
    }

    public Boolean getLogoutOthers() {
        return (Boolean) getValue("LogoutOthers", null, Boolean.class);
    }

    /**
     * 5 is the foreground (offline) mode of the session; no screen sets it, so it stays 0.
     */
    public int getUiMode() {
        return (int) getValue("UiMode", 0, int.class);
    }

    public void setLogoutOthers(Boolean logout) {
        if (putValue("LogoutOthers", logout))
            commitSettings();
    }

    public float getPostContentFontSize() {
        float fontSize = (float) getValue("PostContentFontSize", defaultFontSize, float.class);
        return fontSize;
    }

    public void setPostContentFontSize(float fontSize) {
        if (putValue("PostContentFontSize", fontSize))
            commitSettings();
    }

    public EditingPost getPreservedEditingPost() {
        return (EditingPost) getValue("PreservedEditingPost", null, EditingPost.class);
    }

    public void setPreservedEditingPost(EditingPost post) {
        if (putValue("PreservedEditingPost", post)) commitSettings();
    }

    public LinkedList<Board> getRecentBoards() {
        // Try to parse JSON
        try {
            final TypeToken<LinkedList<Board>> token = new TypeToken<LinkedList<Board>>() {};
            // A missing manager or client throws here, and the catch below turns that into an
            // empty list.
            final PttClient client = PttClientManager.getDefault().getClient();

            // The key carries the current username, so each account keeps its own recent-board
            // list.
            LinkedList boards = (LinkedList) getValueWithType(
                    "RecentBoards" + client.getUsername(),
                    null,
                    token.getType());

            if (boards != null) {
                // Looping over an array copy lets entries be removed from the list itself without
                // a ConcurrentModificationException.
                final Board[] boardArray = (Board[]) boards.toArray(new Board[0]);
                for (Board board : boardArray) {
                    if (board.Name == null) {
                        boards.remove(board);
                    }

                    // Boards read back from storage are all marked as not addable or removable,
                    // including any just dropped for a null Name.
                    board.CanBeAddedOrRemoved = false;
                }

                return boards;
            } else {
                return new LinkedList();
            }

        } catch (Exception ex) {
            // A parse failure or any other exception above yields an empty list rather than null,
            // so callers can always iterate.
            return new LinkedList();
        }

    }

    public void setRecentBoards(LinkedList boards) {
        // With no client manager there is no username to build the key, so nothing is written.
        if (PttClientManager.getDefault() != null)
            if (putValue("RecentBoards" + PttClientManager.getDefault().getClient().getUsername(), boards)) commitSettings();
    }

    public void setReversePostsOrder(boolean reverseOrder) {
        if (putValue("ReversePostsOrder", reverseOrder)) commitSettings();
    }

    public boolean isReversePostsOrder() {
        return (boolean) getValue("ReversePostsOrder", false, boolean.class);
    }

    public void commitSettings() {
        synchronized (lock) {
            // commit() writes synchronously and flushes every edit staged on the shared editor,
            // not only the latest one.
            editor.commit();
        }
    }

    public void setShowBottomMost(boolean showBottomMost) {
        if (putValue("ShowBottomMost", showBottomMost)) commitSettings();
    }

    public boolean isShowBottomMost() {
        return (boolean) getValue("ShowBottomMost", true, boolean.class);
    }

    public int getStartupPage() {
        return (int) getValue("StartupPage", 0, int.class);
    }

    public void setStartupPage(int pageId) {
        if (putValue("StartupPage", pageId)) commitSettings();
    }

    public String getAppId() {
        String appId = (String) getValue("appId", null, String.class);
        // The first call generates a random UUID and persists it; later calls return the same id
        // until clearAppId removes it.
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            setAppId(appId);
        }
        return appId;
    }

    public void setAppId(String appId) {
        if (putValue("appId", appId)) commitSettings();
    }

    public void clearAppId() {
        // Bypasses putValue and the lock, and commits directly, which also writes any other edits
        // already staged on the shared editor.
        getEditor().remove("appId").commit();
    }

    public void setEnableCommentContextMenu(boolean enabled) {
        if (putValue("enableCommentContextMenu", enabled)) commitSettings();
    }

    public boolean isEnableCommentContextMenu() {
        return (boolean) getValue("enableCommentContextMenu", true, boolean.class);
    }

    /** Avatars beside comments (the post screen shows them in the dark theme only). */
    public boolean isShowProfilePicture() {
        return (boolean) getValue("showProfilePicture", true, boolean.class);
    }

    public void setEnableCopyPostContent(boolean enabled) {
        if (putValue("enableCopyPostContent", enabled)) commitSettings();
    }

    public boolean isEnableCopyPostContent() {
        return (boolean) getValue("enableCopyPostContent", true, boolean.class);
    }

    public String getCommentDraft() {
        return (String) getValue("commentDraft", null, String.class);
    }

    public int getAccentColor() {
        return (int) getValue("AccentColor", 0, int.class);
    }

    public SharedPreferences.Editor getEditor()
    {
        return editor;
    }

    public void setAccentColor(int color) {
        if (putValue("AccentColor", color)) commitSettings();
    }

    public ChatClientBase.LoginSession getMotalkSession() {
        return (ChatClientBase.LoginSession) getValue("motalksession", null, ChatClientBase.LoginSession.class);
    }

    /**
     * Returns true only when an edit was staged, which is the signal every setter uses to decide
     * whether to commit.
     */
    public boolean putValue(String name, Object value) {
        synchronized (lock) {
            boolean doUpdate = false;

            // A null value means delete: the key is removed if present, and nothing is staged when
            // it is already absent.
            if (value == null) {
                if (prefs.contains(name)) {
                    editor.remove(name);
                    doUpdate = true;
                }
            } else {
                // Every non-null value, including plain strings and numbers, is stored as its JSON
                // text, e.g. the int 2 becomes "2".
                String json = gson.toJson(value);

                if (!prefs.contains(name)) {
                    editor.putString(name, json);
                    doUpdate = true;
                } else {
                    if (!prefs.getString(name, "").equals(value)) {
                        editor.putString(name, json);
                        doUpdate = true;
                    }
                }
            }

            return doUpdate;
        }
    }

    public String getMotalkSessionToken(int server, String id) {
        // The stored form is "server:token"; e.g. "2:abc" returns "abc" for server 2 but null for
        // server 1. The id is lowercased, so ids differing only in case share one entry.
        String session = (String) getValue("motalk_session_" + id.toLowerCase(), null, String.class);

        if (session == null) return null;

        // Only the first colon splits, so a token may itself contain colons.
        int seperate = session.indexOf(':');

        if (seperate < 0) return null;

        if (!session.substring(0, seperate).equals(String.valueOf(server))) return null;

        return session.substring(seperate + 1);
    }

    public void addRecentBoard(Board board) {
        // Only Normal and Searched boards are remembered; any other type returns without touching
        // storage.
        if (board.Type != BoardType.Normal && board.Type != BoardType.Searched) return;

        LinkedList<Board> list = getRecentBoards();
        // An existing entry with the same display name is dropped so that the board moves to the
        // front instead of appearing twice.
        Board oldBoard = null;

        // Remove duplicate
        for (Board b : list)
            if (b.getDisplayName().equals(board.getDisplayName())) {
                oldBoard = b;
                break;
            }

        if (oldBoard != null) list.remove(oldBoard);

        // A fresh Board is stored rather than the caller's object, carrying only the naming fields
        // and type and resetting new-post flag, Hito, Index and DataChanged.
        Board recentBoard = new Board();
        recentBoard.Name = board.Name;
        recentBoard.setDisplayName(board.getDisplayName());
        recentBoard.Description = board.Description;
        recentBoard.setHasNewPost(false);
        recentBoard.Hito = "";
        recentBoard.Index = -1;
        recentBoard.Type = board.Type;
        recentBoard.DataChanged = false;

        list.addFirst(recentBoard);
        // Caps the list at 50: inserting into a full list of 50 makes 51, and the oldest entry at
        // the tail is dropped.
        if (list.size() > 50) list.removeLast();

        setRecentBoards(list);
    }

    public boolean isNoAdultWarning() {
        return (boolean) getValue("noAdultWarning", false, Boolean.class);
    }

    public void setAutoLoadImages(boolean autoLoadImages) {
        if (putValue("AutoLoadImages", autoLoadImages)) commitSettings();
    }

    public String getPassword(int server) {
        // The per-server key wins; when it is absent, servers 1 and 2 fall back to the older keys
        // "Password" and "Password2", and any other server gets "".
        String password = (String) getValue("password_server_" + server, null, String.class);

        if (password != null)
            return password;
        else if (server == 1)
            return (String) getValue("Password", "", String.class);
        else if (server == 2)
            return (String) getValue("Password2", "", String.class);

        return "";
    }

    public boolean isAutoLoadImages() {
        return (boolean) getValue("AutoLoadImages", true, boolean.class);
    }

    public boolean isRemember(int server) {
        String key = "remember_server_" + server;

        // Presence is checked with hasKey because a boolean default cannot tell "not stored" apart
        // from a stored true.
        if (hasKey(key))
            return (boolean) getValue(key, true, boolean.class);
        else if (server == 1)
            return (boolean) getValue("Remember", true, boolean.class);
        else if (server == 2)
            return (boolean) getValue("Remember2", true, boolean.class);

        // Servers other than 1 and 2 with no per-server key are treated as not remembered.
        return false;
    }

    public void setAutoLogin(boolean autoLogin) {
        if (putValue("AutoLogin", autoLogin)) commitSettings();
    }

    public void setLoggedIn(boolean loggedIn) {
        if (putValue("LoggedIn", loggedIn)) commitSettings();
    }

    public String getSession(int server, String id) {
        // Same "server:sessionString" format and server match as getMotalkSessionToken, under a
        // "session_" key.
        String session = (String) getValue("session_" + id.toLowerCase(), null, String.class);

        if (session == null) return null;

        int seperate = session.indexOf(':');

        if (seperate < 0) return null;

        if (!session.substring(0, seperate).equals(String.valueOf(server))) return null;

        return session.substring(seperate + 1);
    }

    public boolean isAutoLogin() {
        return (boolean) getValue("AutoLogin", true, boolean.class);
    }

    public String getUsername(int server) {
        String username = (String) getValue("username_server_" + server, null, String.class);

        if (username != null)
            return username;
        else if (server == 1)
            return (String) getValue("Username", "", String.class);
        else if (server == 2)
            return (String) getValue("Username2", "", String.class);

        return "";
    }

    public int getBackgroundColor() {
        return (int) getValue("BackgroundColor", 0, int.class);
    }

    boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public void setBackgroundColor(int color) {
        if (putValue("BackgroundColor", color)) commitSettings();
    }

    public Date getLastConfirm18xDate() {
        // Epoch start (Date(0)) stands for "never", so any real date compares as later.
        return (Date) getValue("lastConfirm18xDate", new Date(0), Date.class);
    }

    public void clearRecentBoards() {
        // Stores an empty list for the current user rather than removing the key.
        LinkedList<Board> list = getRecentBoards();
        list.clear();
        setRecentBoards(list);
    }

    public Date getLatestReadNotificationDate() {
        return (Date) getValue("latestReadNotificationDate", new Date(0), Date.class);
    }

    public EditingPost getDraft() {
        return (EditingPost) getValue("Draft", null, EditingPost.class);
    }

    public void setLatestReadNotificationDate(Date date) {
        if (putValue("latestReadNotificationDate", date)) commitSettings();
    }

    public void setDraft(EditingPost draft) {
        if (putValue("Draft", draft)) commitSettings();
    }

    public ArrayList getOrderedMenus() {
        // Try to parse JSON
        try {
            final TypeToken<ArrayList<Integer>> token = new TypeToken<ArrayList<Integer>>() { };

            ArrayList ids = (ArrayList) getValueWithType(
                    "orderedMenus",
                    null,
                    token.getType());
            // Returns null both when nothing is stored and when parsing fails, so callers must
            // handle null.
            return ids;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getForwardEmail() {
        return (String) getValue("ForwardEmail", "", String.class);
    }

    public void setCommentDraft(String comment) {
        if (putValue("commentDraft", comment)) commitSettings();
    }

    public void setForwardEmail(String email) {
        if (putValue("ForwardEmail", email)) commitSettings();
    }

    public void setMotalkSession(ChatClientBase.LoginSession session) {
        if (putValue("motalksession", session)) commitSettings();
    }

    /**
     * Missing keys and JSON that Gson cannot parse as the given class both return defaultValue.
     */
    public Object getValue(String name, Object defaultValue, Class type) {
        synchronized (lock) {
            if (prefs.contains(name)) {
                String json = prefs.getString(name, null);
                // A key that exists but yields a null string returns null, not the default.
                if (json == null) return null;

                try {
                    return gson.fromJson(json, type);
                } catch (Exception ex) {
                    return defaultValue;
                }
            }

            return defaultValue;
        }
    }

    public void setMotalkSessionToken(int server, String id, String token) {
        String tokenStr;

        // A null token is passed on as null, which makes putValue remove the key.
        if (token == null)
            tokenStr = null;
        else
            tokenStr = server + ":" + token;

        if (putValue("motalk_session_" + id.toLowerCase(), tokenStr)) commitSettings();
    }

    /**
     * Used for generic types such as lists, where a Class cannot carry the element type; unlike
     * getValue it does not catch parse errors, so callers wrap it in try/catch.
     */
    public Object getValueWithType(String name, Object defaultValue, Type typeOfT) {
        synchronized (lock) {
            if (prefs.contains(name)) {
                String json = prefs.getString(name, null);
                if (json == null) return null;

                return gson.fromJson(json, typeOfT);
            }

            return defaultValue;
        }
    }

    public void setNoAdultWarning(boolean no) {
        if (putValue("noAdultWarning", no)) commitSettings();
    }

    public GoBackGesture getGoBackGesture() {
        // Stored as the enum's JSON name; a missing or unparsable value gives Right.
        return (GoBackGesture) getValue("GoBackGesture", GoBackGesture.Right, GoBackGesture.class);
    }

    public void setOrderedMenus(ArrayList ids) {
        if (putValue("orderedMenus", ids)) commitSettings();
    }

    public void setGoBackGesture(GoBackGesture gesture) {
        if (putValue("GoBackGesture", gesture)) commitSettings();
    }

    public void setPassword(int server, String password) {
        if (putValue("password_server_" + server, password)) commitSettings();
    }

    public String getSavedKey() {
        return (String) getValue("K", "", String.class);
    }

    public void setRemember(int server, boolean remember) {
        if (putValue("remember_server_" + server, remember)) commitSettings();
    }

    public void setSavedKey(String key) {
        if (putValue("K", key)) commitSettings();
    }

    /**
     * Check values of the ad-free key's token (SerialValidator.validateToken); -1, which no digit
     * matches, until one is stored.
     */
    public int getChecksumDigit() {
        return (int) getValue("ChecksumDigit", -1, int.class);
    }

    public int getParityBit() {
        return (int) getValue("ParityBit", -1, int.class);
    }

    public void setSession(int server, String id, String session) {
        String sessionStr;

        // A null session clears the stored entry; otherwise the server number is prefixed so
        // getSession can reject a session saved for another server.
        if (session == null)
            sessionStr = null;
        else
            sessionStr = server + ":" + session;

        if (putValue("session_" + id.toLowerCase(), sessionStr)) commitSettings();
    }

    public Date getLastClearCacheDate() {
        return (Date) getValue("LastClearCacheDate", new Date(0), Date.class);
    }

    public void setUsername(int server, String username) {
        // Writes only the per-server key; the older "Username" and "Username2" keys are left in
        // place and are read only while this key is absent.
        if (putValue("username_server_" + server, username)) commitSettings();
    }

    public void setLastClearCacheDate(Date date) {
        if (putValue("LastClearCacheDate", date)) commitSettings();
    }

    /**
     * The publish date of the newest announcement the user has seen; epoch start before any.
     */
    public Date getLastAnnouncementDate() {
        return (Date) getValue("LastAnnouncementDate", new Date(0), Date.class);
    }

    public void setLastAnnouncementDate(Date date) {
        if (putValue("LastAnnouncementDate", date)) commitSettings();
    }

    public void setUseNewPostCommentUI(boolean use) {
        if (putValue("useNewPostCommentUI", use)) commitSettings();
    }

    public Date getLastPlayServicesCheckDate() {
        return (Date) getValue("LastPlayServicesCheckDate", new Date(0), Date.class);
    }

    public boolean isUseNewPostCommentUI() {
        return (boolean) getValue("useNewPostCommentUI", true, boolean.class);
    }

    public void setLastPlayServicesCheckDate(Date date) {
        if (putValue("LastPlayServicesCheckDate", date)) commitSettings();
    }

    public void setUsePttCcShareLink(boolean use) {
        if (putValue("usePttCcShareLink", use)) commitSettings();
    }

    public void setLockOrientation(boolean lock) {
        if (putValue("LockOrientation", lock)) commitSettings();
    }

    public boolean isUsePttCcShareLink() {
        return (boolean) getValue("usePttCcShareLink", false, boolean.class);
    }

}
