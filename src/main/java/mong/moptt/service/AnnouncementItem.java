/*
 * Holds one announcement and fetches the announcement list off the main thread, optionally keeping
 * only items newer than the last-seen date stored in preferences. markAsSeen advances that stored
 * date, and the next filtered fetch uses it as its cutoff.
 */
package mong.moptt.service;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mong.moptt.App;

public class AnnouncementItem {
    public String id;
    public String title;
    public String message;
    public String details;
    public String imageUrl;
    public String link;
    public Date publishedDate;
    public boolean pinned;

    public static void fetchAnnouncements(boolean newOnly, ResultCallback callback) {

        // The service call runs on the shared thread-pool executor, and onPostExecute delivers
        // results to the callback on the main thread.
        new AsyncTask<Void, Void, AnnouncementItem[]>() {

            @Override
            protected AnnouncementItem[] doInBackground(Void... voids) {
                return new MoPttService().fetchNotifications();
            }

            @Override
            protected void onPostExecute(AnnouncementItem[] items) {

                // When the fetch gives null, the callback is never invoked.
                if (items != null) {

                    if (newOnly) {
                        List<AnnouncementItem> announcements = new ArrayList<>();
                        Date lastAnnouncementSeen = App.getInstance().getPreferences().getLastAnnouncementDate();
                        for (AnnouncementItem item : items) {
                            // Pinned items pass regardless of date, so they appear on every
                            // filtered fetch.
                            if (item.publishedDate.after(lastAnnouncementSeen) || item.pinned)
                                announcements.add(item);
                        }
                        callback.onResult(announcements.toArray(new AnnouncementItem[0]));

                    } else {
                        callback.onResult(items);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void markAsSeen() {
        Date lastAnnouncementSeen = App.getInstance().getPreferences().getLastAnnouncementDate();
        // The stored date only moves forward, so marking an older item after a newer one keeps the
        // newer date.
        if (publishedDate.after(lastAnnouncementSeen)) {
            App.getInstance().getPreferences().setLastAnnouncementDate(publishedDate);
        }
    }

    public interface ResultCallback{
        void onResult(AnnouncementItem[] items);
    }
}
