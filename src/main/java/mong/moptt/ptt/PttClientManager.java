/*
 * Keeps one manager per Android task id, each owning a ForegroundClientAgent that holds that
 * task's client. getOrCreate builds a manager the first time a task asks for one and stores it in
 * the static map. bindDefault makes the manager for an activity's task the default that getDefault
 * returns. The static methods synchronize on the class, so lookup, creation and removal do not
 * interleave.
 */
package mong.moptt.ptt;

import android.app.Activity;

import app.ansi.AppLog;

import support.Assertions;

import java.util.HashMap;

import mong.moptt.App;

/**
 * PttClient 管理器
 */
public class PttClientManager {

    private static PttClientManager defaultManager;
    private static Integer defaultTaskId;
    /**
     * Maps task id to manager; an entry stays until remove is called.
     */
    private static HashMap managers = new HashMap<Integer, PttClientManager>();
    private ForegroundClientAgent state;
    private int taskId;

    public PttClientManager() {
        state = new ForegroundClientAgent();
    }

    public synchronized static void bindDefault(Activity activity) {
        // Rebinding to the task that is already the default is skipped.
        if (defaultTaskId != null && defaultTaskId == activity.getTaskId()) {
            return;
        }

        AppLog.info("PttClientManager", "Bind default manager to the one with " + describeTask(activity.getTaskId()));
        defaultManager = getOrCreate(activity.getTaskId());
        defaultTaskId = activity.getTaskId();
    }

    public synchronized static EmailVerifyPage getPttClient(int taskId) {
        return getOrCreate(taskId).getClient();
    }

    public synchronized static PttClientManager getDefault() {
        // This is only a soft check: the default is returned even when it is null, such as before
        // any bindDefault call.
        Assertions.checkSoft(defaultManager != null, "Trying to get null ptt client manager");

        return defaultManager;
    }

    public synchronized static PttClientManager getOrCreate(int taskId) {
        PttClientManager agent = (PttClientManager) managers.get(taskId);
        if (agent == null) {
            AppLog.info("PttClientManager", "Create client manager for " + describeTask(taskId));
            agent = new PttClientManager();
            agent.taskId = taskId;
            // A new manager's agent starts in foreground mode only when the preferred UI mode
            // equals 5.
            agent.state.setForeground(App.getInstance().getPreferences().getUiMode() == 5);
            managers.put(taskId, agent);
        }
        return agent;
    }

    static String describeTask(int taskId) {
        // Writes the task id in uppercase hex, so 255 gives "Task#FF".
        return "Task#" + Integer.toHexString(taskId).toUpperCase();
    }

    public synchronized static void remove(int taskId) {

        AppLog.info("PttClientManager", "Remove client manager for " + describeTask(taskId));

        // Only drops the map entry. If this manager was the default, defaultManager and
        // defaultTaskId still refer to it.
        managers.remove(taskId);
    }

    public synchronized EmailVerifyPage getClient() {
        return state.getClient();
    }

    public ForegroundClientAgent getState() {
        return state;
    }

    int getTaskId() {
        return taskId;
    }

    /**
     * Reference comparison with the client currently held by this manager's agent.
     */
    public synchronized boolean isCurrent(PttClient ptt) {
        return ptt == getClient();
    }
}
