/*
 * Reports to a tracking library that a post was read, building an entity from the post's path,
 * title, URL, board and category. reportReadAsync queues each report on the serial executor of
 * this singleton, so reports run one after another off the caller's thread. Any exception raised
 * while the report is built or sent is logged and not rethrown.
 */
package mong.moptt.service;

import com.dalvovel.net.dto.Entity;
import com.dalvovel.net.dto.TrekJsonObject;
import com.dalvovel.net.trek.sealed.ActionType;
import com.dalvovel.net.trek.sealed.EntityType;
import com.dalvovel.net.trek.tracker.Tracker;
import com.dalvovel.net.utils.UserInfoUtils;

import app.ansi.ArgHolder;
import app.ansi.AsyncWorker;
import app.ansi.AppLog;
import app.ansi.OfflineWorker;
import app.ansi.Result;

import java.util.ArrayList;
import java.util.Date;

import mong.moptt.App;
import mong.moptt.ptt.Post;

public class PostReadTracker {

    static PostReadTracker instance;

    /**
     * A serial executor keeps this instance's asynchronous reports in submission order.
     */
    AsyncWorker.SerialExecutor listener = new AsyncWorker.SerialExecutor();
    Tracker tracker;

    PostReadTracker() {
        tracker = new Tracker(App.getInstance().getApplicationContext());
    }

    public static PostReadTracker getInstance() {
        if (instance == null)
            synchronized (PostReadTracker.class) {
                if (instance == null) {
                    instance = new PostReadTracker();
                }
            }

        return instance;
    }

    public void reportRead(String boardName, Post post) {
        try {
            String postPath = post.getPostPath();
            // Posts without a path are skipped silently.
            if (postPath == null) return;

            ArrayList<String> categories = new ArrayList<>();
            categories.add(boardName);
            // The board name always comes first, and the category is added only when it is
            // non-empty; for example board B with category Q gives [B, Q].
            if (post.Category != null && post.Category.length() > 0)
                categories.add(post.Category);

            TrekJsonObject contentProps = new TrekJsonObject();
            if (post.Date != null) {
                // Milliseconds since the epoch taken from the post date, left out when the post
                // has no date.
                contentProps.put("publishedDate", post.Date.getTime());
            }
            contentProps.put("reference", "");

            Entity entity = new Entity(postPath,
                    post.getDisplayTitle(),
                    EntityType.POST.INSTANCE.getType(),
                    post.URL,
                    categories,
                    new ArrayList<>(),
                    contentProps);

            // User info is read at send time, so it reflects whatever was last stored, such as the
            // record SessionManager sets once a session is ready.
            tracker.setUser(UserInfoUtils.INSTANCE.getUserInfo())
                    .setEntity(entity)
                    .setActionType(ActionType.READ_POST.INSTANCE)
                    .sendTrackerReport();

        } catch (Exception e) {
            AppLog.error("Trek", e.getMessage(), e);
        }
    }

    public void reportReadAsync(String boardName, Post post) {
        new OfflineWorker() {
            @Override
            protected void compute(ArgHolder holder) {
                reportRead(boardName, post);
            }

            @Override
            protected void onResult(Result result) {

            }
        }.executeOn(listener);
    }

}
