/*
 * Extends AsyncWorker with an Android context and a weakly held activity. Results can then be
 * dropped once the screen is gone, and errors can be shown as dialogs. deliverResult either passes
 * the Result on, drops it, or shows a message dialog whose buttons lead to finishOnError or an
 * error report. execute3 and executeWithCallback run a plain action this way without subclassing.
 */
package app.ansi;

import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;
import java.lang.ref.WeakReference;

import mong.moptt.ErrorReportDialog;
import mong.moptt.MoPttActivity;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient2;
import support.Assertions;
import support.ObjectUtils;

public abstract class ContextWorker extends AsyncWorker {
	private Context context;
    private boolean forceFinish;
    /**
     * Held weakly so that a pending worker does not keep the activity alive.
     */
    private WeakReference<MoPttActivity> activityRef;
    private boolean bindActivity, dismissOnPause;
    public boolean showErrorDialog;
    
    public static interface Action {
    	void run();
    }

	public ContextWorker(PttClient2 session, Context context) {
		this(session, context, null);
	}

	protected void compute(ArgHolder args) throws WatchTimeoutException, IOException,
			InterruptedException {
		args.setValue(onWork());
	}
	
	/**
	 * The positive button opens an error report that receives the exception and, as its follow-up,
	 * the again runnable, which is the finish runnable built in deliverResult. Any other button
	 * runs it directly.
	 */
	private void handleRetry(Exception e,
			Runnable again, DialogInterface dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			ErrorReportDialog.showReport(this.context,
					e, (EmailVerifyPage) ObjectUtils.castIfInstance(getSession(),
							EmailVerifyPage.class),
					again);
		} else again.run();
	}
	
	/**
	 * Walks the cause chain and returns the first non-null describe() from a Describable, or null
	 * if there is none.
	 */
	private String findCauseMessage(Throwable e) {
		String msg = e instanceof Describable ?
				((Describable)e).describe() : null;
		return (msg != null) ? msg : e.getCause() != null
					? findCauseMessage(e.getCause()) : null;
	}
	
	public static void execute3(PttClient2 session,
			Context context, final Action action) {
		executeWithCallback(session, context, action, null);
	}

	/**
	 * compute runs action on the background thread, and callback runs on the main thread once the
	 * Result is delivered, including after an error dialog closes.
	 */
	public static void executeWithCallback(PttClient2 session,
			Context context, final Action action, final Runnable callback) {
		new ContextWorker(session, context) {
			@Override
			protected void compute(ArgHolder args) {
				action.run();
			}

			@Override
			protected void onResult(Result result) {
				if (callback != null) callback.run();
			}
		}.execute2();
	}

	public Context getContext() {
		return this.context;
	}
	
	/**
	 * onResult runs first. Because && binds tighter than ||, the activity is then restored when
	 * forceFinish is set, or when the session is an EmailVerifyPage that needs a restore.
	 */
	private void finishOnError(Result result) {
		super.deliverResult(result);
		if (activityRef.get() != null &&
			(this.forceFinish || getSession() instanceof EmailVerifyPage &&
				((EmailVerifyPage)this.getSession()).needsRestore())) {
			this.getSession().setBusy(true);
			activityRef.get().restoreFromStates();
		}
	}
	
	/**
	 * Errors go to a dialog only when showErrorDialog is on, the session is not logged in and the
	 * result is not retryable; every other kept result goes straight to onResult.
	 */
	@Override
	protected final void deliverResult(Result result) {
		if ((dismissOnPause && activityRef.get() != null && activityRef.get().isStopped()) ||
			(bindActivity && activityRef.get() != null && activityRef.get().isDestroyed())) {
			return;
		}
		
		Exception e = result.getError();
		if (this.showErrorDialog && e != null && !getSession().isLoggedIn() && !result.isRetryable()) {
			final Exception again = e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
			final Runnable finish = () -> finishOnError(result);
			final String msg = findCauseMessage(e);
			if (e instanceof UserFacingException &&
				!((UserFacingException)e).shouldShowMessageToUser())
				finish.run();
			else if (!getSession().isReady() && !(e instanceof BridgeException)) {
				DialogHelper.showMessageWithListener(context, 
						(String) ObjectUtils.firstNonNull(msg, 
								"好像有什麼東西出錯了，當網路狀況不佳時容易導致連線失敗，請稍後再重試一次。"),
						"唉呀！", 18,
						(dialog, button) -> handleRetry(again, finish, dialog, button));
			} else {
				DialogHelper.showMessageWithListener(context, 
						(String) ObjectUtils.firstNonNull(msg,
								"伺服器沒有回應，請稍後再重試一次。"),
						"唉呀！", 1,
						(dialog, button) -> finish.run());
			}
		} else super.deliverResult(result);
	}

	public ContextWorker(PttClient2 session,
			Context context, MoPttActivity activity) {
		super(session);
		this.context = context;
		this.activityRef = new WeakReference<>(activity);
		// Without an explicit activity, a context that is itself the activity type is used
		// instead.
		if (activity == null && context instanceof MoPttActivity)
			this.activityRef = new WeakReference<>((MoPttActivity)context);
		this.showErrorDialog = true;
	}
	
	public void setBindActivity(boolean v) {
		// Enabling binding requires a non-null activity reference.
		Assertions.checkHard(!v || this.activityRef.get() != null, "binding activity not set");
		this.bindActivity = v;
	}
}
