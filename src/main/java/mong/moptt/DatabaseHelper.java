/*
 * Acts as the single SQLiteOpenHelper for the file "moptt.db" at schema version 3, which holds two
 * tables of new-post notification data and a read_posts table. Callers share one writable
 * SQLiteDatabase through openDatabase and closeDatabase calls counted by openCount. The first open
 * gets the connection and the close that brings the count back to zero closes it, so every
 * openDatabase needs exactly one matching closeDatabase.
 */
package mong.moptt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created on first getInstance with the application context.
     */
    static DatabaseHelper instance;
    SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    AtomicInteger openCount = new AtomicInteger();

    private DatabaseHelper(Context context) {
        super(context, "moptt.db", null, 3);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(App.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized void closeDatabase() {
        // For example, two opens and then two closes move the count 1, 2, 1, 0, and only the last
        // close shuts the connection.
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        // A count of 1 means no other caller holds the connection, so a writable one is fetched.
        if (openCount.incrementAndGet() == 1) { // Opened
            database = this.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call onCreate on an existing database without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS"
                + " new_posts_notifications"
                + " (widget_id INTEGER PRIMARY KEY,"
                + " server INTEGER,"
                + " boardName TEXT,"
                + " last_read_id INTEGER,"
                + " exceeds INTEGER,"
                + " last_updated INTEGER,"
                + " current_disp INTEGER,"
                + " update_successed INTEGER,"
                + " error_times INTEGER,"
                + " new_count INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS"
                + " new_posts"
                + " (widget_id INTEGER,"
                + " post_id INTEGER,"
                + " title TEXT,"
                + " author TEXT,"
                + " can_push INTEGER,"
                + " modifier TEXT );");
        db.execSQL("CREATE TABLE IF NOT EXISTS"
                + " read_posts"
                + " (post_id TEXT PRIMARY KEY,"
                + " category TEXT,"
                + " post_date LONG);");
        // Indexes read_posts by category for lookups that filter on it.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_read_posts_category ON"
                + " read_posts(category)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The constructor passes version 3, so newVersion is 3 here and upgrades from versions 1
        // or 2 keep the old tables; onCreate then only adds what is missing.
        if (newVersion > 3) {
            db.execSQL("DROP TABLE IF EXISTS new_posts_notifications");
            db.execSQL("DROP TABLE IF EXISTS new_posts");
            db.execSQL("DROP TABLE IF EXISTS read_posts");
        }
        onCreate(db);
    }
}
