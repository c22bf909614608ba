/*
 * A worker with no session, so it runs on AsyncTask's shared pool.
 */
package app.ansi;

public abstract class OfflineWorker extends AsyncWorker {
	public OfflineWorker() {
		super(null);
	}
}
