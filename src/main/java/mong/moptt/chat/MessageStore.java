package mong.moptt.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ansi.AppLog;

import app.imgur.PhotoLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses one SQLite file per user id and lower-cased account. It keeps an in-memory copy of the
 * talkEntry table, keyed by lower-cased target.
 */
public class MessageStore extends SQLiteOpenHelper {
    int userId;
    String account;
    /**
     * Number of callers holding the shared database. Every openDatabase() must be paired with one
     * release().
     */
    AtomicInteger openCount = new AtomicInteger();
    /**
     * The map finds entries by lower-cased target, while talkList keeps display order. Both must
     * hold the same entries.
     */
    HashMap talkEntries = new HashMap();
    List talkList = new ArrayList();
    SQLiteDatabase database;

    public MessageStore(Context context, int userId, String account) {
        super(context, "mochat-msg-" + userId + "-" + account.toLowerCase() + ".db", null, 2);
        this.userId = userId;
        this.account = account;
        // Opens the database here, so onCreate or onUpgrade can run during construction.
        loadTalkEntries();
    }

    private void updateTalkEntry(ChatMessage chatMessage) {
        String target = chatMessage.target.toLowerCase();
        TalkEntry talkEntry = (TalkEntry) talkEntries.get(target);
        if (talkEntry == null) {
            talkEntry = new TalkEntry();
            talkEntry.name = chatMessage.target;
            talkEntries.put(target, talkEntry);
            talkList.add(talkEntry);
        }

        // Only incoming unread messages raise the count. Messages sent by this user never do.
        if (!chatMessage.fromSelf && !chatMessage.read) {
            talkEntry.unreadCount++;
        }
        // An older message arriving late does not replace a newer preview. On equal times, the
        // message saved last wins.
        if (chatMessage.time.getTime() >= talkEntry.timestamp) {
            talkEntry.lastMessage = chatMessage.message;
            talkEntry.timestamp = chatMessage.time.getTime();
        }


        writeTalkEntry(talkEntry);
    }

    private void writeTalkEntry(TalkEntry talkEntry) {
        AppLog.verbose("MessageStore", "Update talk entry: " + talkEntry);
        SQLiteDatabase database = null;
        try {
            database = openDatabase();


            ContentValues values = new ContentValues();
            values.put("target", talkEntry.name.toLowerCase());
            values.put("lastMsg", talkEntry.lastMessage);
            values.put("lastMsgDate", talkEntry.timestamp);
            values.put("unread", talkEntry.unreadCount);

            // REPLACE upserts on the target primary key, which ignores case, so one row is kept
            // per name. A failure is only logged.
            long result = database.insertWithOnConflict("talkEntry", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result < 0) {
                AppLog.verbose("MessageStore", "Write entry with '" + talkEntry.name + "' is failed");
            } else {
                AppLog.verbose("MessageStore", "Chat entry with '" + talkEntry.name + "' is updated");
            }
        } finally {
            // Releases only if the open succeeded, keeping the reference count balanced.
            if (database != null) release();
        }

    }

    // Reference-counted open; the database is closed again when the last user calls release()
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first holder opens the database. Later holders reuse the same instance until
        // the count drops back to zero.
        int count = openCount.incrementAndGet();
        if (count == 1) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns up to pageSize messages, newest first. Pass the last returned id as lastMessageId to
     * fetch the next older page.
     */
    public ChatMessage[] queryMessages(String target, String lastMessageId, int pageSize) {
        if (lastMessageId == null) {
            AppLog.verbose("MessageStore", "Query messages with '" + target + "'...");
        } else {
            AppLog.verbose("MessageStore", "Query messages with '" + target + "' before " + lastMessageId + "...");
        }


        ArrayList<String> params = new ArrayList<String>();
        params.add(target);

        String sql = "SELECT * FROM message WHERE target=?";

        if (lastMessageId != null) {
            // msgid is TEXT, so this compares strings. Paging holds only if id string order
            // follows time order.
            sql += " AND msgid < ?";
            params.add(lastMessageId);
        }

        sql += " ORDER BY time DESC, msgid DESC LIMIT " + pageSize;

        Cursor cursor = null;
        List<ChatMessage> list = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = openDatabase();

            cursor = database.rawQuery(sql, params.toArray(new String[0]));
            while (cursor.moveToNext()) {
                try {
                    String id = cursor.getString(cursor.getColumnIndex("msgid"));
                    boolean fromSelf = cursor.getInt(cursor.getColumnIndex("fromSelf")) > 0;
                    String msg = cursor.getString(cursor.getColumnIndex("msg"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));

                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.id = id;
                    chatMessage.fromSelf = fromSelf;
                    // Uses the caller's spelling of the target, not the stored one, since the
                    // column ignores case.
                    chatMessage.target = target;
                    chatMessage.message = msg;
                    chatMessage.time = new Date(time);
                    // Status codes as in toStatus: 0 unread, 1 waiting for ack, 2 read, 3 send
                    // failed.
                    chatMessage.read = status == 2;
                    chatMessage.waitAck = status == 1;
                    chatMessage.sendFail = status == 3;


                    list.add(chatMessage);
                } catch (Exception e) {
                    // A bad row is logged and skipped so the rest of the page still loads.
                    AppLog.error("MessageStore", "Error occurs when process message from database record", e);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) release();

        }

        AppLog.verbose("MessageStore", "Got " + list.size() + " messages");

        return list.toArray(new ChatMessage[0]);
    }

    /**
     * Rebuilds the in-memory entries from the talkEntry table, most recent first.
     */
    public TalkEntry[] loadTalkEntries() {
        talkList = new ArrayList<>();
        talkEntries.clear();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = openDatabase();

            cursor = database.rawQuery("SELECT * FROM talkEntry ORDER BY lastMsgDate DESC", null);
            while (cursor.moveToNext()) {
                try {
                    String target = cursor.getString(cursor.getColumnIndex("target"));
                    String lastMsg = cursor.getString(cursor.getColumnIndex("lastMsg"));
                    long lastMsgDate = cursor.getLong(cursor.getColumnIndex("lastMsgDate"));
                    int unread = cursor.getInt(cursor.getColumnIndex("unread"));


                    TalkEntry talkEntry = new TalkEntry();
                    talkEntry.name = target;
                    talkEntry.lastMessage = lastMsg;
                    talkEntry.timestamp = lastMsgDate;
                    talkEntry.unreadCount = unread;


                    // If two rows differ only in case, the first one kept is the most recent.
                    if (!talkEntries.containsKey(target.toLowerCase())) {

                        talkEntries.put(target.toLowerCase(), talkEntry);
                        talkList.add(talkEntry);
                    }
                } catch (Exception e) {
                    AppLog.error("MessageStore", "Error occurs when process talk entry from database record", e);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) release();

        }

        TalkEntry[] talkEntries = (TalkEntry[]) talkList.toArray(new TalkEntry[0]);

        // Photo URLs are attached after loading, on the returned array's entries.
        PhotoLoader.getInstance().applyPhotoUrls(talkEntries);


        return talkEntries;
    }

    public int countUnread() {

        Cursor cursor = null;
        SQLiteDatabase database = null;
        int unreadCount = 0;
        try {
            database = openDatabase();
            // Counts incoming unread messages across all targets.
            cursor = database.rawQuery("SELECT COUNT(*) FROM message WHERE status=0 AND fromSelf=0", null);
            if (cursor.moveToNext()) {
                unreadCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) release();
        }
        return unreadCount;
    }

    public String[] queryUnreadMessageIds(String target) {
        AppLog.verbose("MessageStore", "Query unread message ids with '" + target + "'...");


        ArrayList<String> params = new ArrayList<String>();
        params.add(target);


        Cursor cursor = null;
        List<String> list = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = openDatabase();

            cursor = database.rawQuery("SELECT msgid FROM message WHERE target=? AND status=0 AND fromSelf=0 ORDER BY msgid DESC", params.toArray(new String[0]));
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("msgid"));
                list.add(id);
            }
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) release();

        }

        AppLog.verbose("MessageStore", "Got " + list.size() + " message ids");

        return list.toArray(new String[0]);
    }

    public void deleteMessage(ChatMessage chatMessage) {
        SQLiteDatabase database = openDatabase();
        database.delete("message", "msgid=?", new String[]{chatMessage.id});
        release();
        // Reloads the in-memory entries from the table. The stored talkEntry row itself is not
        // recomputed here.
        loadTalkEntries();
    }

    /**
     * Closes the database only when the last holder releases it.
     */
    public synchronized void release() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public void deleteTalk(String target) {
        SQLiteDatabase database = openDatabase();
        // target is compared ignoring case, because the column is declared COLLATE NOCASE.
        database.delete("message", "target=?", new String[]{target});
        database.delete("talkEntry", "target=?", new String[]{target});
        release();
        loadTalkEntries();
    }

    public int getUserId() {
        return userId;
    }

    // Stored status: 0 unread, 1 waiting for ack, 2 read, 3 send failed
    int toStatus(ChatMessage chatMessage) {
        // When several flags are set, waitAck wins over sendFail, and sendFail over read.
        if (chatMessage.waitAck) return 1;
        if (chatMessage.sendFail) return 3;
        if (chatMessage.read) return 2;
        return 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.info("MessageStore", "onCreate: " + getDatabaseName());

        db.execSQL("CREATE TABLE IF NOT EXISTS message (msgid TEXT PRIMARY KEY, target TEXT COLLATE NOCASE, fromSelf INTEGER, msg TEXT, time LONG, status INTEGER);");
        // The index uses the same NOCASE collation as the target comparisons, so target lookups
        // can use it.
        db.execSQL("CREATE INDEX idx_message_target ON message(target COLLATE NOCASE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS talkEntry (target TEXT PRIMARY KEY COLLATE NOCASE, lastMsg TEXT, lastMsgDate LONG, unread INTEGER );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 file is migrated. The tables are rebuilt so target compares
        // case-insensitively.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS message_tmp (msgid TEXT PRIMARY KEY, target TEXT COLLATE NOCASE, fromSelf INTEGER, msg TEXT, time LONG, status INTEGER);");
            // The index needs a new name because idx_message_target still exists until the old
            // table is dropped.
            db.execSQL("CREATE INDEX idx_message_target_new ON message_tmp(target COLLATE NOCASE)");

            db.execSQL("CREATE TABLE IF NOT EXISTS talkEntry_tmp (target TEXT PRIMARY KEY COLLATE NOCASE, lastMsg TEXT, lastMsgDate LONG, unread INTEGER );");

            db.execSQL("INSERT INTO message_tmp (" + "msgid,target,fromSelf,msg,time,status" + ") SELECT " + "msgid,target,fromSelf,msg,time,status" + " FROM " + "message");


            // OR REPLACE merges version 1 talk rows that differ only in case, keeping the one
            // copied last.
            db.execSQL("INSERT OR REPLACE INTO talkEntry_tmp (" + "target,lastMsg,lastMsgDate,unread" + ") SELECT " + "target,lastMsg,lastMsgDate,unread" + " FROM " + "talkEntry");

            // Dropping a table also drops its indexes, so only idx_message_target_new remains
            // after the rename.
            db.execSQL("DROP TABLE message");
            db.execSQL("DROP TABLE talkEntry");

            db.execSQL("ALTER TABLE message_tmp RENAME TO message");
            db.execSQL("ALTER TABLE talkEntry_tmp RENAME TO talkEntry");

        }
    }

    public TalkEntry[] getTalkEntries() {
        return (TalkEntry[]) this.talkList.toArray(new TalkEntry[0]);
    }

    public String getAccount() {
        return this.account;
    }

    /**
     * lastMessageId must not be null, because Android rejects null bind arguments. Only incoming
     * unread messages with msgid up to it, compared as text, become read.
     */
    public void markMessagesRead(String target, String lastMessageId) {
        AppLog.verbose("MessageStore", "Mark all messages with '" + target + "' as read...");


        ContentValues values = new ContentValues();
        values.put("status", 2);


        SQLiteDatabase database = openDatabase();
        int updatedCount = database.updateWithOnConflict("message", values, "target=? AND status=0 AND msgid<=? AND fromSelf=0", new String[]{target, lastMessageId}, SQLiteDatabase.CONFLICT_IGNORE);


        values = new ContentValues();
        values.put("unread", 0);

        // The stored unread count is reset to zero even if older unread messages remain.
        database.updateWithOnConflict("talkEntry", values, "target=?", new String[]{target}, SQLiteDatabase.CONFLICT_IGNORE);


        release();

        // Keeps the in-memory entry in step with the table.
        if (talkEntries.containsKey(target.toLowerCase())) {
            ((TalkEntry) talkEntries.get(target.toLowerCase())).unreadCount = 0;
        }

        AppLog.verbose("MessageStore", updatedCount + " messages are updated");
    }


    public void updateMessageStatus(ChatMessage chatMessage) {
        AppLog.verbose("MessageStore", "Update message: " + chatMessage);

        ContentValues values = new ContentValues();
        values.put("status", toStatus(chatMessage));

        SQLiteDatabase database = openDatabase();
        // Only the status column changes. If no row has this id, nothing happens.
        database.updateWithOnConflict("message", values, "msgid=?", new String[]{chatMessage.id}, SQLiteDatabase.CONFLICT_IGNORE);
        release();
    }

    public boolean saveMessage(ChatMessage chatMessage) {
        long result;
        try {
            AppLog.verbose("MessageStore", "Write message: " + chatMessage);

            ContentValues values = new ContentValues();
            values.put("msgid", chatMessage.id);
            values.put("target", chatMessage.target);
            values.put("fromSelf", chatMessage.fromSelf ? 1 : 0);
            values.put("time", chatMessage.time.getTime());
            values.put("msg", chatMessage.message);
            values.put("status", toStatus(chatMessage));


            SQLiteDatabase database = openDatabase();
            // ABORT makes a duplicate msgid throw SQLiteConstraintException, which returns false.
            try {
                result = database.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_ABORT);
            } finally {
                release();
            }

            // The talk entry changes only after a new row is stored, so a repeated message is not
            // counted twice.
            if (result != -1) {
                updateTalkEntry(chatMessage);
            }
        } catch (SQLiteConstraintException e) {
            return false;
        }
        return result != -1;
    }

}
