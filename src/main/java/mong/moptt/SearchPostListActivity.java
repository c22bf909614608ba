package mong.moptt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Result;
import app.ansi.ResultHolder;

import support.DelayedTask;

import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.service.MoPttService;
import mong.moptt.view.AppBar;

/**
 * Lists search results for a board; search parameters come from the intent extras written by
 * createIntent.
 */
public class SearchPostListActivity extends PostListActivity {

	String keyword;
	PostSearchType searchType2;
	boolean searchSucceeded = false;


	/**
	 * Keys here must match readIntentArgs: "searchType" holds the PostSearchType id and "sd" the
	 * search distance.
	 */
	public static Intent createIntent(Context context, String boardName, String keyword, PostSearchType type, float searchDistance, int type2) {
		Bundle args = new Bundle();
		args.putString("board", boardName);
		args.putString("keyword", keyword);
		args.putInt("searchType", type.getId());
		args.putFloat("sd", searchDistance);
		args.putInt("type", type2);
		Intent intent = new Intent();
		intent.setClass(context, SearchPostListActivity.class);
		intent.putExtras(args);
		return intent;
	}

	private void reloadPosts() {
		// Clears refreshing first because loadBoardData returns early while it is true.
		refreshing = false;
		loadBoardData();
	}

	@Override
	protected void readIntentArgs(Bundle args) {
		super.readIntentArgs(args);
		// Reset before reading: without a keyword the search type stays None, and a missing
		// "searchType" also keeps None.
		keyword = null;
		searchType2 = PostSearchType.None;
		searchDistance = 0;
		searchDistance = args.getFloat("sd", 0);
		String keyword = args.getString("keyword");
		if (keyword != null) {
			this.keyword = keyword;
			int type = args.getInt("searchType", -1);
			if (type != -1)
				this.searchType2 = PostSearchType.valueOf(type);
		}
	}

	@Override
	protected boolean setupMenuPopup(AppBar menu, View toolbar) {
		if (searchFragment != null)
			return false;
		else if (!showBoardMenu)
			return false;
		if (listType == 82)
			return false;

		menu.addIconButton(1, R.drawable.ic_search_white_24dp, "搜尋");
		return true;
	}

	@Override
	protected void checkUpdating(Post post, PostListActivity.UpdateCheckCallback callback) {
		// With no session, in simple mode or in mail mode, the post is reported unchanged without
		// any check.
		if (getSessionState() == null || getSessionState().isSimpleMode() || mailMode)
			callback.onResult(false);
		else {
			ContextWorker checkTask = new ContextWorker(getSessionState(), this, this) {
				DelayedTask delayedTask = null;

				private void showCheckProgress() {
					SearchPostListActivity.this.showSimpleProgress("正在檢查搜尋清單是否已變更，請稍候...");
				}

				@Override
				protected void onPreExecute2() {
					// The progress message appears only if the check takes longer than 500 ms;
					// onComplete cancels it.
					delayedTask = new DelayedTask(this::showCheckProgress,
							500);
				}

				@Override
				protected Object onWork() {
					EmailVerifyPage session = (EmailVerifyPage) getSession();
					Post[] posts = session.getPosts(false);
					// Posts are matched by ID; when the post is gone from the results, the session
					// moves to that post's position.
					for (Post updatePost : posts)
						if (updatePost.ID == post.ID) {
							// post is still in the search results
							return null;
						}

					((EmailVerifyPage) getSession()).goToPostAt(post.ID);
					return null;
				}

				@Override
				protected void onResult(Result result) {
					delayedTask.cancel();
					dismissProgress();
					// Whether the caller proceeds is decided by refreshIfChanged; onFinished tells
					// the user to pick the post again.
					SearchPostListUtils.refreshIfChanged(SearchPostListActivity.this, new ResultCallback() {
						@Override
						public void onResult(boolean value) {
							callback.onResult(value);
						}

						@Override
						public void onFinished() {
							DialogHelper.showMessage(SearchPostListActivity.this, "搜尋結果已更新，請重新點選文章", "啊哈！", 1);
						}
					});
				}
			};
			checkTask.setBindActivity(true);
			checkTask.execute2();
		}
	}

	private void showSearchProgress() {
		showLoadingState("搜尋" + getItemLabel() + "...", true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored so onPostsLoaded still knows whether the last search succeeded.
		searchSucceeded = savedInstanceState.getBoolean("searchSuccess");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("searchSuccess", searchSucceeded);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the list if the results changed while the activity was away.
		SearchPostListUtils.refreshIfChanged(this, null);
	}

	@Override
	protected void onFirstPostsLoaded(Post[] posts) {
		// report the search
		if (searchSucceeded && listType == 18)
			if (searchType2 == PostSearchType.Title || searchType2 == PostSearchType.Author) {
				if (searchDistance < 2) {
					if (posts != null && posts.length > 0) {
						int firstIndex = !getSessionState().isSimpleMode() ? posts[0].ID : posts.length;
						MoPttService.getInstance().reportSearchInBackground(boardName, searchType2, keyword, firstIndex);
					}
				}
			}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:
				AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				confirmDelete(info2.position, mailMode);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	protected void finishWithReload() {
		getActivityResultHelper().setResultCode(Activity.RESULT_OK);
		getActivityResultHelper().putExtra("data_need_finish", true);
		getActivityResultHelper().putExtra("data_need_reload", true);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (searchType2 != PostSearchType.None) {
			if (searchType2 == PostSearchType.Title)
				titleView.setText("搜尋: " + keyword);
			else if (searchType2 == PostSearchType.Author)
				titleView.setText("作者: " + keyword);
			else if (searchType2 == PostSearchType.Push)
				titleView.setText("推文數: " + keyword);
		}
	}

	@Override
	protected void loadBoardData() {
		if (refreshing || loadBlocked)
			return;

		final SearchPostListActivity self = this;
		final Runnable resetCallback = self::reloadPosts;
		refreshing = true;
		showSearchProgress();

		// Copies are taken on the calling thread so the background search uses the values as they
		// were at start.
		final String board = boardName;
		final String keyword = this.keyword;
		final PostSearchType type = this.searchType2;
		currentTask = new ContextWorker(getSessionState(), this) {

			@Override
			protected void compute(ArgHolder holder) {
				PostListActivity.pageStats.setSize(0);
				EmailVerifyPage session = (EmailVerifyPage) getSession();

				ResultHolder rs = new ResultHolder();
				// The assignment records the outcome for onPostsLoaded and the saved state.
				if (searchSucceeded = session.searchPosts(board, keyword, type, mailMode)) {
					rs.enabled = true;
					nextPageReady = true;
				} else {
					rs.enabled = false;
					nextPageReady = false;
				}

				if (isCancelled())
					holder.markHandled();
				else
					holder.setValue(rs);
			}

			@Override
			protected void onResult(Result result) {
				currentTask = null;
				refreshing = false;

				// A retryable result returns early without showing the list or a message.
				if (result.isRetryable())
					return;

				if (result.getError() == null) {
					if (result.getValue() instanceof ResultHolder) {
						ResultHolder rs = (ResultHolder) result.getValue();
						if (rs.enabled) {
							getActivityResultHelper().setResultCode(Activity.RESULT_OK);
							getActivityResultHelper().putExtra("data_need_finish", true);
							loadPosts(null, null);
						} else {
							// no post found
							DialogHelper.showMessageWithListener(SearchPostListActivity.this, "找不到任何文章！", "唉呀！",
									1, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											SearchPostListActivity.this.finish();
										}
									});
						}
					}
				} else
					onRestoreError(result.getError());
			}
		};
		currentTask.execute2();
	}
}
