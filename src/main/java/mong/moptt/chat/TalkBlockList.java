/*
 * Keeps a per-account list of blocked chat usernames in memory, mirrored in a private app file,
 * along with a sync version number. The constructor loads the file named after the client's
 * username. The async add, remove and sync methods call the MoTalkApi client on the thread-pool
 * executor; on success they update the list and rewrite the file on the main thread. The
 * synchronous add and remove change memory only and do not use the server result. A saved file
 * holds a '#sync:N' header line followed by one username per line, in case-insensitive order.
 */
package mong.moptt.chat;

import android.os.AsyncTask;

import app.ansi.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mong.moptt.App;

public class TalkBlockList {
    MoTalkApi client;
    /**
     * Read from the '#sync:' header and written back on save; it stays 0 when there is no file or
     * no header.
     */
    int syncVersion;
    /**
     * Raw list of username strings; it can hold duplicates, because add does not check contains.
     */
    ArrayList blockedUsers;

    public TalkBlockList(MoTalkApi client) {
        this.client = client;
        syncVersion = 0;
        blockedUsers = new ArrayList();

        String fileName = getFileName();
        loadFromFile(fileName);
    }

    /**
     * Uses the username current at call time, so each account reads and writes its own file.
     */
    private String getFileName() {
        return "motalk_blocklist_1_" + client.getUsername();
    }

    /**
     * Lines starting with '#' are 'key:value' headers. Only 'sync' is used, and a header that
     * splits into anything other than two parts, such as '#sync:1:2', is skipped. Every other line
     * is trimmed and added as a username. Any exception, for example a missing file or a
     * non-numeric sync value, returns false and keeps whatever was read before it.
     */
    private boolean loadFromFile(String fileName) {
        try {
            AppLog.verbose("TalkBlockList", "Init blacklist from file " + fileName);
            FileInputStream fs = App.getContext().openFileInput(fileName);
            InputStreamReader ins = new InputStreamReader(fs);
            BufferedReader reader = new BufferedReader(ins);

            String line;
            while((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    String [] columns = line.substring(1).split(":");
                    if(columns.length != 2) {
                        continue;
                    }

                    String key = columns[0];
                    String value = columns[1];

                    if(key.equals("sync")) {
                        syncVersion = Integer.valueOf(value);
                    }
                } else {
                    blockedUsers.add(line.trim());
                }
            }
            AppLog.verbose("TalkBlockList", "Sync:" + syncVersion);
            reader.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * The server call runs off the main thread. The list is changed, the file saved and the
     * callback run only when the call returns true, so on failure the caller gets no callback.
     */
    public void addAsync(final String username, final Runnable callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return client.blockUser(TalkBlockList.this, username);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result) {
                    blockedUsers.add(username);
                    save();

                    if(callback != null) {
                        callback.run();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes the server call on the calling thread, adds the name whatever the call returns, and
     * does not save.
     */
    public void add(final String username) {
        client.blockUser(TalkBlockList.this, username);
        blockedUsers.add(username);
    }

    /**
     * Sorts a copy by lowercased text, so 'bob' and 'Alice' come out as Alice, bob; the stored
     * list keeps its own order.
     */
    public String [] getSortedArray() {
        String[] sorted = (String[]) blockedUsers.toArray(new String[0]);
        Arrays.sort(sorted, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String f1, String f2) {
                return f1.toLowerCase().compareTo(f2.toLowerCase());
            }
        });

        return sorted;
    }

    /**
     * Joins the sorted names with newlines and trims the trailing one; an empty list gives an
     * empty string.
     */
    public String getListText() {
        StringBuilder sb = new StringBuilder();
        String [] userids = getSortedArray();
        for(String user: userids) {
            sb.append(user + "\n");
        }
        return sb.toString().trim();
    }

    public int getSyncVersion() {
        return syncVersion;
    }

    /**
     * Exact, case-sensitive match, unlike the case-insensitive sort.
     */
    public boolean contains(String username) {
        return blockedUsers.contains(username);
    }

    /**
     * Works like addAsync: only a true server result removes the name, saves and runs the
     * callback. ArrayList.remove drops only the first matching entry.
     */
    public void removeAsync(final String username, final Runnable callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return client.unblockUser(TalkBlockList.this, username);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result) {
                    blockedUsers.remove(username);
                    save();

                    if(callback != null) {
                        callback.run();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Like add: calls the server on the current thread, removes the name locally regardless of the
     * result, and does not save.
     */
    public void remove(String username) {
        client.unblockUser(this, username);
        blockedUsers.remove(username);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this object.
     */
    public void setBlockedUsers(List userids) {
        blockedUsers = new ArrayList(userids);
    }

    public void setSyncVersion(int version) {
        syncVersion = version;
    }

    /**
     * Synchronized so that concurrent saves do not interleave their writes. Mode 0 is private and
     * replaces the file's contents; errors are only logged.
     */
    public synchronized void save() {
        try {
            AppLog.verbose("TalkBlockList", "Save block list to storage...");
            String fileName = getFileName();
            FileOutputStream ins = App.getContext().openFileOutput(fileName, 0);
            OutputStreamWriter output = new OutputStreamWriter(ins);

            BufferedWriter writer = new BufferedWriter(output);
            writer.write("#sync:" + syncVersion + "\n");

            String [] userids = getSortedArray();
            for(String user: userids) {
                writer.write(user + "\n");
            }

            writer.close();
        } catch (Exception e) {
            AppLog.debug("TalkBlockList", e.toString());
        }
    }

    /**
     * Unlike add and remove, the callback always runs here; the file is rewritten only when the
     * server sync returns true.
     */
    public void syncAsync(final Runnable callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return client.syncBlockList(TalkBlockList.this);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result) {
                    save();
                }

                if(callback != null) {
                    callback.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
