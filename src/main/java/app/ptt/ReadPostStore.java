/*
 * Records read posts in the read_posts SQLite table and applies that to post lists. Posts are
 * keyed by their URL with the site prefix and .html removed. For one category at a time the keys
 * are cached in readIds, which is reloaded only when applyReadStates gets a different category;
 * without a category each post is looked up in the database. Methods open the shared database
 * through DatabaseHelper and close it when done, but isRead leaves a database passed in open for
 * its caller.
 */
package app.ptt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ansi.AppLog;

import java.util.HashSet;

import mong.moptt.DatabaseHelper;
import mong.moptt.ptt.HotPost;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;

public class ReadPostStore {
    static ReadPostStore instance;
    String category;
    DatabaseHelper dbHelper;
    /**
     * Keys of read posts in the category held in category; empty when category is null.
     */
    HashSet readIds;

    public ReadPostStore() {
        readIds = new HashSet();
        dbHelper = DatabaseHelper.getInstance();
    }

    private void loadReadPostIds(String category) {
        // Reloads only when the category changes, so repeated calls for the same one reuse the
        // cache.
        if (category != null && !category.equals(this.category)) {
            readIds.clear();
            this.category = category;
            String query = "SELECT post_id FROM read_posts WHERE category=?";
            Cursor c = dbHelper.openDatabase().rawQuery(query, new String[]{category});
            while (c.moveToNext()) {
                readIds.add(c.getString(0));
            }
            c.close();
            dbHelper.closeDatabase();
        }
        // A null category empties the cache, so applyReadStates then queries the database for each
        // post.
        if (category == null) {
            readIds.clear();
            this.category = null;
        }
    }

    /**
     * Created on first use; synchronized so concurrent callers get the same instance.
     */
    public static synchronized ReadPostStore getInstance() {
        if (instance == null) {
            instance = new ReadPostStore();
        }
        return instance;
    }

    private String toPostKey(Post post) {
        String k = post.URL;
        if (k.startsWith("http://www.ptt.cc/bbs/")) {
            k = k.substring(22);
        }
        if (k.startsWith("https://www.ptt.cc/bbs/")) {
            k = k.substring(23);
        }
        if (k.endsWith(".html")) {
            k = k.substring(0, k.length() - 5);
        }
        return k;
    }

    public boolean isRead(SQLiteDatabase database, Post post) {
        // Any state other than NonRead counts as read without a query.
        if (post.State != PostState.NonRead)
            return true;
        Cursor cursor;
        // Opens and closes a database only when none is passed in; a caller's database stays open.
        boolean release = database == null;
        boolean read = false;
        try {
            if (database == null) {
                database = dbHelper.openDatabase();
            }
            cursor = database.rawQuery(
                    "SELECT count(*) from read_posts where post_id = ?",
                    new String[]{toPostKey(post)});
            // count(*) always returns one row, so read ends up true only when its count is
            // positive.
            if (cursor.moveToFirst()) {
                read = true;
                if (cursor.getInt(0) <= 0) {
                    read = false;
                }
            }
            cursor.close();
        } catch (Throwable e) {
            if (release && database != null) {
                dbHelper.closeDatabase();
            }
            throw e;
        }
        if (release) {
            dbHelper.closeDatabase();
        }
        return read;
    }

    public void markRead(Post post, String category) {
        SQLiteDatabase database = null;
        try {
            // Posts without a URL and posts already read are not inserted, so this method stores
            // each key once.
            if (post.URL == null) {
                return;
            }
            if (isRead(null, post)) {
                return;
            }
            String key = toPostKey(post);
            ContentValues values = new ContentValues();
            values.put("post_id", key);
            values.put(
                    "post_date",
                    Long.valueOf(post instanceof HotPost ? ((HotPost) post).timestamp
                            .getTime() : -1L));
            values.put("category", category);
            database = dbHelper.openDatabase();
            database.insert("read_posts", null, values);
            // The cache is updated only when it holds this category; otherwise the next load reads
            // the new row.
            if (category != null && category.equals(this.category)) {
                readIds.add(key);
            }
            return;
        } catch (Exception e) {
            return;
        } finally {
            if (database != null) {
                dbHelper.closeDatabase();
            }
        }
    }

    public void applyReadStates(Post[] posts, String category) {
        try {
            if (posts != null) {

                // Only the first post's URL is checked; a null there skips the whole list.
                if (posts.length == 0) {
                    return;
                }
                if (posts[0].URL == null) {
                    return;
                }
                loadReadPostIds(category);
                // After loadReadPostIds, this.category is non-null only when category was.
                if (this.category != null) {

                    for (Post post : posts) {
                        // Only NonRead posts change, and a cached key turns them Read.
                        if (post.State == PostState.NonRead) {
                            if (readIds.contains(toPostKey(post)))
                                post.State = PostState.Read;
                            else
                                post.State = PostState.NonRead;
                        }
                    }

                } else {

                    // One database is shared by every isRead call in the loop.
                    SQLiteDatabase database = dbHelper.openDatabase();
                    for (Post post : posts) {
                        if (isRead(database, post))
                            post.State = PostState.Read;
                        else
                            post.State = PostState.NonRead;
                    }
                    dbHelper.closeDatabase();
                }


            }
        } catch (Exception e) {
            // Errors are printed and logged, and any states already set stay as they are.
            e.printStackTrace();
            AppLog.debug("ReadPosts", e.getMessage());
        }
    }
}
