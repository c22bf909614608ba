package mong.moptt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.Result;

import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.view.AppBar;

/**
 * Lists posts sharing a title, keyed by the "sametitle" intent extra, which is -1 when absent.
 */
public class SameTitlePostListActivity extends PostListActivity {
	int sameTitleKey = -1;

	@Override
	protected boolean setupMenuPopup(AppBar menu, View toolbar) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sameTitleKey = getIntent().getIntExtra("sametitle", -1);
		titleView.setText("同標題文章");
	}

	// force not display search view
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	protected void finishWithReload() {
		getActivityResultHelper().setResultCode(Activity.RESULT_OK);
		getActivityResultHelper().putExtra("data_need_finish", true);
		getActivityResultHelper().putExtra("data_need_reload", true);

		finish();
	}

	@Override
	protected void loadBoardData() {
		// Returns early while a load runs or loads are blocked, so only one task is active.
		if (refreshing || loadBlocked)
			return;

		refreshing = true;
		showLoadingMessage();
		currentTask = new ContextWorker(getSessionState(), this) {

			@Override
			protected void compute(ArgHolder holder) {
				// Results always start from page 0.
				PostListActivity.pageStats.setSize(0);
				((EmailVerifyPage) getSession()).searchSameTitle(sameTitleKey);
				// A cancelled task is marked handled and nextPageReady stays unset.
				if (isCancelled())
					holder.markHandled();
				else
					nextPageReady = true;
			}

			@Override
			protected void onResult(Result result) {
				currentTask = null;
				refreshing = false;

				// A retryable result returns early and leaves the list as it is.
				if (result.isRetryable())
					return;

				if (result.getError() == null) {
					if (requestCode == 4081) {
						getActivityResultHelper().setResultCode(Activity.RESULT_OK);
						getActivityResultHelper().putExtra("data_need_finish", true);
					}

					loadPosts(null, null);
				} else
					onRestoreError(result.getError());
			}
		};
		currentTask.execute2();
	}
}
