/*
 * Keeps one record per app widget in the new_posts_notifications table, holding the watched board,
 * the server and the new-post counters, with the posts to show stored in new_posts; both tables
 * are keyed by widget_id. create inserts the row, and the find methods read it back, optionally
 * with its posts through loadPosts. updatePosts recomputes the new posts from a fetched list, and
 * save writes the fields back and, if asked, replaces the stored posts. Each database method pairs
 * openDatabase with closeDatabase on the DatabaseHelper instance.
 */
package mong.moptt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ansi.AppLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;

public class NewPostsNotification {

    public int widgetId;
    public int server;
    public String boardName;

    public int newCount;
    /**
     * Seconds since the epoch, as logDetails shows by multiplying by 1000; 0 means not updated
     * yet.
     */
    public long lastUpdated;
    /**
     * Index into posts of the post being shown; updatePosts clamps it to the current list.
     */
    public int currentDisplay;
    public int lastReadId;

    public boolean exceeds;

    public Post[] posts;

    public boolean updateSucceeded;

    public int errorTimes;

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row.
     */
    private NewPostsNotification(Cursor cursor, boolean loadPosts) {
        // Read from cursor
        widgetId        = cursor.getInt(cursor.getColumnIndex("widget_id"));
        server          = cursor.getInt(cursor.getColumnIndex("server"));
        boardName       = cursor.getString(cursor.getColumnIndex("boardName"));
        newCount        = cursor.getInt(cursor.getColumnIndex("new_count"));
        lastUpdated     = cursor.getInt(cursor.getColumnIndex("last_updated"));
        errorTimes      = cursor.getInt(cursor.getColumnIndex("error_times"));
        currentDisplay  = cursor.getInt(cursor.getColumnIndex("current_disp"));
        lastReadId      = cursor.getInt(cursor.getColumnIndex("last_read_id"));
        exceeds         = cursor.getInt(cursor.getColumnIndex("exceeds")) != 0;
        updateSucceeded = cursor.getInt(cursor.getColumnIndex("update_successed")) != 0;

        // Load posts
        if (loadPosts) this.loadPosts();
    }

    /**
     * For example, board "abc" on server 1 gives "abc~1".
     */
    public static String makeKey(String board, int server) {
        return board + "~" + server;
    }

    /**
     * Returns the existing object if the widget already has a row. Otherwise it inserts a row
     * holding only widget_id and reads it back, so the other columns start at the table defaults.
     * Returns null when the insert fails.
     */
    public static NewPostsNotification create(int widgetId) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();

        try {
            // Check if exists
            NewPostsNotification existingObj = findByWidget(widgetId, false);
            if (existingObj != null) {
                AppLog.assertion("NewPostsNotification",
                        "AppWidget ID " + String.valueOf(widgetId) + " already exists.");
                return existingObj;
            }

            // Put app widget ID
            ContentValues values = new ContentValues();
            values.put("widget_id", widgetId);

            long result = db.insert("new_posts_notifications", null, values);
            if (result == -1) {
                AppLog.debug("NewPostsNotification","Insert new notification fail");
                return null;
            }

            return findByWidget(widgetId, false);
        } finally {
            dbHelper.closeDatabase();
        }
    }

    public static int count() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM new_posts_notifications",
                    null);

            if (cursor.moveToFirst())
                return cursor.getInt(0);

            // Reached only when the cursor yields no row.
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.closeDatabase();
        }
    }

    public static boolean existsForWidget(int widgetId) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        String query = "SELECT COUNT(*) FROM new_posts_notifications WHERE widget_id=" + widgetId;

        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor cursor = db.rawQuery(query, null);

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
            dbHelper.closeDatabase();
        }

        return false;
    }

    public static boolean existsForBoard(String boardName, int server) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        String query = "SELECT COUNT(*) FROM new_posts_notifications WHERE server=" + server +
                " AND boardName=?";

        SQLiteDatabase db = dbHelper.openDatabase();
        // The board name is bound as an argument, and String.valueOf turns a null name into the
        // text "null".
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(boardName)});

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
            dbHelper.closeDatabase();
        }

        return false;
    }

    /**
     * Returns null when no row matches, and reads only the first matching row.
     */
    public static NewPostsNotification findByWidget(int widgetId, boolean loadPosts) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        String query = "SELECT * FROM new_posts_notifications WHERE widget_id=" + widgetId;
        SQLiteDatabase db = dbHelper.openDatabase();

        Cursor cursor = db.rawQuery(query, null);

        NewPostsNotification ret = null;
        if (cursor.moveToFirst())
            ret = new NewPostsNotification(cursor, loadPosts);

        cursor.close();
        dbHelper.closeDatabase();

        return ret;
    }

    /**
     * Several widgets may watch the same board and server; only the first matching row is
     * returned.
     */
    public static NewPostsNotification findByBoard(String boardName, int server, boolean loadPosts) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        String query = "SELECT * FROM new_posts_notifications WHERE server=" + server +
                " AND boardName=?";
        SQLiteDatabase db = dbHelper.openDatabase();

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(boardName)});

        NewPostsNotification ret = null;
        if (cursor.moveToFirst())
            ret = new NewPostsNotification(cursor, loadPosts);

        cursor.close();
        dbHelper.closeDatabase();

        return ret;
    }

    public static void removeForWidget(int widgetId) {
        AppLog.verbose("NewPostsNotification", "Remove notification with app widget ID " + widgetId);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();

        // Exactly one row is expected. Any other count is only logged as an assertion, and the
        // widget's posts are still deleted.
        if (db.delete("new_posts_notifications", "widget_id=?", new String[] {
                String.valueOf(widgetId) }) != 1) {
            AppLog.assertion("NewPostsNotification",
                    "Remove notification fail with app widget ID " + widgetId);
        }

        AppLog.verbose("NewPostsNotification", "Delete " +
                db.delete("new_posts", "widget_id=?", new String[] {
                String.valueOf(widgetId) }) + " posts");

        dbHelper.closeDatabase();
    }

    public static void removeAll() {
        AppLog.verbose("NewPostsNotification", "Remove all notifications...");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();

        AppLog.verbose("NewPostsNotification", "Remove " +
                db.delete("new_posts_notifications", "1", null) + " notifications");

        AppLog.verbose("NewPostsNotification", "Remove " +
                db.delete("new_posts", "1", null) + " posts");

        dbHelper.closeDatabase();
    }

    public void logDetails() {
        AppLog.verbose("NewPostsNotification", "==========New Posts Notifications==========");
        AppLog.verbose("NewPostsNotification", "App Widget ID: " + widgetId);
        AppLog.verbose("NewPostsNotification", "Server: " + server);
        AppLog.verbose("NewPostsNotification", "Board: " + boardName);
        AppLog.verbose("NewPostsNotification", "New Posts: " + newCount);
        AppLog.verbose("NewPostsNotification", "Current Display: " + currentDisplay);
        AppLog.verbose("NewPostsNotification", "Last Read ID: " + lastReadId);

        if (lastUpdated != 0)
            AppLog.verbose("NewPostsNotification", "Last Updated: " +
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
                    new Date(lastUpdated * 1000)));
        else
            AppLog.verbose("NewPostsNotification", "Last Updated: not updated yet");
    }

    public String getKey() {
        return makeKey(boardName, server);
    }

    /**
     * Rebuilds posts from the stored columns only, so other Post fields keep their defaults. posts
     * is replaced even when no rows are found.
     */
    public void loadPosts() {
        AppLog.verbose("NewPostsNotification", "Load posts of widget " + widgetId);

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        String query = "SELECT * FROM new_posts WHERE widget_id=" + widgetId;
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor cursor = db.rawQuery(query, null);

        List<Post> postsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Post post = new Post();

            post.ID         = cursor.getInt(cursor.getColumnIndex("post_id"));
            post.Title      = cursor.getString(cursor.getColumnIndex("title"));
            post.Author     = cursor.getString(cursor.getColumnIndex("author"));
            post.CanPush    = cursor.getInt(cursor.getColumnIndex("can_push")) != 0;
            post.Modifier   = cursor.getString(cursor.getColumnIndex("modifier"));

            postsList.add(post);
        }

        cursor.close();
        dbHelper.closeDatabase();

        posts = postsList.toArray(new Post[0]);

        AppLog.verbose("NewPostsNotification", postsList.size() + " posts loaded");
    }

    /**
     * Recomputes posts, newCount, exceeds and currentDisplay from a freshly fetched list;
     * lastReadId is not touched here.
     */
    public void updatePosts(Post[] all) {
        List<Post> filtered = new ArrayList<>();

        // Get max read ID
        int maxReadId = -1;
        int maxId = -1;

        List<Post> readPosts    = new ArrayList<>();

        // Filter
        for (Post post : all) {
            // Filter out deleted posts
            if (post.Author.equals("-") || post.ID <= 0) continue;

            filtered.add(post);

            // Check max ID
            if (post.ID > maxId) maxId = post.ID;

            // Check if read or not
            if (post.State == PostState.NonRead)
                continue;

            // Add to read posts
            if (post.ID <= 0) continue;
            readPosts.add(post);

            // Check max read ID
            if (post.ID > maxReadId) maxReadId = post.ID;
        }

        AppLog.verbose(NewPostsNotification.class.toString(), "------Max ID: " + maxId);
        AppLog.verbose(NewPostsNotification.class.toString(), "------Max read ID: " + maxReadId);

        // With nothing left after filtering, it returns early and leaves posts, the counters and
        // updateSucceeded unchanged.
        if (filtered.size() <= 0) return;

        int newCount;

        // When no post in the list is read, every kept post counts as new and exceeds is set.
        if (maxReadId == -1 || maxReadId > maxId) {
            // Source is greater than available IDs. Assume every posts are new.
            exceeds = true;

            newCount = filtered.size();
        } else {
            // Filter out all read posts
            exceeds = false;
            List<Post> filtered2 = new ArrayList<>();

            newCount = 0;
            for (Post post : filtered) {
                // For IDs 10 to 13 with 10 and 11 read, maxReadId is 11, posts become 12 and 13,
                // and newCount is 2. If all four are read, newCount is 0 and posts keeps all four.
                if (post.ID <= maxReadId) continue;

                filtered2.add(post);
                newCount++;
            }

            // Check if there are new posts
            if (newCount != 0) filtered = filtered2;
        }

        AppLog.verbose(NewPostsNotification.class.toString(), "------New posts: " + newCount);

        posts = filtered.toArray(new Post[0]);

        // Fix current display index
        currentDisplay = Math.max(0, Math.min(currentDisplay, posts.length - 1));
        this.newCount = newCount;

        updateSucceeded = true;
    }

    /**
     * Only updates an existing row and never inserts one, so create must have run for widgetId.
     * error_times is not written and keeps its stored value. With savePosts, the stored posts are
     * deleted first and then posts is inserted, so posts must not be null.
     */
    public void save(boolean savePosts) {
        AppLog.verbose("NewPostsNotification", "Update notification to database." +
                " (widget ID: " + widgetId +
                " server: " + server +
                " board: " + boardName + ")");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();

        if (savePosts)
            AppLog.verbose("NewPostsNotification",
                    "Remove " + db.delete("new_posts",
                            "widget_id=?",
                            new String[] {String.valueOf(widgetId)}) +
                                    " old posts");

        // Write values to database
        ContentValues values = new ContentValues();
        values.put("server", server);
        values.put("boardName", boardName);
        values.put("new_count", newCount);
        values.put("last_updated", lastUpdated);
        values.put("current_disp", currentDisplay);
        values.put("last_read_id", lastReadId);
        values.put("exceeds", exceeds);
        values.put("update_successed", updateSucceeded);

        db.update("new_posts_notifications", values, "widget_id=?",
                new String[] {String.valueOf(widgetId)});

        if (savePosts) {
            // Insert new posts
            int insertedCount = 0;
            for (Post post : posts) {
                ContentValues postValues = new ContentValues();
                postValues.put("widget_id", widgetId);
                postValues.put("post_id", post.ID);
                // Stores the display title, which loadPosts later reads back into Title.
                postValues.put("title", post.getDisplayTitle());
                postValues.put("author", post.Author);
                postValues.put("can_push", post.CanPush);
                postValues.put("modifier", post.Modifier);

                if (db.insert("new_posts", null, postValues) == -1)
                    AppLog.debug("NewPostsNotification", "Insert new post into database fail");
                else
                    insertedCount++;
            }

            AppLog.verbose("NewPostsNotification",
                    "Insert " + insertedCount + " posts into database");
        }

        dbHelper.closeDatabase();
    }
}
