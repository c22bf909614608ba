/*
 * Wraps an Android AsyncTask so that subclasses supply only compute() and get a Result back on the
 * main thread through deliverResult and onResult. The constructor builds the task and draws a
 * serial number. execute2 runs the task on the session's executor, or on
 * AsyncTask.THREAD_POOL_EXECUTOR when useDefaultExecutor is set or there is no session. On the
 * background thread, doWork runs compute with an ArgHolder, catches its exception, and packs the
 * holder's value, the error and the handled flag into a Result. Cancellation goes through
 * onCancelled2 instead. SerialExecutor runs submitted runnables one at a time on a single pool
 * thread.
 */
package app.ansi;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mong.moptt.ptt.PttClient2;

public abstract class AsyncWorker {
	/**
	 * When true, getExecutor returns null, so execute2 uses the shared AsyncTask pool even if a
	 * session with its own executor exists.
	 */
	public Boolean useDefaultExecutor = false;
    public int priority = 1;
    /**
     * Set once from the static counter and used only to make each worker's log tag distinct.
     */
    public int serialNumber;
	
    private PttClient2 session;
    private AsyncTask task;
	private static int instanceCount = 0;
	
	protected AsyncWorker(PttClient2 session) {
		this.serialNumber = nextSerialNumber();
		
		this.session = session;
		// AsyncTask calls onPostExecute only for tasks that were not cancelled; for cancelled ones
		// it calls onCancelled instead, so exactly one of handleResult or onCancelled2 runs per
		// execution.
		this.task = new AsyncTask<Object, Void, Result>() {
			@Override
			protected Result doInBackground(Object... params) {
				return doWork(params);
			}
			
			@Override
			protected void onCancelled() {
				AsyncWorker.this.onCancelled2();
			}

			@Override
			protected void onPostExecute(Result result) {
				handleResult(result);
			}
			@Override
			protected void onPreExecute() {
				AsyncWorker.this.onPreExecute2();
			}
		};
	}
	
    /**
     * Runs on the background thread; any Exception from compute is captured rather than propagated
     * so the main thread still gets a Result.
     */
    private Result doWork(Object[] args) {
    	Exception t = null;
		ArgHolder argHolder = new ArgHolder(args);
    	try {
			compute(argHolder);
		} catch (Exception e) {
			t = e;
		}
    	
    	// A cancelled worker reports no error
    	if (isCancelled()) {
    		// Setting the flag on the holder makes the Result built below carry handled=true.
    		argHolder.markHandled();
    		t = null;
    	}
    	
    	if (t != null) AppLog.error(this.getTag(), "Exception occurred during work", t);
    	
    	return new Result(argHolder.getValue(), t, argHolder.getHandled());
	}
    
	/**
	 * Synchronized so workers built on different threads never share a number; numbering starts at
	 * 0.
	 */
	private static synchronized int nextSerialNumber() {
		return instanceCount++;
	}

	/**
	 * Errors from delivery are logged and rethrown, so they still surface on the main thread.
	 */
	private void handleResult(Result result) {
		try {
			deliverResult(result);
		} catch (Exception e) {
			AppLog.error(this.getTag(), e.getMessage(), e);
			throw e;
		}
	}

	protected abstract void compute(ArgHolder argHolder) throws
		WatchTimeoutException, IOException, InterruptedException;

	protected void onPreExecute2() { }

	public void cancel() {
		cancelTask(true);
	}
	
	/**
	 * cancel(false) does not interrupt the running thread: compute runs on until it returns, and
	 * only afterwards is onCancelled2 called in place of onPostExecute.
	 */
	public void cancelTask(boolean should_logout) {
		AppLog.verbose(this.getTag(), "Cancelling async...");
		if (should_logout && this.getSession() != null)
			this.getSession().refresh();
		this.task.cancel(false);
	}
	
	/**
	 * The wrapped AsyncTask can be executed only once; a second call throws IllegalStateException.
	 */
	public AsyncTask execute2(Object... params) {
		Executor executor = this.getExecutor();
		if (executor == null)
			return this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			return this.task.executeOnExecutor(executor, params);
	}
	
	@Override protected void finalize() throws Throwable {
	    super.finalize();
	}
	
	public AsyncTask executeOn(Executor executor, Object... params) {
		return this.task.executeOnExecutor(executor, params);
	}
	
	public PttClient2 getSession() {
		return this.session;
	}

	protected Executor getExecutor() {
    	if (this.useDefaultExecutor) return null;
		return this.getSession() != null ?
			this.getSession().getExecutor() : null;
	}

	public String getTag() {
		return "WorkerBase#" + this.serialNumber;
	}
	
	public boolean isCancelled() {
    	return this.task.isCancelled();
    }

	/**
	 * A one-thread pool plus a deque of wrappers; each wrapper schedules its successor when it
	 * finishes, so tasks run strictly in submission order.
	 */
	public static class SerialExecutor implements Executor {
		private static final AtomicInteger threadCounter = new AtomicInteger(1);
		private final BlockingQueue queue = new LinkedBlockingQueue(10);
		private final ThreadPoolExecutor pool;
		Runnable active;
		final ArrayDeque tasks;
		private String threadName;
		
		public SerialExecutor() {
			this.tasks = new ArrayDeque();
			this.pool = new ThreadPoolExecutor(1, 1,
					1L, TimeUnit.SECONDS, queue,
					new ThreadFactory() {
				// A thread that replaces a dead one gets the next number and overwrites
				// threadName, so isOwnThread recognises only the latest thread.
				public Thread newThread(Runnable r) {
					SerialExecutor.this.threadName =
							("Mo PTT Worker Thread #" +
								threadCounter.getAndIncrement());
					Thread t = new Thread(r, threadName);
					return t;
			}});
		}
		
		/**
		 * The finally block keeps the chain going even when r throws.
		 */
		private void runAndScheduleNext(Runnable r) {
			try {
				r.run();
			} finally {
				this.scheduleNext();
			}
		}
		
		/**
		 * Pending tasks are dropped, and shutdownNow interrupts the running one; its finally-block
		 * scheduleNext then finds the queue empty or the pool shut down.
		 */
		public void close() {
			AppLog.verbose("WorkerBase.SerialExecutor", "Close executor");
			this.tasks.clear();
			this.pool.shutdownNow();
		}
		
		public boolean isOwnThread(Thread thread) {
			return thread.getName().equals(this.threadName);
		}
		
		/**
		 * When active is null, nothing is running, so this call restarts the chain; otherwise the
		 * wrapper waits for the current task's finally block.
		 */
		public synchronized void execute(final Runnable r) {
			this.tasks.offer((Runnable)(() -> runAndScheduleNext(r)));
			if (this.active == null) this.scheduleNext();
		}
		
		/**
		 * Called both from execute and from the pool thread; leaving active null when the deque is
		 * empty is what lets the next execute start a new chain.
		 */
		protected synchronized void scheduleNext() {
			active = (Runnable) this.tasks.poll();
			if (active != null) {
				if (this.pool.isShutdown()) return;
				try {
					this.pool.execute(this.active);
				} catch (RejectedExecutionException e) {
					AppLog.debug("WorkerBase.SerialExecutor", e.getMessage());
				}
			}
		}
	}

	protected void onResult(Result result) {}

	protected Object onWork() {
		throw new org.apache.commons.lang3.NotImplementedException("onWork");
	}

	protected void deliverResult(Result result) {
		onResult(result);
	}

	public void setSession(PttClient2 session) {
		this.session = session;
	}
	
	/**
	 * Delivers a Result with no value and no error, marked handled; unlike handleResult,
	 * exceptions here are logged but not rethrown.
	 */
	protected void onCancelled2() {
		try {
    		deliverResult(new Result(null, null, true));
		} catch (Exception e) {
			AppLog.error(this.getTag(), e.getMessage(), e);
		}
    }
}
