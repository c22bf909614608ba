/*
 * Stores one outcome from complete or fail; finish locks the event, so the first call wins and
 * later ones are ignored. A successful await sets the auto-reset event again, passing the signal
 * on to the next waiter.
 */
package app.ansi;

// A result that is completed or failed once and can be waited for.
public abstract class Deferred {
	private AutoResetEvent lock;
	private boolean done;
	private Object result;
	private Object error;

	public Deferred() {
		this.lock = new AutoResetEvent(false);
	}

	public final Object getError() {
		return error;
	}

	public final Object getResult() {
		return result;
	}

	public final boolean isDone() {
		return done;
	}

	public final void complete(Object result) {
		this.finish(result, null);
	}

	protected void finish(Object resultObject, Object errorObject) {
		synchronized (lock) {
			if (done) {
				return;
			}

			// If both arguments are null, done is still set and both getters stay null.
			if (resultObject != null) {
				this.result = resultObject;
			} else if (errorObject != null) {
				this.error = errorObject;
			}

			this.done = true;
			this.lock.set();
		}
	}

	public final void fail(Object error) {
		this.finish(null, error);
	}

	// 成功或失敗都算(回傳狀態)
	public boolean await(int millisecondsTimeout) {
		boolean signaled = lock.tryWaitMillis(millisecondsTimeout);
		if (signaled) {
			lock.set();
		}
		return signaled;
	}
}
