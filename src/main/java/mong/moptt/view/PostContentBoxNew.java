/*
 * Shows a post's content as a vertical list of views inside a scrolling container. setInlines
 * turns each parsed inline (text, link, comment, edit or forward) into a child of contentLayout
 * and records the inline list and view maps, so reloadInlines can rebuild everything from the
 * stored inlines. Scrolling near the end calls notifyCallbackUpdate. Each onLayout applies a
 * pending scroll target, any deferred native ad insertion and a one-time scroll check. A comment's
 * context menu records its view in contextView, which handleContextItem then reads. SavedState
 * carries the inlines across recreation as compressed JSON.
 */
package mong.moptt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import app.ansi.CommonUtils;
import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.imgur.PhotoLoader;
import app.ads.NativeAdManager;
import app.ads.NativeAdManagerProvider;
import app.ads.NativeAdViewBinder;
import spotlight.TargetConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import mong.moptt.App;
import mong.moptt.Blacklist;
import mong.moptt.MoPttActivity;
import mong.moptt.PostActionHelper;
import mong.moptt.R;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttPostClient;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostEdit;
import mong.moptt.ptt.PostForward;
import mong.moptt.ptt.PostText;
import mong.moptt.service.SessionManager;

public class PostContentBoxNew
extends PostContentContainer
implements CustomScrollView.ScrollListener, CustomScrollView.ScrollStoppedListener {

	View contentView;
	CustomScrollView scrollView;
	LinearLayout contentLayout, bottomLayout;
	FrameLayout topLayout;
	Progress progress;
	/**
	 * pendingScrollY is read in onLayout: -1 means nothing pending, -2 means scroll to the end,
	 * and any value of 0 or more is a target Y. insertIndex is the child index of the first
	 * comment view, or -1 after clearContent2.
	 */
	int savedScrollY, insertIndex, pendingScrollY;
	long lastClickTime = 0L;
	NativeAdManager.Session nativeAdSession;
	ArrayList<PostContentInline> inlines = new ArrayList<>();
	HashMap<View, PostContentInline> viewInlines = new HashMap<>();
	/**
	 * firstCommentSeen makes the first comment trigger an ad insertion. nativeAdInserted stops
	 * setInlines from appending a second ad.
	 */
	boolean contentLoaded, needsScrollCheck, firstCommentSeen, nativeAdInserted = false, nativeAdEnabled = false;
    /**
     * Maps each text inline to its view, so a later text inline can be merged into that view and
     * rebound.
     */
    HashMap<PostText, View> textViews = new HashMap<>();
	LayoutInflater layoutInflater;
	String highlightAuthor;
	View highlightedView, contextView;
    boolean pendingNativeAd = false;


	public PostContentBoxNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public PostContentBoxNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			initViews();
	}

	/**
	 * Starts at insertIndex (clamped to 0) and walks forward until a child reports no locally
	 * visible area. It returns that child's index, or the child count if every child is visible.
	 * Example: with insertIndex -1, if children 0–2 are visible and child 3 is not, it returns 3.
	 */
	private int findFirstVisibleIndex() {
		final int startIndex = Math.max(0, insertIndex);
		final Rect containerRect = new Rect();
		scrollView.getHitRect(containerRect);
		int index = startIndex;
		final Rect viewRect = new Rect();
		for (; index < contentLayout.getChildCount(); index++) {
			final View v = contentLayout.getChildAt(index);
			viewRect.set(containerRect);
			if (!v.getLocalVisibleRect(viewRect))
				break;
		}

		return index;
	}

	static synchronized NativeAdManager getNativeAdManager() {
		return NativeAdManagerProvider.INSTANCE.getManager(1);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (nativeAdSession != null) {
			nativeAdSession.clear();
			nativeAdSession.detach();
		}
		scrollView.setOnScrollListener(null);
	}

	/**
	 * A view can have only one parent, so the header is detached from wherever it sits before it
	 * is re-added. This means it ends up in bottomLayout only while headerVisible is set.
	 */
	void updateFooter() {
        if (contentLayout != null) {
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            if (headerVisible) {
                bottomLayout.addView(headerView);
            }
        }
    }

	void initViews() {
		final View v = View.inflate(getContext(), R.layout.view_content_box_new, this);
		scrollView = v.findViewById(R.id.scroll_view);
		contentLayout = v.findViewById(R.id.linear_box);
		progress = v.findViewById(R.id.progress);
		bottomLayout = v.findViewById(R.id.footer);
		topLayout = v.findViewById(R.id.header);
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		scrollView.setOnScrollListener(this);
		// The scroll-stopped listener exists only to show tutorial 6, so it is registered only
		// while that tutorial can still be shown.
		if (((MoPttActivity) getContext()).canShowShowcase(6L))
			scrollView.setOnScrollStoppedListener(this);
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setAllowScrollToFocusedView(false);
		contentView = scrollView.getChildAt(0);

		// The original horizontal paddings are captured once. Each inset dispatch can then take
		// the maximum of the original and the inset, instead of growing the padding on every
		// dispatch.
		final View[] views = {contentLayout, topLayout, progress};
		final int[] leftPaddings = new int[views.length];
		final int[] rightPaddings = new int[views.length];
		for (int i = 0; i < views.length; i++) {
			leftPaddings[i] = views[i].getPaddingLeft();
			rightPaddings[i] = views[i].getPaddingRight();
		}
		// Keep the horizontal padding clear of system bars and display cutouts
		ViewCompat.setOnApplyWindowInsetsListener(this, (iv, windowInsets) -> {
			Insets bars = Insets.max(
					windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()),
					windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
			);
			for (int i = 0; i < views.length; i++) {
				views[i].setPadding(
						Math.max(leftPaddings[i], bars.left),
						views[i].getPaddingTop(),
						Math.max(rightPaddings[i], bars.right),
						views[i].getPaddingBottom()
				);
			}
			return windowInsets;
		});

		updateFooter();
	}

	/**
	 * Dispatches a chosen menu item against the inline bound to contextView. Item 1 toggles the
	 * author on the blacklist, 2 copies the content, 3 copies the author, 4 copies the link text,
	 * 5 and 6 pass the author to the callback, and 9 and 10 submit a report. A wrong cast or any
	 * other exception makes it return false.
	 */
	public boolean handleContextItem(Activity activity, MenuItem item, Post post) {
        try {
            // contextView is set only when a menu was built, so without one there is nothing to
            // act on.
            if (contextView == null) return false;
            PostContentInline inline = viewInlines.get(contextView);
            switch (item.getItemId()) {
                case 2 -> {
                    CommonUtils.copyToClipboard(((PostComment) inline).Content);
                }
                case 3 -> CommonUtils.copyToClipboard(((PostComment) inline).Author);
                case 4 -> CommonUtils.copyToClipboard(((PostText) inline).Text);
                case 5 -> {
                    if (callback != null && inline instanceof PostComment)
                        callback.onImageFound(((PostComment) inline).Author);
                }
				case 6 -> {
					if (callback != null && inline instanceof PostComment)
						callback.onLinkFound(((PostComment) inline).Author);
				}
				case 1 -> {
                    String author = ((PostComment) inline).Author;
                    if (!Blacklist.getCurrent().containsUser(author)) {
                        Blacklist.getCurrent().addUser(author);
                        DialogHelper.showMessage(activity, "已將 " + author + " 加入黑名單。你之後可以在\"設定\"頁面中編輯完整清單。", "啊哈！", 1);
                    } else {
                        Blacklist.getCurrent().removeUser(author);
                    }
                    // Rebuilds every view from the stored inlines after the blacklist changes.
                    reloadInlines();
                }
				case 9, 10 -> {
					final PostComment comment = (PostComment) inline;
					if (comment != null && post != null) {
						// The final argument is true for item 9 (report the author) and false for
						// item 10 (report the content). The method returns true even when the
						// comment or post is null.
						PostActionHelper.rejectPush(getContext(), comment.Author, comment.Content, post, item.getItemId() == 9);
					}
					return true;
				}
                default -> { return false; }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Item 8 only opens the report submenu. contextView must survive it so that the later
            // item 9 or 10 can still find the comment.
            if (item.getItemId() != 8)
                contextView = null;
        }

    }

	void setPendingScroll(int yPos) {
		pendingScrollY = yPos;
	}

	/**
	 * Appends one comment view, unless isSameAs matches the preceding stored comment. In that case
	 * no view is added, although setInlines still records the inline. The first comment after a
	 * clear first tries to append a native ad, so the ad lands just before the comments.
	 */
	void addCommentView(PostContentInline inline) {
		if (!firstCommentSeen) {
			firstCommentSeen = true;
			insertNativeAd(-1);
		}

		final PostComment comment = (PostComment) inline;
		PostComment lastComment = null;
		if (inlines.size() > 0 && inlines.get(inlines.size() - 1) instanceof PostComment) {
			lastComment = (PostComment) inlines.get(inlines.size() - 1);
		}
		if (!comment.isSameAs(lastComment)) {
			final View v = createCommentView(contentLayout);
			bindComment(v, inline);
			v.setOnCreateContextMenuListener(commentContextMenuListener);
			if (((MoPttActivity) getContext()).canShowShowcase(6L)) {
				// Remembers the first comment view so onScrollStopped can later anchor tutorial 6
				// on it.
				if (highlightedView == null) {
					highlightedView = v;
				}
			}
			if (highlightAuthor != null) {
				if (!comment.Author.equals(highlightAuthor)) {
					// In highlight mode, comments by any other author are dimmed to 40% opacity.
					v.setAlpha(0.4f);
				} else {
					if (((MoPttActivity) getContext()).canShowShowcase(7L)) {
						((MoPttActivity) getContext()).showTutorialAt(7L,
								"回復標亮推文",
								"目前為標亮推文模式，雙擊任一推文回復一般模式",
								v,
								1,
								android.view.Gravity.TOP,
								TargetConfig.Shape.RECTANGLE, null);
					}
				}
			}
			// lastClickTime is shared by all comment views, so two taps on different comments
			// within one second also toggle highlighting. The second tap's comment supplies the
			// author.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A second tap within one second toggles highlighting of this author's comments
					if (lastClickTime != 0 && (new Date().getTime() - lastClickTime) <= 1000) {
						lastClickTime = 0;
						PostComment comment = (PostComment) viewInlines.get(v);
						if (comment != null) {
							if (highlightAuthor != null)
								highlightAuthor = null;
							else
								highlightAuthor = comment.Author;
							reloadInlines();
						}
					} else
						lastClickTime = new Date().getTime();
				}
			});

			// Set only once per rebuild. If the ad was appended just before, it points past the
			// ad, at the first comment view. findFirstVisibleIndex starts its search here.
			if (insertIndex == -1)
				insertIndex = contentLayout.getChildCount();
			contentLayout.addView(v);
			viewInlines.put(v, inline);
			// Each link in a comment is handed to detectImage. Images that are found come back
			// through onImageReady.
			if (comment.Links != null)
				for (String source : comment.Links) {
					detectImage(createCommentInfo(v, comment, source));
				}
		}
	}

	/**
	 * Edit and forward views are not entered in viewInlines, so they never get a context menu or a
	 * double-tap action.
	 */
	void addEditView(PostContentInline inline) {
		final View v = createEditView(contentLayout);
		bindEdit(v, inline);
		contentLayout.addView(v);
	}

	void addForwardView(PostContentInline inline) {
		final View v = createForwardView(contentLayout);
		bindForward(v, inline);
		contentLayout.addView(v);
	}

	/**
	 * Records the long-pressed link view so handleContextItem's item 4 can copy its text.
	 */
	View.OnCreateContextMenuListener linkContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextView = v;
            menu.add(0, 4, 0, "複製連結網址");
        }
    };

	void addLinkView(PostContentInline inline) {
		final View v = createSelectableTextView();
		bindText(v, inline);
		v.setOnCreateContextMenuListener(linkContextMenuListener);
		contentLayout.addView(v);
		// Registering the view here is what lets item 4 resolve the view back to its PostText.
		viewInlines.put(v, inline);
		detectImage(createContentInfo(v, inline, ((PostText) inline).Text));
	}

    /**
     * Returns before setting contextView when the preference is off. The menu then stays empty and
     * handleContextItem returns false.
     */
    View.OnCreateContextMenuListener commentContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (!App.getInstance().getPreferences().isEnableCommentContextMenu()) return;
            contextView = v;
            DialogHelper.showDialogWithTitle("comment_context_menu", getContext(), "長按推文將會顯示功能選單\n若要關閉此功能，請開啟頁面選單裡的【其他選項】，再點選【停用推文長按功能選單】來切換", "啊哈！", 1);
            PostComment comment = (PostComment) viewInlines.get(contextView);
            // The avatar item (6) is offered only when a stored photo exists for this author.
            if (PhotoLoader.getInstance().hasPhoto("comment", comment.Author)) {
                menu.add(0, 6, 0, "查看大頭貼");

            }
            menu.add(0, 3, 0, "複製推文ID " + comment.Author);
            menu.add(0, 2, 0, "複製推文內容");

            // A NullPointerException while fetching the client leaves client null, which only
            // omits the message item.
            PttPostClient client = null;
            try {
                client = PttClientManager.getDefault().getClient();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The message item needs a client in state 1 and an author other than the signed-in
            // user, compared ignoring case.
            if (client != null && client.getState() == 1 && !comment.Author.equalsIgnoreCase(client.userId))
                menu.add(0, 5, 0, "傳送訊息");
            // Item 1 keeps one id in both cases; only its label shows whether it will add or
            // remove the author.
            if (!Blacklist.getCurrent().containsUser(comment.Author))
                menu.add(0, 1, 0, "將 " + comment.Author + " 加入黑名單");
            else
                menu.add(0, 1, 0, "將 " + comment.Author + " 解除黑名單");
            Menu subMenu = menu.addSubMenu(0, 8, 0, "檢舉");
            subMenu.add(0, 9, 0, "檢舉推文作者");
            subMenu.add(0, 10, 0, "檢舉推文內容");

		}
	};

	@Override
	protected void onImageReady(ImageInfo info) {
        addImageContainer(info);
	}

	// An index of -1 appends the ad; any negative index without a loaded ad defers insertion to the next layout
	void insertNativeAd(int index) {
		if (!nativeAdEnabled) return;
		if (index < 0 && !nativeAdSession.hasAds()) {
			pendingNativeAd = true;
			return;
		}

		final NativeAdViewBinder binder = nativeAdSession.newBinder(0);

		nativeAdSession.requestAd(binder);

		binder.setViewFactory((adManager, parent) -> {
			final PostContentNativeAdView adView = new PostContentNativeAdView(parent.getContext());
			adView.findViewById(R.id.linear_box).setVisibility(View.GONE);
			return adView;
		});
		// The ad is shown in a plain container that is excluded from saving and restoring view
		// state.
		View v = new RelativeLayout(getContext());
		v.setSaveFromParentEnabled(false);
		v.setSaveEnabled(false);

		nativeAdSession.showAd(binder, v);

		if (index == -1)
			contentLayout.addView(v);
		else
			contentLayout.addView(v, Math.min(index, contentLayout.getChildCount()));

		nativeAdInserted = true;
		pendingNativeAd = false;
	}

	@Override
	public void scrollToBottom() {
		// Posted so the scroll runs after pending layout and reaches the real bottom.
		scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
	}

	/** On the test board: the post's id above its content. */
	public void showDebugInfo(int postId) {
		TextView debugView = new TextView(getContext());
		debugView.setText("post id: " + postId);
		topLayout.addView(debugView);
	}

	public void reloadInlines() {
		contentLoaded = false;
		// The inline list is copied before clearContent2 empties it, then replayed through
		// setInlines.
		final PostContentInline[] inlines_ = inlines.toArray(new PostContentInline[0]);
		clearContent2();
		setInlines(inlines_);
	}

	@Override
	public void onScrollChanged2(int la, int t, int oldla, int oldt) {
		if (inlines.size() == 0)
			return;
		final int height = scrollView.getHeight();
		// Fires once the visible bottom is within two screen heights of the content's end.
		// Example: with height 1000 and content 5000, it fires when scrollY reaches 2000, since
		// 2000 + 1000 >= 5000 − 2000.
		if (scrollView.getScrollY() + height >= contentView.getHeight() - height * 2) {
			notifyCallbackUpdate();
		}
	}

	@Override
	public void onScrollStopped() {
		if (highlightedView != null) {
			final Rect scrollBounds = new Rect();
			scrollView.getHitRect(scrollBounds);
			float top = highlightedView.getY() - scrollView.getScrollY();
			float bottom = top + highlightedView.getHeight();
			// The tutorial is shown only when the highlighted comment lies below the top edge,
			// with at least three of its own heights still free above the bottom edge. It is then
			// shown once and the listener is removed.
			if (scrollBounds.top < top && scrollBounds.bottom - highlightedView.getHeight() * 3 > bottom) {
				getActivity().showTutorialAt(6L,
						"標亮特定推文",
						"雙擊推文來標亮所有相同ID的推文",
						highlightedView,
						1,
						android.view.Gravity.TOP,
						TargetConfig.Shape.RECTANGLE, null);
				highlightedView = null;
				scrollView.setOnScrollStoppedListener(null);
			}
		}
	}

	MoPttActivity getActivity() {
		return (MoPttActivity) getContext();
	}

	public NativeAdManager.Session getNativeAdManagerSession() {
		return nativeAdSession;
	}

	@Override
	public void refreshView() {
		final int height = scrollView.getHeight();
		// Uses a tighter threshold of one screen height than onScrollChanged2. With height 1000
		// and content 5000, it needs scrollY of at least 3000. Content shorter than the screen
		// always triggers it.
		if (scrollView.getScrollY() + height >= contentView.getHeight() - height) {
			notifyCallbackUpdate();
		}
	}

	@Override
	protected void onBottomPagerChanged(boolean isShow) {
		if (bottomPager == null) return;
		// Adding or removing happens only when the parent state differs from the requested one, so
		// repeated calls with the same flag change nothing.
		if (isShow && bottomPager.getParent() == null) {
			topLayout.addView(bottomPager);
		} else if (!isShow && bottomPager.getParent() != null) {
			topLayout.removeView(bottomPager);
		}
	}

	@Override
	protected void onHeaderVisibilityChanged(boolean isShow) {
		updateFooter();
	}

	@Override
	protected void onTopPagerChanged(boolean isShow) {
		if (topPager == null) return;
		if (isShow && topPager.getParent() == null) {
			bottomLayout.addView(topPager);
		} else if (!isShow && topPager.getParent() != null) {
			bottomLayout.removeView(topPager);
		}
	}

	@Override
	public void onPageHidden() {
		super.onPageHidden();
		if (nativeAdSession != null) {
			nativeAdSession.pauseAll();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		try {
			super.onLayout(changed, left, top, right, bottom);
		} catch (IllegalArgumentException e) {
			// A layout failure is recorded, not thrown, so the pending work below still runs.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		if (pendingScrollY != -1) {
			//当layout完成后
			if (pendingScrollY >= 0) {
				int scrollHeight = contentView.getHeight() - scrollView.getHeight();
				//滑动到指定的位置
				scrollView.scrollTo(0, pendingScrollY);
				// The target stays pending until it lies within the scrollable range, so it is
				// retried as content grows. Example: target 3000 with content 2500 and view 1000
				// gives a range of 1500, so the scroll is retried on the next layout.
				if (pendingScrollY <= scrollHeight) // 如果滾到了正確位置
					pendingScrollY = -1;
			} else if (pendingScrollY == -2) {
				scrollView.scrollTo(0, contentView.getHeight());
				pendingScrollY = -1;
			}
		}
		// Runs the ad insertion that insertNativeAd deferred until comments have been laid out.
		if (pendingNativeAd) {
			final int idx = findFirstVisibleIndex();
			AppLog.info(this.toString(), "Insert native ad at position " + idx);
			insertNativeAd(idx);
		}
		// Set by setInlines and clearContent2, so the bottom-proximity check runs once after the
		// content changes.
		if (needsScrollCheck) {
			refreshView();
			needsScrollCheck = false;
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state != null) {
			SavedState ss = (SavedState) state;
			// Restored before setInlines, so the rebuilt comment views get the right dimming.
			highlightAuthor = ss.highlightAuthor;
			super.onRestoreInstanceState(ss.getSuperState());
			if (scrollView != null)
				scrollView.clearFocus();

			// Page state is restored before the views are rebuilt. The scroll target is applied on
			// the next layout, once the content has height.
			super.restoreState(ss.pageState);
			setInlines(ss.inlines);
			setPendingScroll(ss.scrollY);
			setLoading(false);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState ss = new SavedState(superState);
		ss.pageState = super.saveState();
		ss.inlines = inlines.toArray(new PostContentInline[0]);
		ss.scrollY = scrollView.getScrollY();
		ss.highlightAuthor = highlightAuthor;
		return ss;
	}

	@Override
	public void setInlines(PostContentInline[] inlines_) {
		int startIndex = 0;
		if (inlines.size() > 0 && inlines_.length > 0 &&
				inlines_[0].Type == PostContentInline.InlineType.Text &&
				inlines.get(inlines.size() - 1).Type == PostContentInline.InlineType.Text) {
			final PostText addedText = (PostText) inlines_[0];
			final PostText lastText = (PostText) inlines.get(inlines.size() - 1);
			final View v = textViews.get(lastText);
			if (v != null) {
				if (lastText.endWithLineBreak)
					lastText.Html += "<br />";
				lastText.Html += addedText.Html;
				bindRichText(v, lastText);

				startIndex = 1;
			}
		}

		// Stored photos are requested once per distinct comment author in this batch.
		if (showProfilePicture) {
			final HashSet<String> ids = new HashSet<>();
			for (PostContentInline inline : inlines_) {
				if (inline instanceof PostComment) {
					ids.add(((PostComment) inline).Author);
				}
			}
			if (ids.size() > 0)
				PhotoLoader.getInstance().loadStoredPhotos(SessionManager.getInstance().getUserSession(), ids.toArray(new String[ids.size()]), "comment");
		}

		for (int i = startIndex; i < inlines_.length; i++) {
			final PostContentInline inline = inlines_[i];
			switch (inline.Type) {
				case Text:
					addTextView(inline);
					break;
				case Link:
					addLinkView(inline);
					break;
				case Comment:
					addCommentView(inline);
					break;
				case Edit:
					addEditView(inline);
					break;
				case Forward:
					addForwardView(inline);
					break;
			}
			inlines.add(inline);
		}
		// Once the page is fully loaded (Percentage 100) and no ad is placed or pending, an ad is
		// appended at the end.
		if (pageState != null && pageState.Percentage == 100 && !nativeAdInserted && !pendingNativeAd)
			insertNativeAd(contentLayout.getChildCount());
		contentLoaded = true;
		needsScrollCheck = true;
	}

	void addTextView(PostContentInline inline) {
		final View v = createTextView();
		bindRichText(v, inline);
		contentLayout.addView(v);
		textViews.put((PostText) inline, v);
	}

	@Override
	public void onCopyModeChanged() {
		reloadInlines();
	}

	@Override
	public void onShow() {
		super.onShow();
		if (nativeAdSession != null) {
			nativeAdSession.resumeAll();
		}
	}

	@Override
	public void clearContent2() {
		insertIndex = -1;
		firstCommentSeen = false;
		highlightedView = null;
		textViews.clear();
		viewInlines.clear();
		inlines.clear();
		contentLayout.removeAllViews();
		needsScrollCheck = true;
		nativeAdInserted = false;
	}

	@Override
	public void onHide() {
		savedScrollY = scrollView.getScrollY();
	}

	public void setNativeAdEnabled(boolean enable) {
		nativeAdEnabled = enable;
		// The session is created once and kept even if ads are later disabled.
		if (enable && nativeAdSession == null) {
			nativeAdSession = getNativeAdManager().createSession(getContext());
		}
	}

	@Override
	public void reloadContent() {
		// Scrolls now and also queues -2, so the next layout scrolls to the end again after the
		// content height changes.
		scrollView.scrollTo(0, contentView.getHeight());
		setPendingScroll(-2);
	}

	@Override
	public void onResume() {
		// Restores the position saved by onHide on the next layout.
		setPendingScroll(savedScrollY);
	}

	@Override
	public void onPause() {
		// Queues a scroll to the top for the next layout.
		setPendingScroll(0);
	}

	@Override
	public void setLoadingState(boolean state, String loadingText) {
		super.setLoadingState(state, loadingText);
		progress.setVisibility(state ? VISIBLE : GONE);
		if (state) {
			progress.setText(loadingText);
		}
	}

	/**
	 * Holds what is needed to rebuild the view: the inlines, page state, scroll position and
	 * highlighted author.
	 */
	public static class SavedState extends BaseSavedState {
		PostContentInline[] inlines;
		String highlightAuthor;
		PostContentContainer.SavedState pageState;
		int scrollY;

		/**
		 * Registers the inline subtypes so Gson writes a type tag and recreates the right subclass
		 * on read.
		 */
		public RuntimeTypeAdapterFactory typeAdapterFactory() {
			return RuntimeTypeAdapterFactory.of(PostContentInline.class)
					.registerSubtype(PostText.class)
					.registerSubtype(PostComment.class)
					.registerSubtype(PostEdit.class)
					.registerSubtype(PostForward.class);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Fields are written as compressed Base64 JSON, then scrollY, page state and author.
			// The Parcel constructor must read them in this same order.
			out.writeString(CommonUtils.compressToBase64(new GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory()).create().toJson(inlines)));
			out.writeInt(scrollY);
			out.writeParcelable(pageState, 0);
			out.writeString(highlightAuthor);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			try {
				// If any read fails, the error is logged and the remaining fields keep their
				// defaults (null or 0).
				inlines = new GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory()).create().fromJson(CommonUtils.decompressBase64(in.readString()), PostContentInline[].class);
				scrollY = in.readInt();
				pageState = in.readParcelable(PostContentBoxNew.class.getClassLoader());
				highlightAuthor = in.readString();
			} catch (Exception e) {
				AppLog.error(this.toString(), e.getMessage(), e);
			}
		}
	}
}
