/*
 * A sliding application bar that holds a row of icon buttons with a parallel row of text labels,
 * plus a drop-down list of text menu items toggled by an overflow button. Callers add or remove
 * items by integer id. Three lookup tables map views to ids, ids to views, and icon ids to labels,
 * and each add or remove re-runs the visibility helpers. While closed, onLayout shrinks the bar to
 * a strip slideDistance wide. setMenuOpen animates the bar open or shut and notifies listeners,
 * and onAnimationEnd hides the content once a close animation finishes.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ansi.ForwardConfirmListener;

import java.util.HashMap;

import mong.moptt.R;

public class AppBar extends FrameLayout implements View.OnClickListener {

	ViewGroup contentContainer;
	ViewGroup menuContainer;
	ViewGroup rootView;
	LinearLayout menuLayout;
	LinearLayout iconLayout, iconLabelLayout;
	int layoutTop, layoutLeft;
	int slideDistance;
	int layoutRight;
	int barSize;

	/**
	 * Maps each icon button or menu item view to its id; onClick uses it to turn a clicked view
	 * back into an id.
	 */
	HashMap viewIds = new HashMap();
	/**
	 * Maps ids to icon buttons and menu items alike, so one id space is shared by both kinds of
	 * item.
	 */
	SparseArray viewsById = new SparseArray();
	/**
	 * Holds labels for icon buttons only, so its size is what decides whether the bar has icons.
	 */
	SparseArray labelsById = new SparseArray();

	boolean menuOpen = false;
	ApplicationBarIconButton overflowButton;
	boolean measured = false;
	boolean pinned = false;
	boolean noIcons = true;
	boolean alwaysShowMenu = false;
	int gravity = Gravity.BOTTOM;
	/**
	 * Keyed by caller-chosen id, so registering again with the same id replaces the earlier
	 * listener.
	 */
	private final SparseArray visibilityListeners = new SparseArray();
	private int opaqueColor = 0;
	public interface ActionListener {
		void onItemClick2(View itemView, int itemID);
		void onOtherOptionsClick();
	}
	public interface OnVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
	public AppBar(Context context, int gravity) {
		this(context, null, gravity);
	}
	private AppBar(Context context, AttributeSet attrs, int gravity) {
		this(context, attrs, R.attr.appBarStyle, gravity);
	}
	private AppBar(Context context, AttributeSet attrs, int defStyleAttr, int gravity) {
		super(context, attrs, defStyleAttr);
		this.gravity = gravity;
		initViews();
	}
	/**
	 * The menu container is shown only when the overflow button is shown and the bar is not
	 * pinned.
	 */
	private boolean updateMenuVisibility() {
		boolean overflowVisible = updateOverflowButtonVisibility();
		boolean isMenuVisible = overflowVisible && !isPinned();
		menuContainer.setVisibility(isMenuVisible ? VISIBLE : GONE);
		return isMenuVisible;
	}
	private void updateClickable() {
		// The bar takes touches only while enabled and either open or showing icons.
		setClickable((isMenuOpen() || hasIcons()) && isEnabled());
	}
	private void updateIconsVisibility() {
		noIcons = labelsById.size() == 0;
		// Icons are shown only when enabled and shouldShowIcons() allows it; a pinned bar with the
		// menu closed hides them.
		int visibility = isEnabled() ? (shouldShowIcons() ? VISIBLE : GONE) : GONE;
		updateMenuVisibility();
		// The listener fires only on a real change, and the label row always follows the icon row.
		if (visibility != iconLayout.getVisibility()) {
			iconLayout.setVisibility(visibility);
			iconLabelLayout.setVisibility(visibility);
			if (iconsVisibilityListener != null)
				iconsVisibilityListener.onConfirm(this);
		}
		updateClickable();
	}
	private void updateMenuLayoutVisibility() {
		// The menu list is hidden when the bar is disabled or has no items.
		int visibility = (!isEnabled() || menuLayout.getChildCount() == 0) ? GONE : VISIBLE;
		updateMenuVisibility();
		if (visibility != menuLayout.getVisibility()) {
			menuLayout.setVisibility(visibility);
			if (menuVisibilityListener != null)
				menuVisibilityListener.onConfirm(this);
		}
	}
	private boolean updateOverflowButtonVisibility() {
		// The overflow button is needed only if there is at least one menu item or icon.
		boolean isMenuVisible = (getMenuItemCount() > 0 || getIconCount() > 0) && isEnabled();
		overflowButton.setVisibility(isMenuVisible ? VISIBLE : GONE);
		return isMenuVisible;
	}

	public void addOtherOptionsItem() {
		// 65281 is the reserved id that onClick routes to onOtherOptionsClick and that
		// insertMenuItem keeps at the end of the list.
		addMenuItem(65281, "其他選項");
	}
	public void setVisibilityListener(int id, OnVisibilityListener listener) {
		visibilityListeners.put(id, listener);
	}

	public ApplicationBarIconButton addIconButton(int id, int iconRef, String label) {
		// An index of -1 makes insertIconButton append at the end.
		return addIconButtonAt(id, iconRef, label, -1);
	}
	public ApplicationBarIconButton addIconButtonAt(int id, int iconRef, String label, int idx) {
		ApplicationBarIconButton iconButton = new ApplicationBarIconButton(getContext(), iconRef, label);
		iconButton.setIconScale(0.6f);
		iconButton.setIconAlpha(getResources().getInteger(R.integer.action_bar_icon_deselected_alpha));
		insertIconButton(id, iconButton, idx);
		return iconButton;
	}
	public void insertIconButton(int id, ApplicationBarIconButton iconButton, int idx) {
		log("Add icon button");
		iconButton.setOnClickListener(this);
		boolean isVertical = gravity == Gravity.BOTTOM;
		int selectedAppbarIcon = getResources().getInteger(R.integer.action_bar_icon_selected);
		// For a BOTTOM bar, items get width 0 and a share of the row set by the weight below. For
		// a side bar, each item fills the width, with a fixed height from appbar_item_width only
		// when the weight resource is 0.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(isVertical ? 0 : LayoutParams.FILL_PARENT, isVertical ? LayoutParams.FILL_PARENT : (selectedAppbarIcon == 0 ? getResources().getDimensionPixelSize(R.dimen.appbar_item_width) : 0));
		params.weight = selectedAppbarIcon;
		iconButton.setLayoutParams(params);
		iconButton.setOnClickListener(this);
		TextView label = new TextView(getContext(), null, R.attr.appBarLabelStyle);
		label.setText(iconButton.tag);
		if (!isVertical) {
			// -1 equals MATCH_PARENT; the params object is shared by icon and label, so both fill
			// the width.
			params.width = -1;
			int padding2 = getResources().getDimensionPixelSize(R.dimen.drawer_item_spacing);
			// The padding goes on the screen-edge side, and the text is aligned toward the
			// opposite side.
			label.setPadding(gravity == Gravity.LEFT ? padding2 : 0, 0, gravity == Gravity.RIGHT ? padding2 : 0, 0);
			label.setGravity((gravity == Gravity.RIGHT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
		}
		label.setLayoutParams(params);
		iconButton.attachLabel(label);
		// Icon and label are inserted at the same index so the two rows stay aligned item by item.
		if (idx == -1) idx = iconLayout.getChildCount();
		iconLayout.addView(iconButton, idx);
		iconLabelLayout.addView(label,  idx);
		if (!isVertical) {
			if (selectedAppbarIcon != 0) {
				iconLayout.setGravity(Gravity.CENTER_VERTICAL);
				iconLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
			}
			else {
				iconLayout.setGravity(Gravity.BOTTOM);
				iconLabelLayout.setGravity(Gravity.BOTTOM);
			}
		}
		viewIds.put(iconButton, id);
		viewsById.put(id, iconButton);
		labelsById.put(id, label);
		updateIconsVisibility();
	}
	public AppBarMenuItem addMenuItem(int id, String text) {
		AppBarMenuItem item = new AppBarMenuItem(getContext());
		item.setText(text);
		insertMenuItem(id, item);
		return item;
	}
	public void insertMenuItem(int id, AppBarMenuItem item) {
		log("Add menu item");
		// Clearing this makes the next onLayout record the bar size again, since a new item
		// changes it.
		measured = false;
		item.setOnClickListener(this);
		item.setGravity(gravity == Gravity.RIGHT ? Gravity.RIGHT : Gravity.LEFT);
		viewIds.put(item, id);
		viewsById.put(id, item);
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appbar_menu_item_margin));
		item.setLayoutParams(params);
		// The "other options" item always stays last in the menu
		if (id==65281 || viewsById.get(65281) == null)
			menuLayout.addView(item);
		else
			menuLayout.addView(item, menuLayout.indexOfChild((View) viewsById.get(65281)));
		// Runs after the view is added, so the child count already includes the new item.
		updateMenuLayoutVisibility();
	}
	private void onOverflowClick(View view) {
		setMenuOpen(!isMenuOpen());
	}

	public void animateIn() {
		// Nothing animates when there are no icons or when the bar is pinned and closed.
		if (hasIcons() && shouldShowIcons()) {
			Animation slideIn;
			if (gravity == Gravity.BOTTOM)
				slideIn = new TranslateAnimation(0, 0, slideDistance, 0);
			else if (gravity == Gravity.RIGHT)
				slideIn = new TranslateAnimation(slideDistance, 0, 0, 0);
			else
				slideIn = new TranslateAnimation(-slideDistance, 0, 0, 0);
			slideIn.setDuration(getResources().getInteger(R.integer.appbar_slide_duration));
			slideIn.setInterpolator(new OvershootInterpolator(2.0f));
			slideIn.setFillEnabled(false);
			iconLayout.startAnimation(slideIn);
		}
	}

	public int getBackgroundColor() {
		Drawable background = getBackground();
		if (background instanceof ColorDrawable)
			return ((ColorDrawable)background).getColor();
		// Any background that is not a plain color reports 0.
		return 0;
	}
	public int getOpaqueBackgroundColor() {
		return opaqueColor;
	}
	public View getOverflowButton() {
		return overflowButton;
	}
	public boolean hasItem(int position) {
		// True for an icon button or a menu item with this id.
		return viewsById.get(position, null) != null;
	}
	public int getSlideDistance() {
		return slideDistance;
	}
	public int getGravity() {
		return gravity;
	}
	public ApplicationBarIconButton getIconButton(int position) {
		if (viewsById.get(position) instanceof ApplicationBarIconButton)
			return (ApplicationBarIconButton) viewsById.get(position);
		return null;
	}
	public int getIconCount() {
		return iconLayout.getChildCount();

	}
	public AppBarMenuItem getMenuItem(int position) {
		if (viewsById.get(position) instanceof AppBarMenuItem)
			return (AppBarMenuItem) viewsById.get(position);
		return null;
	}
	public int getMenuItemCount() {
		return menuLayout.getChildCount();
	}
	protected void initViews() {
		removeAllViews();
		measured = false;
		loadSlideDistance();
		// LEFT bars use their own layout; every other gravity uses app_bar.
		rootView = (ViewGroup) ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(gravity == Gravity.LEFT ? R.layout.app_bar_left : R.layout.app_bar, this, false);
		addView(rootView);
		menuLayout = (LinearLayout) findViewById(R.id.appbar_menu_layout);
		iconLayout = (LinearLayout) findViewById(R.id.appbar_icon_layout);
		iconLabelLayout = (LinearLayout) findViewById(R.id.appbar_text_layout);
		contentContainer = (ViewGroup) findViewById(R.id.appbar_content_container);
		menuContainer = (ViewGroup) findViewById(R.id.menu_container);
		if (gravity == Gravity.LEFT) {
			// For a LEFT bar, the menu container and label row are moved to the end of their
			// parents, which changes their order within them.
			ViewGroup menuParent = (ViewGroup) menuContainer.getParent();
			menuParent.removeView(menuContainer);
			menuParent.addView(menuContainer);
			ViewGroup labelParent = (ViewGroup) iconLabelLayout.getParent();
			labelParent.removeView(iconLabelLayout);
			labelParent.addView(iconLabelLayout);
		}
		TypedValue bgColor = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.appBarBackground, bgColor, true);
		// The theme color is kept as opaqueColor so getOpaqueBackgroundColor can return it even if
		// the background is changed later.
		setBackgroundColor(opaqueColor = bgColor.data);
		// All rows start hidden; the insert and update helpers show them once items exist.
		iconLayout.setVisibility(GONE);
		menuLayout.setVisibility(GONE);
		iconLabelLayout.setVisibility(GONE);
		for (int i = 0; i < viewsById.size(); ++i) {
			View view = (View) viewsById.get(i);
			((ViewGroup) view.getParent()).removeView(view);
			int id = (Integer) viewIds.get(view);
			if (view instanceof ApplicationBarIconButton)
				insertIconButton(id, (ApplicationBarIconButton) view, -1);
			else if (view instanceof AppBarMenuItem)
				insertMenuItem(id, (AppBarMenuItem) view);
		}
		overflowButton = (ApplicationBarIconButton) findViewById(R.id.appbar_overflow_button);
		if (overflowButton != null) {
			overflowButton.setIconScale(0.7f);
			overflowButton.setScaleType(ImageView.ScaleType.FIT_START);
			overflowButton.setIconAlpha(getResources().getInteger(R.integer.action_bar_icon_deselected_alpha));
			overflowButton.setOnClickListener((View v) -> { AppBar.this.onOverflowClick(v); });
		}
		// The listener returns the insets unchanged, so views below rootView still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
			AppBar.this.applyWindowInsets(v, insets);
			return insets;
		});
		updateClickable();
		log("App bar created");
	}
	private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
		Insets bars_i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		// Only side bars pad the menu. They pad on their own screen edge plus top and bottom, so
		// items clear the system bars.
		if (getGravity() != Gravity.BOTTOM)
			menuLayout.setPadding(getGravity() == Gravity.LEFT ? bars_i.left : 0,
				bars_i.top, getGravity()==Gravity.RIGHT ? bars_i.right : 0, bars_i.bottom);
		return insets;
	}
	private void loadSlideDistance() {
		slideDistance = getResources().getDimensionPixelSize(R.dimen.appbar_slide_distance);
	}

	private void log(String msg) {
		// Logging is disabled
	}
	private void notifyVisibilityListeners(boolean visibility) {
		// Every registered listener receives the new open state when setMenuOpen starts the
		// animation, not when it ends.
		for (int i=0; i<visibilityListeners.size(); ++i)
			((OnVisibilityListener)visibilityListeners.valueAt(i)).onVisibilityChanged(visibility);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Clears the finished slide animation from the view.
		setAnimation(null);
		// Content is hidden only after the close animation ends, so it stays visible while sliding
		// out; opening makes it visible before animating.
		if (!menuOpen) {
			contentContainer.setVisibility(GONE);
			iconLabelLayout.setVisibility(GONE);
			if (pinned)
				iconLayout.setVisibility(GONE);
		}
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}

	@Override
	public void onClick(View view) {
		// Every click closes the menu first, even when the view has no registered id. The overflow
		// button has its own listener and never reaches here.
		setMenuOpen(false);
		if (viewIds.containsKey(view)) {
			int id = (Integer)viewIds.get(view);
			if (actionListener != null) {
				if (id != 65281)
					actionListener.onItemClick2(view, id);
				else
					actionListener.onOtherOptionsClick();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		boolean vertical = gravity == Gravity.BOTTOM;
		// barSize is the height of the content for a BOTTOM bar and its width for a side bar;
		// setMenuOpen uses it as the slide distance.
		barSize = vertical ? contentContainer.getMeasuredHeight() : contentContainer.getMeasuredWidth();
		// The first layout with a non-zero size hides the content unless the menu is already open.
		if (!measured && barSize != 0) {
			measured = true;
			if (contentContainer.getVisibility() != GONE && !menuOpen)
				contentContainer.setVisibility(GONE);
		}
		// While the menu is closed only a strip of slideDistance stays on screen
		if (measured && isEnabled() && !isMenuOpen()) {
			int t = top, l = left, r = right, b = bottom;
			// For example, with top 1000, bottom 1200 and slideDistance 56, a BOTTOM bar is laid
			// out from 1144 to 1200. That re-enters onLayout with top 1144, so t equals top and it
			// falls through to super.
			if (vertical)
				t = bottom - slideDistance;
			layoutTop = t;
			// A RIGHT bar keeps its right edge and moves its left edge; a LEFT bar keeps its left
			// edge and moves its right edge.
			if (!vertical && gravity != Gravity.LEFT)
				l = right - slideDistance;
			layoutLeft = l;
			if (!vertical && gravity != Gravity.RIGHT)
				r = left + slideDistance;
			layoutRight = r;
			if (t != top || l != left || r != right) {
				layout(l, t, r, b);
				return;
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	public boolean isPinned() {
		return pinned;
	}
	public boolean isMenuOpen() {
		return this.menuOpen;
	}
	public boolean hasIcons() {
		return !noIcons;
	}
	public boolean isAlwaysShowMenu() {
		return alwaysShowMenu;
	}

	@Override
	public void setEnabled(boolean value) {
		// Closes the menu before disabling, because setMenuOpen does nothing once isEnabled() is
		// false.
		if (!value)
			setMenuOpen(false);
		super.setEnabled(value);
		updateClickable();
		updateIconsVisibility();
	}

	public void removeIconButton(int id) {
		View view = (View) this.viewsById.get(id);
		if (view != null) {
			// Removes the icon and its label together so the two rows stay aligned.
			iconLayout.removeView((View) viewsById.get(id));
			iconLabelLayout.removeView((View) labelsById.get(id));
			viewsById.remove(id);
			viewIds.remove(view);
			labelsById.remove(id);
			updateIconsVisibility();
		}
	}
	public void removeMenuItem(int id){
		View view = (View) viewsById.get(id);
		if (view != null) {
			// Menu items have no label entry, so labelsById is left as is.
			menuLayout.removeView(view);
			viewsById.remove(id);
			viewIds.remove(view);
			updateMenuLayoutVisibility();
		}
	}

	public void setMenuOpen(boolean open) {
		// Does nothing while disabled or when the state is already the requested one.
		if (isEnabled() && menuOpen != open) {
			menuOpen = open;
			updateClickable();
			int start = 0;
			if (open)
				start = barSize;
			int end = open ? 0 : barSize;
			// A pinned bar hides its icons when closed, so the slide adds slideDistance. For
			// example, with barSize 300 and slideDistance 56, opening runs from 356 to 0 and
			// closing from 0 to 356.
			if (pinned && !noIcons) {
				start += open ? slideDistance : 0;
				end += open ? 0 : slideDistance;
			}
			Animation slideAnim;
			if (gravity == Gravity.BOTTOM)
				slideAnim = new TranslateAnimation(0, 0, start, end);
			else if (gravity == Gravity.RIGHT)
				slideAnim = new TranslateAnimation(start, end, 0, 0);
			else
				slideAnim = new TranslateAnimation(-start, -end, 0, 0);
			Interpolator i = AnimationUtils.loadInterpolator(getContext(), R.anim.appbar_interpolator);
			slideAnim.setInterpolator(i);
			slideAnim.setDuration(getResources().getInteger(R.integer.appbar_visibility_duration));
			// The end listener is attached only when the listener for this direction is set, and
			// it captures open for use in the callback.
			if ((open && showEndListener != null) || (!open && hideEndListener != null)) {
				slideAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						if (open)
							showEndListener.onConfirm(AppBar.this);
						else
							hideEndListener.onConfirm(AppBar.this);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
			slideAnim.setFillEnabled(false);
			// Opening makes the content visible before the slide so it can be seen moving in.
			if (menuOpen) {
				contentContainer.setVisibility(VISIBLE);
				iconLabelLayout.setVisibility(VISIBLE);
				if (shouldShowIcons())
					iconLayout.setVisibility(VISIBLE);
			}
			startAnimation(slideAnim);
			notifyVisibilityListeners(open);
			if (toggleListener != null)
				toggleListener.onConfirm(this);
		}
	}
	public void setPinned(boolean isPinned) {
		pinned = isPinned;
		updateIconsVisibility();
	}
	public void setAlwaysShowMenu(boolean value) {
		alwaysShowMenu = value;
	}
	public boolean shouldShowIcons() {
		// Icons show when there are any and the bar is either unpinned or open.
		return !noIcons && (!pinned || menuOpen);
	}

	/**
	 * Receives item clicks from onClick; when null, clicks only close the menu.
	 */
	public ActionListener actionListener;
	public ForwardConfirmListener menuVisibilityListener;
	public ForwardConfirmListener iconsVisibilityListener;
	public ForwardConfirmListener toggleListener;
	public ForwardConfirmListener showEndListener;
	public ForwardConfirmListener hideEndListener;
}
