/*
 * Drives a home-screen widget that shows new posts of one board per widget, each widget tied to a
 * NewPostsNotification record. A repeating 15-second alarm sends a broadcast to
 * RefreshCheckingHandler, which enqueues UpdateJobIntentService work; that work, like the widget
 * callbacks, enqueueUpdate and initWidget, ends in BackgroundUpdater.startUpdate. The updater
 * decides which boards are due and fetches their new posts on an AsyncTask, logging into each of
 * the two servers that has saved credentials. It then rebuilds every widget's RemoteViews and
 * moves each widget on to its next stored post. Static state in BackgroundUpdater, guarded by one
 * lock, stops a second update from starting while a fetch task is still pending.
 */
package mong.moptt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;

import app.ansi.CommonUtils;
import app.ansi.Log2;
import app.ansi.AppLog;
import app.ansi.OfflineWorker;

import app.connect.ConnectionConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient2;

import support.BitFlags;
import support.ObjectUtils;

public class NewPostsWidget extends AppWidgetProvider {

    /**
     * Fills one post row and wires two taps: the row opens MainActivity at that post, and the
     * bn_popular button opens the board. Both intents carry the board name as "pin" and the server
     * number; only the post intent also carries the post as JSON.
     */
    public static void bindPostViews(Context context, RemoteViews remoteViews,
                                     NewPostsNotification notification, Post post) {
        remoteViews.setTextViewText(R.id.Postaid, String.valueOf(post.ID));
        remoteViews.setTextViewText(R.id.PostTitle, post.getDisplayTitle());
        remoteViews.setTextViewText(R.id.PostAuthor, post.Author);

        Intent showPostIntent = new Intent();
        showPostIntent.setComponent(new ComponentName(context, MainActivity.class));
        // PendingIntent matching ignores extras, so each notification key gets its own action.
        // Without it, every widget's row would share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite them all with the last widget's extras.
        showPostIntent.setAction("mong.moptt.NewPostsWidget." + notification.getKey());
        showPostIntent.putExtra("pin", notification.boardName);
        showPostIntent.putExtra("server", notification.server);
        showPostIntent.putExtra("post", post.toJson());
        showPostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showPostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent enterPinPendingIntent = PendingIntent.getActivity(
                context, 0, showPostIntent, BitFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.PostLayout, enterPinPendingIntent);

        Intent showBoardIntent = new Intent();
        showBoardIntent.setComponent(new ComponentName(context, MainActivity.class));
        // The ".Board." infix keeps this action distinct from the post action of the same
        // notification, so the two taps resolve to different PendingIntents despite sharing
        // request code 0.
        showBoardIntent.setAction("mong.moptt.NewPostsWidget.Board." + notification.getKey());
        showBoardIntent.putExtra("pin", notification.boardName);
        showBoardIntent.putExtra("server", notification.server);
        showBoardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showBoardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent showBoardPendingIntent = PendingIntent.getActivity(
                context, 0, showBoardIntent, BitFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.bn_popular, showBoardPendingIntent);
    }

    /**
     * Stops all periodic work. It cancels both the service PendingIntent and the broadcast
     * PendingIntent that setUpdater registers with the alarm. Called when no notification is left.
     */
    private static void cancelUpdater(Context context){
        AppLog.verbose("NewPostsWidget", "CancelUpdater()");
        PendingIntent pendingIntent = createUpdatePendingIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // The repeating alarm is registered with the refresh broadcast in setUpdater()
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0,
                new Intent(context, RefreshCheckingHandler.class), BitFlags.withFlag(0)));
    }

    /**
     * Builds the service intent that onHandleWork reads back. A null id array means "all widgets
     * of this provider", and 2100 is the fetch interval in seconds, used as intervalSeconds in
     * beginUpdate.
     */
    private static Intent createUpdateIntent(Context context, int[] appWidgetIds, boolean forceUpdate) {
        Intent intent = new Intent(context, UpdateJobIntentService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra("updateInterval", 2100);
        intent.putExtra("forceUpdate", forceUpdate);
        return intent;
    }

    /**
     * Request code 0 and a null id array. PendingIntent equality ignores extras, so this matches
     * any service PendingIntent made from createUpdateIntent with the same request code, which is
     * what cancelUpdater relies on.
     */
    private static PendingIntent createUpdatePendingIntent(Context context) {
        return PendingIntent.getService(
                context, 0, createUpdateIntent(context, null, false),
                BitFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Target of the repeating alarm. Each broadcast queues a non-forced update of all widgets, so
     * posts rotate every tick while network fetches happen only when boards are due.
     */
    public static class RefreshCheckingHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.info("NewPostsWidget.RefreshCheckingHandler", "onReceive");
            Intent updateIntent = createUpdateIntent(context, null, false);
            UpdateJobIntentService.enqueueUpdateWork(context, updateIntent);
        }
    }

    public static class UpdateJobIntentService extends JobIntentService {
        /**
         * Every enqueue uses the same job id 10000, as JobIntentService expects one consistent id
         * per service class.
         */
        static void enqueueUpdateWork(Context context, Intent intent) {
            AppLog.verbose("NewPostsWidget.UpdateJobIntentService", "Enqueue a work");
            JobIntentService.enqueueWork(context, UpdateJobIntentService.class, 10000, intent);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            AppLog.verbose("NewPostsWidget.UpdateJobIntentService", "onHandleWork");
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            int updateInterval = intent.getIntExtra("updateInterval", 2100);
            boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);
            new BackgroundUpdater(this).startUpdate(appWidgetIds, updateInterval, forceUpdate);
        }
    }

    /**
     * A new instance is made per update request, but lock, running, updateTask and lastUpdateTime
     * are static, so they are shared by every instance. That shared state is what keeps concurrent
     * requests from overlapping.
     */
    private static class BackgroundUpdater {
        static final Object lock = new Object();
        static boolean running = false;
        static AsyncTask updateTask = null;
        /**
         * Wall-clock milliseconds of the previous startUpdate call, used only to log the gap
         * between runs.
         */
        static long lastUpdateTime = 0;

        private int[] widgetIds;
        private AppSettings session;
        private int intervalSeconds = 0;
        private boolean forceUpdate = false;
        private Context context;

        /**
         * Returns a map from widget id to freshly built RemoteViews. Widgets with no notification,
         * or whose build throws, get no entry and keep their current views. An exception on one
         * widget is logged and does not stop the rest.
         */
        private HashMap buildUpdateViews(long currentTime) {
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", ">>> BuildUpdateViews()");
            HashMap viewList = new HashMap();
            for (int appWidgetID : widgetIds) {
                try {
                    NewPostsNotification notification = NewPostsNotification.findByWidget(appWidgetID, true);
                    if (notification != null) {
                        AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---Build view for widget " + appWidgetID);
                        RemoteViews newPostsView = new RemoteViews(context.getPackageName(), R.layout.new_posts_widget);
                        newPostsView.setTextViewText(R.id.tv_boardNameWidget, notification.boardName);
                        // checkBoards stamps lastUpdated with the time at fetch start, which is
                        // never earlier than currentTime, so this branch marks boards fetched in
                        // this run. The other branch marks boards whose stored posts are only
                        // being rotated.
                        if (notification.lastUpdated >= currentTime) {
                            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "------Board (" + notification.boardName + "): " + notification.newCount + " new posts");
                        } else {
                            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "------Whirl posts of (" + notification.boardName + ")");
                        }

                        Post[] posts = notification.posts;
                        if (posts != null && posts.length > 0) {
                            // Advances round-robin through the stored posts. With 3 posts and
                            // currentDisplay 2, the result is (2+1)%3 = 0, so the first post comes
                            // back on the next tick.
                            notification.currentDisplay = (notification.currentDisplay + 1) % posts.length;
                            Post post = posts[notification.currentDisplay];
                            bindPostViews(context, newPostsView, notification, post);
                            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "Board (" + notification.boardName + ") currently display post " + post.Title);
                        }
                        // Persists the advanced currentDisplay so the next tick continues from
                        // here.
                        notification.save(false);

                        if (notification.newCount == 0) {
                            newPostsView.setTextViewText(R.id.tv_umreadNum, "沒有新文章");
                        } else {
                            // A zero count shows the no-new-posts text. Otherwise the count is
                            // shown, prefixed with 超過 when exceeds is set; for example, exceeds
                            // and 20 give 超過20篇新文章.
                            newPostsView.setTextViewText(R.id.tv_umreadNum, (notification.exceeds ? "超過" : "") + notification.newCount + "篇新文章");
                        }
                        newPostsView.setViewVisibility(R.id.PostLayout, View.VISIBLE);
                        newPostsView.setViewVisibility(R.id.tv_latest, View.GONE);
                        notification.logDetails();
                        viewList.put(appWidgetID, newPostsView);
                    } else
                        AppLog.assertion("NewPostsWidget.BackgroundUpdater", "Cannot find notification with app widget ID " + appWidgetID);
                } catch (Exception e) {
                    AppLog.error("NewPostsWidget.BackgroundUpdater", e.getMessage(), e);
                }
            }
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "<<< BuildUpdateViews()");
            return viewList;
        }

        /**
         * Runs while startUpdate holds the lock. It picks the due boards per server and then takes
         * one of two paths. When any board is due, it starts an AsyncTask that fetches and then
         * redraws. When none is due, it redraws at once, and only if the screen is interactive.
         */
        private void beginUpdate() {
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", ">>> BeginUpdate()");

            int count = NewPostsNotification.count();
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---Update " + count + " boards");
            // With no notifications left there is nothing to show, so the alarm itself is stopped
            // rather than left to fire every 15 seconds. This path returns without resetState, and
            // startUpdate's guard needs updateTask as well as running, so updateTask staying null
            // keeps the next call from being blocked.
            if (count == 0) {
                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "No board need update, cancel updater");
                cancelUpdater(context);
                return;
            } else {
                long nowTick = System.currentTimeMillis() / 1000;
                final long currentTime = nowTick;
                boolean isInForceUpdateInterval = false;
                // If any one widget is new (lastUpdated 0) or has reached the interval, the flag
                // is set. The flag makes every widget's board be fetched in this run, so boards
                // stay in step instead of being fetched one by one.
                if (!forceUpdate) {
                    for (int appWidgetID : widgetIds) {
                        NewPostsNotification notification = NewPostsNotification.findByWidget(appWidgetID, false);
                        if (notification != null) {
                            long timeDiff = (notification.lastUpdated == 0) ? 0 : nowTick - notification.lastUpdated;
                            if (notification.lastUpdated == 0 || timeDiff >= intervalSeconds) {
                                isInForceUpdateInterval = true;
                                break;
                            }
                        } else {
                            AppLog.assertion("NewPostsWidget.BackgroundUpdater", "Cannot find notification with app widget ID " + appWidgetID);
                        }
                    }
                }

                // One list of board names per server (1 and 2)
                List boardLists = new ArrayList();
                boardLists.add(new ArrayList());
                boardLists.add(new ArrayList());
                for (int appWidgetID : widgetIds) {
                    NewPostsNotification notification = NewPostsNotification.findByWidget(appWidgetID, false);
                    if (notification != null) {
                        if (notification.server == 0) {
                            AppLog.assertion("NewPostsWidget.BackgroundUpdater", "notification's server is invalid");
                            continue;
                        }
                        
                        boolean isFirstRun = notification.lastUpdated == 0;
                        long timeDiff = isFirstRun ? 0 : nowTick - notification.lastUpdated;
                        // A board is skipped when nothing forces it and it is not yet due. A
                        // failed fetch is retried once 300 seconds have passed even within the
                        // interval. With an interval of 2100, a board last tried 400 s ago is
                        // fetched again if that try failed. If it succeeded, it is skipped and
                        // logged as 1700 sec to next update.
                        if (!forceUpdate && !isInForceUpdateInterval && !isFirstRun &&
                                (notification.updateSucceeded || timeDiff < 300) &&
                                timeDiff < intervalSeconds) {
                            if (timeDiff < intervalSeconds)
                                AppLog.info("NewPostsWidget.BackgroundUpdater", "---Board '" + notification.boardName + "' " + (intervalSeconds - timeDiff) + " sec to next update");
                            continue;
                        }

                        // Servers are numbered 1 and 2 and map to list index 0 and 1; server 0 was
                        // rejected above.
                        int index = notification.server - 1;
                        ((List) boardLists.get(index)).add(notification.boardName);
                    } else {
                        AppLog.assertion("NewPostsWidget.BackgroundUpdater", "Cannot find notification with app widget ID " + appWidgetID);
                    }
                }

                if (((List) boardLists.get(0)).size() > 0 || ((List) boardLists.get(1)).size() > 0) {
                    // Assigning updateTask under the lock is what makes startUpdate see the run as
                    // busy until onPostExecute clears it.
                    synchronized (lock) {
                        final List boards = boardLists;
                        updateTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // doInBackground gets this task so checkBoards can stop between
                                // servers and boards once the task is cancelled.
                                checkBoards(boards, this);
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void v) {
                                // onPostExecute runs on the main thread. Views are rebuilt only
                                // when the task finished uncancelled, but resetState runs either
                                // way, so a cancelled task still frees the updater.
                                synchronized (lock) {
                                    if (!isCancelled()) {
                                        HashMap viewList = buildUpdateViews(currentTime);
                                        updateViews(viewList);
                                    }
                                    resetState();
                                }
                            }
                        };
                        updateTask.execute(new Void[0]);
                    }
                } else {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Nothing needed a fetch, so this is a rotation-only tick. It is skipped while
                    // the screen is off, so currentDisplay does not advance unseen.
                    if (powerManager.isInteractive()) {
                        HashMap viewList = buildUpdateViews(currentTime);
                        updateViews(viewList);
                    } else {
                        AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---Screen off, skip update views");
                    }
                    resetState();
                }
            }

            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "<<< BeginUpdate()");
        }

        /**
         * Runs off the main thread. It does nothing when no network is connected or connecting.
         * Otherwise it visits server 1 then 2 with one shared client, and skips a server with no
         * saved username or password, or with no due boards.
         */
        private void checkBoards(List boardLists, AsyncTask task) {
            NetworkInfo ni = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {

                AppLog.info("NewPostsWidget.BackgroundUpdater", "Connecting to server...");
                PttClient client = new EmailVerifyPage(2);
                for (int i = 1; i <= 2 && !task.isCancelled(); i++) {
                    AppLog.verbose("NewPostsWidget.BackgroundUpdater", "Check PTT " + i);
                    try {
                        String username = session.getUsername(i);
                        String password = session.getPassword(i);
                        if (!CommonUtils.isNullOrEmpty(username) && !CommonUtils.isNullOrEmpty(password)) {
                            List boards = (List)boardLists.get(i - 1);
                            if (boards.size() == 0) {
                                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---No board need update, skipped");
                                continue;
                            }

                            // Each due board is stamped as attempted and failed before login. If
                            // the login or the fetch fails, lastUpdated still moves forward and
                            // updateSucceeded stays false, which brings the 300-second retry rule
                            // in beginUpdate into play.
                            Iterator it = boards.iterator();
                            while (it.hasNext()) {
                                String boardName = (String) it.next();
                                NewPostsNotification notification = NewPostsNotification.findByBoard(boardName, i, false);
                                if (notification != null) {
                                    notification.updateSucceeded = false;
                                    notification.lastUpdated = System.currentTimeMillis() / 1000;
                                    notification.save(false);
                                } else {
                                    AppLog.assertion("NewPostsWidget.BackgroundUpdater", "Cannot find notification with server: " + i + " and board: " + boardName);
                                }
                            }

                            client.setConnectionConfig(ConnectionConfig.create(i, SettingsExtKt.getConnectionType(session)));
                            String errorMsg = client.login(username, password, false, PttClient2.ReplyOptions.of(false));
                            // A non-null return is an error message. The server's boards are left
                            // marked as failed, and the loop moves to the next server; the finally
                            // block still disconnects.
                            if (errorMsg != null) {
                                AppLog.debug("NewPostsWidget.BackgroundUpdater", "---Error: " + errorMsg);
                                continue;
                            }

                            for (int j = 0; j < boards.size(); j++) {
                                if (task.isCancelled()) break;
                                String boardName = (String)boards.get(j);
                                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---Check board: " + boardName);
                                NewPostsNotification notification = NewPostsNotification.findByBoard(boardName, i, true);
                                notification.server = i;
                                try {
                                    client.enterBoard(boardName);
                                    Post[] checkPosts = client.getNewPosts(boardName);
                                    // Success is recorded even when no new posts came back; only a
                                    // non-empty result replaces the stored posts through
                                    // updatePosts.
                                    notification.updateSucceeded = true;
                                    if (checkPosts != null && checkPosts.length > 0) {
                                        notification.updatePosts(checkPosts);
                                        notification.save(true);
                                    } else {
                                        notification.save(false);
                                    }
                                } catch (Exception e) {
                                    AppLog.error("NewPostsWidget.BackgroundUpdater", e.getMessage(), e);
                                }
                            }
                        } else
                            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "---No account remember, skipped");
                    } catch (Exception e) {
                        AppLog.error("NewPostsWidget.BackgroundUpdater", e.getMessage(), e);
                    } finally {
                        // The finally block also runs on each continue, so the connection is
                        // closed before the client is reused for the next server.
                        if (client.isConnected())
                            client.disconnect(true);
                    }
                }
            }
        }

        /**
         * Clears both guard fields under the shared lock so the next startUpdate may begin a new
         * run.
         */
        private void resetState() {
            synchronized (lock) {
                updateTask = null;
                running = false;
            }
        }

        /**
         * Pushes each built view to its widget separately. A failure for one id is logged and the
         * others are still updated. A null map updates nothing.
         */
        private void updateViews(HashMap viewList) {
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", ">>> UpdateViews()");
            if (viewList != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                for (Map.Entry pair : (Set<Map.Entry>)viewList.entrySet()) {
                    try {
                        appWidgetManager.updateAppWidget(((Integer)pair.getKey()).intValue(), (RemoteViews)pair.getValue());
                    } catch (Exception e) {
                        AppLog.error("NewPostsWidget.BackgroundUpdater", e.getMessage(), e);
                    }
                }
                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "Widget updated");
            } else
                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "Widget has not updated");
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "<<< UpdateViews()");
        }

        /**
         * Entry point for every update request. It returns at once if an earlier run's fetch task
         * is still pending. Otherwise it records the arguments, fills in all of this provider's
         * widget ids when none were given, and runs beginUpdate while holding the lock. Exceptions
         * are logged at debug level and not rethrown.
         */
        protected void startUpdate(int[] appWidgetIds, int updateInterval, boolean forceUpdate) {
            Log2.info("NewPostsWidget.BackgroundUpdater", "==============Widget update service started==============");
            
            if (lastUpdateTime > 0)
                AppLog.verbose("NewPostsWidget.BackgroundUpdater", "To last running: " + (System.currentTimeMillis()- lastUpdateTime) / 1000 + " sec");
            lastUpdateTime = System.currentTimeMillis();
            
            AppLog.verbose("NewPostsWidget.BackgroundUpdater", "onHandleWork()");

            ObjectUtils.checkClass(OfflineWorker.class);

            session = new AppSettings(context);
            try {
                synchronized (lock) {
                    // Both must be set to count as busy. The synchronous redraw path and the
                    // no-boards path in beginUpdate never set updateTask, so they cannot block
                    // later calls.
                    if (running && updateTask != null) {
                        AppLog.info("NewPostsWidget.BackgroundUpdater", "---Service is already running, return");
                        return;
                    }
                    
                    running = true;
                    widgetIds = appWidgetIds;
                    intervalSeconds = updateInterval;
                    this.forceUpdate = forceUpdate;
                    if (forceUpdate)
                        AppLog.info("NewPostsWidget.BackgroundUpdater", "---Force update");

                    //Get all widgets from launcher if null
                    if (widgetIds == null)
                        widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NewPostsWidget.class));

                    beginUpdate();
                }
            } catch (Exception e) {
                AppLog.debug("NewPostsWidget.BackgroundUpdater", e.toString());
            }

            Log2.debug("NewPostsWidget.BackgroundUpdater", "Widget update completed");
        }

        private BackgroundUpdater(Context context) {
            this.context = context;
        }
    }

    /**
     * Joins the ids with commas for the log, for example {5, 9} gives "5,9"; an empty array logs
     * an empty list.
     */
    private static void logWidgetIds(int[] appWidgetIds) {
        String strWidgetIds = "";
        for(int i = 0; i < appWidgetIds.length; i++) {
            if (i != 0)
                strWidgetIds += ",";
            strWidgetIds += appWidgetIds[i];
        }
        AppLog.verbose(NewPostsWidget.class.toString(), "App widget ids: " + strWidgetIds);
    }

    /**
     * Shows the board name right away so the new widget is not blank. It then runs a forced update
     * of only this widget directly, without enqueuing a job, and makes sure the repeating alarm is
     * set.
     */
    public static void initWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String boardName, int server) {
        AppLog.verbose("NewPostsWidget", "NewWidget()");

        int layout = R.layout.new_posts_widget;
        RemoteViews updateView = new RemoteViews(context.getPackageName(), layout);
        updateView.setTextViewText(R.id.tv_boardNameWidget, boardName);
        appWidgetManager.updateAppWidget(appWidgetId, updateView);
        BackgroundUpdater updater = new BackgroundUpdater(context);
        updater.startUpdate(new int[]{ appWidgetId }, 2100, true);

        NewPostsWidget.setUpdater(context);
    }

    /**
     * Schedules the refresh broadcast 15 seconds from now, repeating every 15000 ms. The RTC type
     * does not wake a sleeping device. The same PendingIntent is used on each call, so calling
     * again replaces the alarm rather than adding a second one.
     */
    public static void setUpdater (Context context){
        AppLog.verbose("NewPostsWidget", "SetUpdater()");
        Intent intent = new Intent(context, RefreshCheckingHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, BitFlags.withFlag(0));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 15);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 15000L, pendingIntent);
    }

    /**
     * The appWidgetManager argument is not used; the work is queued with the given ids and force
     * flag.
     */
    public static void enqueueUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean forceUpdate) {
        UpdateJobIntentService.enqueueUpdateWork(context, createUpdateIntent(context, appWidgetIds, forceUpdate));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppLog.verbose("NewPostsWidget", "onDeleted()");

        logWidgetIds(appWidgetIds);
        // Drops the notification of each removed widget, then stops the alarm once none remain.
        for(int appWidgetId : appWidgetIds)
            NewPostsNotification.removeForWidget(appWidgetId);
        if (NewPostsNotification.count() == 0)
            cancelUpdater(context);
    }

    @Override
    public void onDisabled(Context context) {
        AppLog.verbose("NewPostsWidget", "onDisabled()");

        // The provider has no widgets left, so all notifications are removed and the alarm is
        // cancelled.
        NewPostsNotification.removeAll();
        cancelUpdater(context);
    }

    @Override
    public void onEnabled(Context context) {
        AppLog.verbose("NewPostsWidget", "onEnabled()");

        // The first widget was added, so the repeating refresh alarm is started.
        setUpdater(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log2.info("NewPostsWidget", "onUpdate()");

        logWidgetIds(appWidgetIds);
        // A single-id update triggers cleanup. Every other registered id that has no notification
        // is released through AppWidgetHost, so stale ids are not counted among this provider's
        // widgets.
        if (appWidgetIds.length == 1) {
            ComponentName thisWidget = new ComponentName(context, NewPostsWidget.class);
            int[] registeredIds = appWidgetManager.getAppWidgetIds(thisWidget);
            AppWidgetHost host = new AppWidgetHost(context, 0);
            for(int registeredId : registeredIds) {
                if (registeredId != appWidgetIds[0] && !NewPostsNotification.existsForWidget(registeredId)) {
                    AppLog.info("NewPostsWidget", "Remove no used widget " + registeredId);
                    host.deleteAppWidgetId(registeredId);
                }
            }
        }

        // Every update callback forces a fetch for the given widgets, whatever their lastUpdated
        // is.
        enqueueUpdate(context, appWidgetManager, appWidgetIds, true);
    }
}
