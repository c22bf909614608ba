/*
 * Shows a list of boards from the session client in one of four modes: hot boards, recently
 * visited boards, site-wide board search, or the board list under a named board or folder.
 * readIntentArguments sets the mode flags from the intent extras in onCreate. onPageReady then
 * starts loadBoards on a ContextWorker, except in search mode, where BoardSearcher runs queries
 * typed into the list's input box. Each worker does its session calls in compute and updates the
 * list in onResult, while loading and inputLocked decide what the back key does during that work.
 * The static cachedBoards keeps the last hot-board list for other callers and is cleared when a
 * hot-mode screen closes.
 */
package mong.moptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ptt.BrowseController;

import com.mobeta.android.dslv.DragSortListView;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardListPageState;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.PttClient;
import mong.moptt.service.BoardSearchResult;
import mong.moptt.service.BoardSearcher;
import mong.moptt.service.MoPttService;
import mong.moptt.view.AppBar;
import mong.moptt.view.BoardListAdapter;
import mong.moptt.view.BoardListBox;
import mong.moptt.view.BoardListView;

import support.Assertions;

import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.PairCallback;
import app.ansi.Result;
import app.ansi.TextCache;
import app.ansi.WatchTimeoutException;

public class BoardListActivity extends MoPttActivity {

	/**
	 * Views bound in onCreate; every method that touches the list assumes onCreate has already
	 * run.
	 */
	BoardListBox boardList;
	TextView titleView;
	TextView descriptionView;
	/**
	 * Mode flags. search is only read when no board name was passed, so it never combines with hot
	 * or recent; where both hot and recent are set, hot wins because it is tested first.
	 */
	boolean hot;
	boolean recent;
	boolean search;
	boolean reload;
	boolean boardsLoaded;

	/**
	 * -1 means no id was supplied, so loadBoards enters the board by name instead.
	 */
	int boardId;
	String boardName;
	PageType pageFrom;
	String description;
	/**
	 * The in-flight worker; each onResult clears it and cleanupAndFinish cancels it.
	 */
	ContextWorker runningTask;
	BoardSearcher searchTask;
	/**
	 * loading marks running work. inputLocked false makes the back key offer to abort the
	 * connection rather than act normally.
	 */
	boolean loading;
	/**
	 * Ensures the page-exit step in cleanupAndFinish is sent to the session at most once.
	 */
	boolean exitHandled;
	boolean inputLocked;
	/**
	 * Static, so it is shared by every instance; it holds the hot list from the last hot-mode load
	 * or restore.
	 */
	private static Board[] cachedBoards;

	/**
	 * Passes the drag-and-drop source and target indexes to the client; it is installed only when
	 * rearrange mode is switched on.
	 */
	private DragSortListView.DropListener movedListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				BoardListActivity.this.getPttClient().moveFavorite(from, to);
			} catch (Exception e) {
				// A failed move is ignored
			}
		}
	};
	/**
	 * Its size is reset to zero at the start of every board load.
	 */
	static final TextCache loadTracker = new TextCache();

	static void disableInputOf(BoardListActivity activity) {
		activity.disableInput();
	}

	static void setCachedBoards(Board[] value) {
		cachedBoards = value;
	}

	/**
	 * position indexes the list's adapter. A board already marked favorite returns before any
	 * progress dialog or worker is created.
	 */
	private void addToFavorite(int position) {
		final Board target = (Board) boardList.getListView().getAdapter().getItem(position);
		if (target.IsFavorite) {
			return;
		}

		this.showWaitMessage();
		this.runningTask = new ContextWorker(getPttClient(), this) {
			@Override
			protected void compute(ArgHolder args) throws WatchTimeoutException {
				PttClient ptt = (PttClient) getSession();

				// Add to folder
				if (target.Type == BoardType.Folder && ptt.isFirstPage()) {
					((BrowseController) ptt).addFavorite(target);
					return;
				}

				// Any board that is not a folder on the first page is added by its name and index.
				ptt.addFavoriteBoard(target.Name, target.Index);
			}

			@Override
			protected void onResult(Result result) {
				BoardListActivity.this.runningTask = null;
				BoardListActivity.this.loading = false;
				BoardListActivity.this.dismissProgress();

				// A retryable result is treated as a cancel, so it gets no error dialog and no
				// list change.
				if (result.isRetryable()) {// Cancelled
					AppLog.verbose(this.toString(), "Add to favorite process cancelled");
					return;
				}

				if (result.getError() == null) {
					// The Board object is changed in place, and the adapter notify redraws its
					// row; RESULT_OK tells the starting activity that favorites changed.
					target.IsFavorite = true;
					BoardListAdapter adapter = ((BoardListAdapter) boardList.getListView().getInputAdapter());
					adapter.notifyDataSetChanged();
					BoardListActivity.this.setResult(RESULT_OK);
					return;
				}

				BoardListActivity.this.onRestoreError(result.getError());
			}
		};

		this.loading = true;
		// Unlocked, so pressing back during this task shows the abort-connection dialog.
		this.inputLocked = false;
		this.runningTask.execute2();
	}

	/**
	 * Extras keys must match readIntentArguments. reload is always true here, and pageFrom is
	 * stored by id and read back with PageType.valueOf.
	 */
	public static Intent buildIntent(Context context, String boardName, int id, PageType pageFrom, String description, boolean hot) {
		Bundle bundle = new Bundle();
		bundle.putString("board", boardName);
		bundle.putInt("bid", id);
		bundle.putInt("from", pageFrom.getId());
		bundle.putString("des", description);
		bundle.putBoolean("hot", hot);
		bundle.putBoolean("reload", true);
		Intent intent = new Intent();
		intent.setClass(context, BoardListActivity.class);
		intent.putExtras(bundle);
		onSaveExtras(bundle, "BoardListActivity", "BuildIntent");
		return intent;
	}

	/**
	 * Moves the session off the page this screen entered, then stops background work and finishes.
	 * In recent mode, when the session is not on the Recent page, no branch matches and
	 * exitHandled stays false.
	 */
	private void cleanupAndFinish() {
		if (!this.exitHandled && this.getPttClient().isConnected()) {
			if (this.recent && this.getPttClient().getPageType() == PageType.Recent) {
				this.exitHandled = true;
				this.getPttClient().exitPage();
			} else if (this.search && this.getPttClient().getPageType() == PageType.AllBoardSearch) {
				this.exitHandled = true;
				this.getPttClient().exitPage();
			} else if (!this.recent) {
				this.exitHandled = true;
				// goBack is sent only from board-list, favorite-folder or hot pages; on any other
				// page exitHandled is still set.
				if (this.getPttClient().getPageType() == PageType.BoardList
						|| this.getPttClient().getPageType() == PageType.FolderInFavorite
						|| this.getPttClient().getPageType() == PageType.Hot) {
					this.getPttClient().goBack();
				}
			}
		}

		if (this.runningTask != null) {
			this.runningTask.cancel();
		}
		if (this.searchTask != null) {
			this.searchTask.cancel();
		}
		// The shared hot list is dropped only when a hot-mode screen closes.
		if (this.hot) {
			cachedBoards = null;
		}
		this.finish();
	}

	/**
	 * Checked in order hot, recent, search, else BoardList; child screens receive the result as
	 * their pageFrom.
	 */
	private PageType currentPageType() {
		if (hot) {
			return PageType.Hot;
		}
		if (recent) {
			return PageType.Recent;
		}
		if (search) {
			return PageType.AllBoardSearch;
		}
		return PageType.BoardList;
	}

	private void disableInput() {
		((BoardListAdapter) this.boardList.getListView().getInputAdapter()).setSearchEnabled(false);
	}

	/**
	 * Passed to BoardSearcher when it is created; subclasses can return true.
	 */
	protected boolean shouldCacheResults() {
		return false;
	}

	/**
	 * Never returns null; before any hot load it returns an empty array.
	 */
	public static Board[] getCachedBoards() {
		if (cachedBoards != null) {
			return cachedBoards;
		} else {
			return new Board[0];
		}
	}

	/**
	 * compute chooses the board source by mode and packs the boards with an optional follow-up
	 * action; onResult appends them to the list.
	 */
	private void loadBoards() {
		this.showLoadingMessage();
		this.runningTask = new ContextWorker(getPttClient(), this) {
			@Override
			protected void compute(ArgHolder args) throws WatchTimeoutException {
				loadTracker.setSize(0);

				PttClient ptt = (PttClient) getSession();
				boolean first = false;
				Board[] boards = null;
				if (hot) {
					boards = ptt.getHotBoards();
					boardsLoaded = true;
				} else if (recent) {
					// Recent boards come from local preferences, and only the page state is set on
					// the session, without a server read.
					boards = App.getInstance().getPreferences().getRecentBoards()
							.toArray(new Board[0]);
					ptt.setPageState(new BoardListPageState(PageType.Recent,
							first));
					boardsLoaded = false;
				} else if (search) {
					ptt.setPageState(new BoardListPageState(PageType.AllBoardSearch, first));
					boardsLoaded = false;
				} else {
					if (boardId != -1) {
						// For Favorite, Hot or Class origins that page is entered before the
						// board. Any other origin enters the board directly.
						if (pageFrom == PageType.Favorite) {
							ptt.enterPage(PageType.Favorite);
							ptt.enterBoard(boardName, boardId);
						} else if (pageFrom == PageType.Hot) {
							ptt.enterPage(PageType.Hot);
							ptt.enterBoard(boardName, boardId);
						} else if (pageFrom == PageType.Class) {
							ptt.enterPage(PageType.Class);
							ptt.enterBoard(boardName, boardId);
						} else {
							ptt.enterBoard(boardName, boardId);
						}
					} else {
						ptt.enterBoardByName(boardName);
					}
					if(isCancelled()) {// Canceled
						args.markHandled();
						return;
					}

					// Name and description are written into the page state that entering created;
					// any other state type fails hard.
					if (ptt.getPageState() instanceof BoardListPageState) {
						((BoardListPageState) ptt.getPageState()).BoardName = boardName;
						((BoardListPageState) ptt.getPageState()).Description = description;
					} else {
						Assertions.failHard("Wrong page state");
					}
					boardsLoaded = true;
				}

				Runnable action = null;
				// Only plain board-list mode reads from the session here. Hot boards are already
				// fetched, recent boards are local, and search leaves boards null.
				if (!hot && !recent && !search) {
					boards = ptt.readBoardList();
				}

				if(isCancelled()) {// Canceled
					args.markHandled();
					return;
				}

				// action is still null at this point, so the Runnable branch in onResult does not
				// run.
				args.setValue(new Object[] { boards, action });
			}

			@Override
			protected void onResult(Result result) {
				BoardListActivity.this.runningTask = null;
				BoardListActivity.this.loading = false;
				BoardListActivity.this.dismissProgress();

				if (result.isRetryable()) {// Cancelled
					AppLog.verbose(this.toString(), "Loading boards process cancelled");
					return;
				}

				if (result.getError() == null) {
					if (result.getValue() != null) {
						Object[] data = (Object[]) result.getValue();
						boardList.getListView().appendBoards((Board[]) data[0]);
						// Keeps the hot list for getCachedBoards until a hot-mode screen closes.
						if (hot) {
							BoardListActivity.setCachedBoards((Board[]) data[0]);
						}
						if (data[1] instanceof Runnable) {
							((Runnable) data[1]).run();
						}
					}
					return;
				}

				BoardListActivity.this.onRestoreError(result.getError());
			}
		};

		this.loading = true;
		// Locked, so the back key skips the abort dialog and falls through to the normal exit
		// path, which cancels this worker.
		this.inputLocked = true;
		this.runningTask.execute2();
	}

	private void openBoardList(String boardName, int boardId, String boardTitle,
							   PageType pageFrom) {
		Intent intent = buildIntent(BoardListActivity.this, boardName, boardId, pageFrom, boardTitle, false);
		// When this screen was itself started with request code 4085, the child is started the
		// same way, so results pass back up through onActivityResult.
		if (this.requestCode == 4085) {
			startActivityForResult(intent, this.requestCode);
		} else {
			startActivity(intent);
		}
	}

	private void openPostList(String boardName, int boardId, String boardTitle,
							  PageType pageFrom) {
		Intent intent = PostListActivity.buildPostListIntent(BoardListActivity.this,
				boardName, pageFrom, boardId, boardTitle, 2);
		startActivity(intent);
	}

	private void showLoadingMessage() {
		this.showProgressWithCancel(this.hot ? "取得熱門看板列表..." : "取得看板列表...", true);
	}

	private void showWaitMessage() {
		this.showProgressWithCancel("請稍候...", true);
	}

	private void showSearchingMessage() {
		((BoardListAdapter) this.boardList.getListView().getInputAdapter()).setSearchActiveWithHint(true, "搜尋看板...");
	}

	boolean isRearranging() {
		return this.boardList.getListView().isDragEnabled();
	}

	/**
	 * Turning the mode off leaves the listener in place; the menu label then follows the list's
	 * drag state.
	 */
	void setRearrangeMode(boolean value) {
		if (value) {
			this.boardList.getListView().setOnItemMovedListener(this.movedListener);
		}
		this.boardList.getListView().setRearrangeEnabled(value);
		this.getMenuPopup().getMenuItem(2).setText(this.boardList.getListView().isDragEnabled() ? "調整看板順序完成" : "調整看板順序");
	}

	@Override
	protected boolean setupMenuPopup(AppBar menu, View parentView) {
		// Ids 0, 1 and 2 match the positions handled in onItemClick2. Item 2 is added only on a
		// favorites page that is not the first page.
		if (this.recent) {
			menu.addIconButton(0, R.drawable.pen, "清除記錄");
		}
		menu.addIconButton(1, R.drawable.search_1, "搜尋");
		if (!getPttClient().isFirstPage() && this.pageFrom == PageType.Favorite) {
			menu.addMenuItem(2, this.boardList != null && this.boardList.getListView().isDragEnabled() ? "調整看板順序完成" : "調整看板順序");
		}
		return true;
	}

	@Override
	protected void onPageReady() {
		// Search mode loads nothing up front and waits for a query.
		if (!this.search) {
			this.loadBoards();
		}
	}

	@Override
	protected void onLayoutRefresh() {
		super.onLayoutRefresh();

		LinearLayout head = (LinearLayout) this.findViewById(R.id.head);
		// The header stacks vertically in portrait and sits in one row in landscape.
		head.setOrientation(this.isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.list_header_height));
	}

	/**
	 * Hook for subclasses, called when a search returns zero boards.
	 */
	protected void onEmptyResult() {
	}

	/**
	 * The searcher is created on first use and then reused, so its board type and cache setting
	 * are fixed from the first call.
	 */
	protected void searchBoards(final String query, boolean withServer) {
		if (this.searchTask == null) {
			this.searchTask = new BoardSearcher(this, this.getPttClient(),
					this.getDefaultBoardType(), this.shouldCacheResults());
		}
		this.searchTask.search(query, withServer, new BoardSearcher.SearchCallback() {
			@Override
			public void onSearchResult(BoardSearchResult result,
									   Exception exception) {
				BoardListActivity.this.loading = false;
				BoardListActivity.disableInputOf(BoardListActivity.this);
				if (exception == null) {
					Board[] boards = result.boards;
					AppLog.verbose(this.toString(), "Search board '" + query + "' done");
					if (boards == null) {
						boards = new Board[0];
					}
					// Local-only results of 30 or more are not shown. For example, 45 local hits
					// with withServer false give an empty list and a hint to press Enter for a
					// server search.
					if (boards.length >= 30 && !result.fromServer && !withServer) {
						boardList.getListView().appendBoards(new Board[0]);
						boardList.setHint("請按下Enter鍵載入所有搜尋結果");
						return;
					} else {
						boardList.getListView().appendBoards(boards);
					}
					if (query != null && !query.isEmpty()) {
						// Below 100 hits the hint shows the count, plus a prompt for a fuller
						// search when the results were not from the server. At 100 or more it
						// suggests narrower keywords.
						if (boards.length < 100) {
							boardList.setHint("搜尋到" + boards.length + "個看板" + (result.fromServer ? "" : "，按下Enter鍵來搜尋更詳細結果"));
						} else {
							boardList.setHint("搜尋到" + boards.length + "個看板，可能有更多結果未列在此清單中，請嘗試更精確的關鍵字縮小搜尋範圍");
						}
					} else {
						boardList.setHint("");
					}
					if (boards.length == 0) {
						onEmptyResult();
					}
				} else {
					BoardListActivity.this.onRestoreError(exception);
				}
			}
		});
		this.loading = true;
		this.inputLocked = true;
		this.showSearchingMessage();
	}

	protected BoardType getDefaultBoardType() {
		return BoardType.Searched;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4085 && resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
		}
	}

	/**
	 * Order of checks: unfinished unlocked work offers an abort, then an open filter input closes,
	 * then rearrange mode ends, and only then does the screen close.
	 */
	@Override
	public void onBackPressed() {
		if (this.loading && !this.inputLocked) {
			DialogHelper
					.showDialog(this, "有工作尚未完成，要中止連線來取消工作嗎？", "唉呀！", 3, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BoardListActivity.this.getPttClient().abortConnection(true);
						}
					}, null);
			return;
		}
		// Outside search mode the filter is cleared before the input is hidden, so the full list
		// shows again.
		if (this.boardList.isInputVisible() && !this.search) {
			((BoardListAdapter) this.boardList.getListView().getInputAdapter()).filterBoards(null);
			this.boardList.setInputVisible(false);
		} else if (this.isRearranging()) {
			this.setRearrangeMode(false);
		} else {
			this.cleanupAndFinish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items the base class handles are returned as is. Ids 0, 1 and 2 add to favorites, remove
		// from favorites, or create a shortcut for the pressed row.
		boolean handled = super.onContextItemSelected(item);
		if (!handled) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (item.getItemId() == 0) {
				this.addToFavorite(info.position);
				return true;
			} else if (item.getItemId() == 1) {
				this.removeFromFavorite(info.position);
				return true;
			} else if (item.getItemId() == 2) {
				Board board = (Board) this.boardList.getListView().getAdapter().getItem(info.position);
				this.boardList.getListView().createShortcut(this, board);
				return true;
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Gesture and pixel format are set before super.onCreate. The intent is read before the
		// views are set up because the mode flags decide search mode, the title and the
		// description below.
		this.setGestureEnabled(true);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(bundle);
		this.readIntentArguments(this.getIntent().getExtras());
		this.setContentView(R.layout.board_list_activity);
		androidx.databinding.DataBindingUtil.bind(this.getContentView());
		this.boardList = (BoardListBox) this.findViewById(R.id.board_list);
		this.titleView = (TextView) this.findViewById(R.id.head_text2_right);
		this.descriptionView = (TextView) this
				.findViewById(R.id.board_bottom);
		this.boardList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The clicked row is looked up through the input adapter, which holds the filtered
				// contents.
				BoardListAdapter adapter = (BoardListAdapter) ((BoardListView) parent).getInputAdapter();
				BoardListActivity.this.onBoardSelected((Board) adapter.getItem(position));
			}
		});

		this.boardList.setSearchMode(this.search);

		// An empty description hides its view instead of showing a blank line.
		if (this.description != null && !this.description.isEmpty()) {
			this.descriptionView.setText(description);
		} else {
			this.descriptionView.setVisibility(View.GONE);
		}
		this.titleView.setText(this.search ? "全站看板搜尋" : this.boardName);

		if (this.search) {
			// In search mode every input change runs a search with the list's current query, and
			// includeAll decides whether the server is used.
			this.boardList.changeListener = new PairCallback<Object, Boolean>() {
				@Override
				public void accept(Object query, Boolean includeAll) {
					BoardListActivity.this.searchBoards(BoardListActivity.this.boardList.getQuery(), includeAll);
				}
			};
			if (!this.boardList.isInputVisible()) {
				this.boardList.setInputVisible(true);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Rebuilds the shared hot list from boards the list view restored.
		if (this.hot) {
			cachedBoards = boardList.getListView()
					.getSavedBoards();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.boardList.refreshSelection(false);
	}

	@Override
	public boolean onSearchRequested() {
		this.startSearch();
		return true;
	}

	/**
	 * Positions match the button ids from setupMenuPopup. Clearing history also closes the screen,
	 * because the list it showed is now out of date.
	 */
	@Override
	public void onItemClick2(View view, int position) {
		if (position == 1) {
			this.startSearch();
		} else if (position == 0) {
			DialogHelper
					.showDialog(this, "確定要清除所有瀏覽記錄嗎？", "哎唷！", 3,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									App.getInstance().getPreferences().clearRecentBoards();
									BoardListActivity.this.cleanupAndFinish();
								}
							}, null);
		} else if (position == 2) {
			// The filter input is hidden before rearrange mode is toggled.
			this.boardList.setInputVisible(false);
			this.setRearrangeMode(!this.isRearranging());
		}
	}

	/**
	 * Every field is reset to its default first. The presence of a board name then selects
	 * board-list mode, otherwise only the search flag is read.
	 */
	public void readIntentArguments(Bundle bundle) {

		this.boardName = "";
		this.reload = false;
		this.pageFrom = PageType.None;
		this.boardId = -1;
		this.description = "";
		this.hot = false;
		this.recent = false;
		this.search = false;

		String name = bundle.getString("board");
		if (name != null) {
			this.boardName = name;
			// reload is removed from the bundle once read as true.
			if ((this.reload = bundle.getBoolean("reload", false))) {
				bundle.remove("reload");
			}
			// A missing from value defaults to the Hot page's id.
			this.pageFrom = PageType.valueOf(bundle.getInt("from", PageType.Hot.getId()));
			this.boardId = bundle.getInt("bid", -1);
			String value = bundle.getString("des");
			if (value != null) {
				this.description = value;
			}
			this.hot = bundle.getBoolean("hot", false);
			this.recent = bundle.getBoolean("recent", false);
		} else {
			this.search = bundle.getBoolean("search", false);
		}
	}

	/**
	 * In 4085 mode the row stays and is only unmarked, with RESULT_OK set; otherwise the row is
	 * removed from the adapter. Exceptions while setting up the worker are logged, not raised.
	 */
	public void removeFromFavorite(int position) {
		try {
			final Board target = (Board) this.boardList.getListView().getAdapter().getItem(position);

			if (!target.IsFavorite) {
				return;
			}

			this.showWaitMessage();
			this.runningTask = new ContextWorker(getPttClient(), this) {
				@Override
				protected void compute(ArgHolder args) throws WatchTimeoutException {
					PttClient ptt = (PttClient) getSession();
					ptt.removeFavoriteBoard(target.Name, target.Index);
				}

				@Override
				protected void onResult(Result result) {
					BoardListActivity.this.runningTask = null;
					BoardListActivity.this.loading = false;
					BoardListActivity.this.dismissProgress();

					if (result.isRetryable()) {// Cancelled
						AppLog.verbose(this.toString(), "Remove from favorite process cancelled");
						return;
					}

					if (result.getError() == null) {
						target.IsFavorite = false;
						BoardListAdapter adapter = ((BoardListAdapter) BoardListActivity.this.boardList.getListView().getInputAdapter());
						if (BoardListActivity.this.requestCode == 4085) {
							BoardListActivity.this.setResult(RESULT_OK);
							adapter.notifyDataSetChanged();
						} else {
							adapter.removeBoard(target);
						}
						return;
					}

					BoardListActivity.this.onRestoreError(result.getError());
				}
			};

			this.loading = true;
			this.inputLocked = false;
			this.runningTask.execute2();
		} catch (Exception e) {
			AppLog.error(this.toString(), e.getMessage(), e);
		}
	}

	/**
	 * In search mode this runs a server search on the current query; otherwise it only opens the
	 * filter input.
	 */
	void startSearch() {
		if (this.search) {
			this.boardList.getSearchInput().clearFocus();
			this.searchBoards(this.boardList.getQuery(), true);
			return;
		}

		this.boardList.setInputVisible(true);
	}

	/**
	 * Taps are refused while a load or search is running. When the login state is 1, Normal and
	 * Folder boards are reported to the service before the board opens.
	 */
	protected void onBoardSelected(Board board) {
		if (board != null) {
			if (this.loading) {
				DialogHelper.showMessage(BoardListActivity.this, "正在載入看板列表，請稍候！", "哎唷！", 1);
				return;
			}

			if(getPttClient().getLoginState() == 1) {
				if (board.Type == BoardType.Normal || board.Type == BoardType.Folder) {
					MoPttService service = new MoPttService();
					service.reportBoard(board, this.boardName, this.currentPageType());
				}
			}

			// Normal and searched boards open their post list and are saved to recent history.
			// Folders and hot entries open a nested board list, and other types get a message
			// instead.
			if ((board.Type == BoardType.Normal || board.Type == BoardType.Searched)) {
				App.getInstance().getPreferences().addRecentBoard(board);
				openPostList(board.Name, board.Index, board.Description, currentPageType());
			} else if (board.Type == BoardType.Folder || board.Type == BoardType.Hot) {
				openBoardList(board.Name, board.Index, board.Description, currentPageType());
			} else {
				DialogHelper.showMessage(BoardListActivity.this, "目前尚未支援此看板類型喔！", "唉呀！", 1);
			}
		}
	}
}
