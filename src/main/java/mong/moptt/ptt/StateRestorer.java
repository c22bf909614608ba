/*
 * Runs one restoration of a saved page-state history on a background worker and reports the
 * outcome through a callback. All state is static, so only one run is tracked at a time.
 * startRestoration resets the flags, stores the history and callback, and starts a ContextWorker
 * that calls restoreState on the client's session. When a worker ends, onResult acts only if that
 * worker is still the current one. It then either restarts for the overload notice or finishes
 * through cancelRestoration, completeRestoration or failRestoration. Each of these finishing calls
 * clears the history, sets running to false, and drops the callback after invoking it.
 */
package mong.moptt.ptt;

import android.content.Context;

import app.ansi.AppLog;
import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Log2;
import app.ansi.Result;
import app.ansi.SessionRecoveryException;
import app.ansi.TextCache;

import mong.moptt.App;
import mong.moptt.AppLogger;

/**
 * 處理各個PageState回復到指定的狀態: {@link PageState}
 */
public abstract class StateRestorer {

    public static boolean running;
    public static PageStateHistory restoreHandler;
    public static boolean reconnect;
    public static boolean failed = false;
    public static boolean cancelled = false;
    public static boolean completed = false;
    public static boolean paused = false;
    static ContextWorker recoverWorker;
    static int attempts = 0;
    static TextCache lock = new TextCache();
    static RestorerCallback callback;
    static boolean retrying;

    /**
     * Only asks the worker to cancel. It does not change the flags or call the callback itself.
     */
    public static void cancelRecovery() {
        if (recoverWorker != null) {
            recoverWorker.cancel();
            AppLog.verbose(StateRestorer.class.toString(), "Recover worker " + recoverWorker.serialNumber + " cancelled");
        }
    }

    /**
     * restoreHandler must already be set by startRestoration, because it is cleared here. The
     * callback is nulled after it runs, so a later outcome call in the same run does not notify it
     * again.
     */
    protected static void cancelRestoration() {
        Log2.info("StateRestorer", "Restoration cancelled");
        AppLogger.getInstance().info("StateRestorer", "Restoration cancelled");
        cancelled = true;
        running = false;
        restoreHandler.clear();
        if (callback != null)
            callback.onCancelled();
        callback = null;
    }

    protected static void completeRestoration() {
        Log2.info("StateRestorer", "Restoration completed");
        AppLogger.getInstance().info("StateRestorer", "Restoration completed");
        restoreHandler.clear();
        running = false;
        completed = true;
        if(callback!=null)
            callback.onCompleted();
        callback = null;
    }

    protected static void failRestoration() {
        Log2.info("StateRestorer", "Restoration failed");
        AppLogger.getInstance().info("StateRestorer", "Restoration failed");
        failed = true;
        running = false;
        restoreHandler.clear();
        if(callback!=null)
            callback.onFailed();
        callback = null;
    }

    /**
     * retries counts restarts caused by the overload notice. The caller's history, agent and
     * callback are reused unchanged on each restart.
     */
    public static void startRestoration(final Context context, final PageStateHistory history, final ForegroundClientAgent state, RestorerCallback callback, final boolean reconnect, final int retries) {

        state.markClientStale();
        // Overwriting these values makes the previous run's flags and callback obsolete. Replacing
        // recoverWorker below means an older worker's onResult no longer counts as current.
        StateRestorer.callback = callback;
        StateRestorer.retrying = false;
        StateRestorer.completed = false;
        StateRestorer.running = true;
        StateRestorer.reconnect = reconnect;
        StateRestorer.restoreHandler = history;
        StateRestorer.failed = false;
        StateRestorer.cancelled = false;

        recoverWorker = new ContextWorker(state.getClient(), App.getInstance().getApplicationContext()) {

            @Override
            protected void compute(ArgHolder arg) {

                // Restarts wait 300 ms first, while the first run starts at once. An interrupt
                // only cuts the wait short.
                if(retries>0){
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                }

                Log2.info("StateRestorer", "Restoration started");
                AppLogger.getInstance().infoWithConsole("StateRestorer", "Restoration started", false);

                // When the worker is cancelled the argument is marked handled and no restore is
                // attempted.
                if (isCancelled()) {
                    arg.markHandled();
                } else {
                    AppLog.verbose(this.toString(), "Recover worker " + serialNumber + " begin");
                    StateRestorer.lock.setSize(StateRestorer.attempts);
                    ((PttClient) getSession()).restoreState(history, StateRestorer.reconnect);
                }
            }

            @Override
            protected void onResult(Result result) {
                AppLog.verbose(this.toString(), "Recover worker " + serialNumber + " ended");

                // Results from a worker already replaced by a newer startRestoration are ignored,
                // so only the latest run settles the outcome.
                if (this == recoverWorker) {
                    // Cleared first so that cancelRecovery does nothing once this run has ended.
                    recoverWorker = null;

                    // A retryable result is treated as a cancellation rather than being retried
                    // here.
                    if (result.isRetryable()) {
                        cancelRestoration();
                        return;
                    }

                    if (result.getError() == null) {
                        completeRestoration();
                    } else {
                        // For this exception type, the cause is logged and the exception's own
                        // message is what the user sees.
                        if (result.getError() instanceof SessionRecoveryException) {

                            Throwable cause = result.getError().getCause();
                            if (cause != null) {
                                AppLog.error(this.toString(), cause.getMessage(), cause);
                            }

                            String message = result.getError().getMessage();
                            // Only the exact server overload notice restarts the run, and only
                            // while retries is below 50. Starting from 0, this allows up to 51
                            // runs before the message is shown.
                            if (message.equals("PTT公告\n目前系統負荷過重，請稍後再嘗試登入，造成不便敬請見諒 x_x") && retries<50) {
                                // retry
                                AppLog.info(getTag(), "System overloading, retrying connection...");
                                history.resetQueue();
                                // The recursive call resets every flag and replaces recoverWorker,
                                // keeping the same callback.
                                startRestoration(context, history, state, callback, reconnect, retries+1);
                                return;
                            }

                            // Failure is reported only after the user dismisses this dialog. Until
                            // then, running stays true and the callback has not been called.
                            DialogHelper.showMessageWithListener(context, message, "唉呀！",
                                    1, (dialogInterface, i) -> {
                                        failRestoration();
                                    });

                        } else {
                            // Any other error is logged and fails the run at once, with no dialog.
                            AppLog.error(this.toString(), result.getError().getMessage(), result.getError());
                            failRestoration();
                        }
                    }
                }
            }
        };

        recoverWorker.priority = 1;
        recoverWorker.useDefaultExecutor = false;
        // The client's serial number tags each worker in the log lines of its creation, start, end
        // and cancellation.
        recoverWorker.serialNumber = state.getClient().getSerialNumber();
        AppLog.verbose(StateRestorer.class.toString(), "Recover worker " + recoverWorker.serialNumber + " created");
        recoverWorker.execute2();
    }

    /**
     * Receives the outcome of a run. Each outcome method nulls the stored callback after calling
     * it, so one start notifies it at most once.
     */
    public interface RestorerCallback {

        void onCancelled();

        void onCompleted();

        void onFailed();
    }

}
