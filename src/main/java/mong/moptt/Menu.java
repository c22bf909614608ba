/*
 * Builds a tile menu as a draggable grid whose items are chosen by menu type and ordered by a
 * stored, user-rearranged order. The constructor creates seventeen items in itemMap under ids 0 to
 * 16. buildMenu picks the ids that apply into allIds, syncVisibleIds merges them with the stored
 * order into visibleIds, and refreshAdapterItems maps those ids to items for the adapter. Moving a
 * tile writes the new visibleIds order back to settings, so the next merge keeps it. Saved
 * instance state carries the menu type and whether the registration and validation tiles are
 * shown.
 */
package mong.moptt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;

import app.ansi.Log2;
import mong.moptt.core.ListUtils;
import mong.moptt.e8.ListenerRegistry;
import mong.moptt.view.TileButton;

import org.askerov.dynamicgrid.DynamicGridView;
import org.askerov.dynamicgrid.d_2;

public class Menu extends FrameLayout {
    /**
     * Grid adapter whose rows are the MenuItem2 objects built from visibleIds, in the same order.
     */
    class MenuAdapter extends org.askerov.dynamicgrid.b {
        protected MenuAdapter(Context context, int columnCount) {
            super(context, columnCount);
        }

        @Override
        public void a(int originalPosition, int newPosition) {
            // After the superclass handles the move, the same two positions are applied to
            // visibleIds and the result is stored as the menu order. getMenuOrder in
            // syncVisibleIds reads that order back the next time the menu is rebuilt.
            super.a(originalPosition, newPosition);
            d_2.c(visibleIds, originalPosition, newPosition);
            App.getInstance().getSettings().setMenuOrder(visibleIds);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TileButton button;
            // Recycled views are reused as they are, so every visible property is set again below.
            if (convertView != null) {
                button = (TileButton)convertView;
            } else {
                button = new TileButton(g(), null);
            }

            MenuItem2 item = (MenuItem2)getItem(position);
            button.setText(item.title);
            // A Drawable icon takes precedence over a resource id; iconRes 0 means no resource.
            if (item.icon != null) {
                button.setImageDrawable(item.icon);
            } else if (item.iconRes != 0) {
                button.setImageResource(item.iconRes);
            }
            button.setBadge(item.badge);
            button.setImageScale(item.imageScale);
            return button;
        }
    }

    /**
     * -1 means buildMenu has not run yet; the remote-config listener does nothing until a type is
     * set.
     */
    int menuType = -1;
    public boolean dragging;
    DynamicGridView gridView;
    MenuAdapter adapter;
    /**
     * Fixed catalogue of every possible tile, keyed by the ids used in allIds, visibleIds and the
     * click setters.
     */
    HashMap<Integer, MenuItem2> itemMap = new HashMap<>();
    /**
     * Ids the current menu type should show, in default order; rebuilt from scratch by buildMenu.
     */
    ArrayList<Integer> allIds = new ArrayList<>();
    /**
     * Ids actually handed to the adapter, in display order; always the same set as allIds after
     * syncVisibleIds, but possibly reordered.
     */
    ArrayList<Integer> visibleIds = new ArrayList<>();
    /**
     * KnockTalk flag captured at the last build, compared with new remote-config values to decide
     * whether to rebuild.
     */
    boolean knockTalkEnabled = false;

    class MenuItem2 {
        public String title;
        View.OnClickListener clickListener;
        int iconRes;
        Drawable icon;
        int badge;
        float imageScale;

        /**
         * Defaults the image scale to 1.0; only the mail tile uses a smaller scale.
         */
        public MenuItem2(String title, int iconRes, View.OnClickListener clickListener) {
            this(title, iconRes, 1.0f, clickListener);
        }

        public MenuItem2(String title, int iconRes, float imageScale, View.OnClickListener clickListener) {
            this.title = title;
            this.clickListener = clickListener;
            this.iconRes = iconRes;
            this.imageScale = imageScale;
        }
    }

    public Runnable onDragStart;
    public Runnable onDragEnd;

    public Menu(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.frag_menu, this);
        gridView = (DynamicGridView)findViewById(R.id.menuGridView);
        // Starts with one column; updateColumns replaces it once a width is known.
        adapter = new MenuAdapter(context, 1);
        // In the constructor the grid has no measured width yet; onLayout calls this again after
        // layout.
        updateColumns();

        itemMap.put(0, new MenuItem2("熱門看板", R.drawable.menu_hot_boards, null));
        itemMap.put(1, new MenuItem2("熱門文章", R.drawable.menu_hot_posts, null));
        itemMap.put(2, new MenuItem2("信箱", R.drawable.menu_mail, 0.8f, null));
        itemMap.put(3, new MenuItem2("個人訊息", R.drawable.menu_motalk, null));
        itemMap.put(4, new MenuItem2("聊天室", R.drawable.menu_mochat, null));
        itemMap.put(5, new MenuItem2("最近瀏覽", R.drawable.menu_recent, null));
        itemMap.put(6, new MenuItem2("全站看板搜尋", R.drawable.menu_search, null));
        itemMap.put(7, new MenuItem2("填寫註冊單", R.drawable.menu_verify, null));
        itemMap.put(8, new MenuItem2("輸入認證碼", R.drawable.menu_verify_code, null));
        itemMap.put(9, new MenuItem2("登出", R.drawable.menu_logout, null));
        itemMap.put(10, new MenuItem2("切換至", R.drawable.menu_switch, null));
        itemMap.put(11, new MenuItem2("設定", R.drawable.menu_setting, null));
        itemMap.put(12, new MenuItem2("我的帳號", R.drawable.menu_user, null));
        itemMap.put(13, new MenuItem2("關於Mo PTT", R.drawable.menu_about, null));
        itemMap.put(14, new MenuItem2("鄉民開票", R.drawable.menu_poll, null));
        itemMap.put(15, new MenuItem2("敲敲看", R.drawable.menu_knocktalk, null));
        itemMap.put(16, new MenuItem2("收藏文章", R.drawable.menu_bookmarks, null));

        gridView.setAdapter(adapter);
        // A long press starts a drag only when none is running; returning false during a drag
        // leaves the event unconsumed.
        gridView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (!dragging) {
                startDrag(position);

                return true;
            } else {
                return false;
            }
        });
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            MenuItem2 menuItem = (MenuItem2)adapter.getItem(position);
            // Tiles with no listener attached ignore taps.
            if (menuItem.clickListener != null) {
                menuItem.clickListener.onClick(view);
            }
        });
    }

    public void release() {

    }

    public void stopDragging() {
        gridView.h0();
        // Clears the flag so the next long press can start a new drag.
        dragging = false;
        if (onDragEnd != null) {
            onDragEnd.run();
        }
    }

    void refreshAdapterItems() {
        // Looks up each visible id in itemMap; every id in visibleIds comes from allIds, which
        // only uses keys created in the constructor.
        ArrayList<Menu.MenuItem2> items = new ArrayList<>();
        for (Integer id: visibleIds) {
            items.add(itemMap.get(id));
        }
        adapter.i(items);
    }

    public void setAboutClickListener(View.OnClickListener listener) {
        // Each setter replaces the listener on one fixed item, so it takes effect whether or not
        // that tile is currently visible.
        itemMap.get(13).clickListener = listener;
    }

    public void setAccountClickListener(View.OnClickListener listener) {
        itemMap.get(12).clickListener = listener;
    }

    public void setSearchClickListener(View.OnClickListener listener) {
        itemMap.get(6).clickListener = listener;
    }

    public void setVerifyCodeClickListener(View.OnClickListener listener) {
        itemMap.get(8).clickListener = listener;
    }

    public void setVerifyClickListener(View.OnClickListener listener) {
        itemMap.get(7).clickListener = listener;
    }

    public void setHotBoardClickListener(View.OnClickListener listener) {
        itemMap.get(0).clickListener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        ListenerRegistry.instance.unregister(this);
    }

    public void setHotPostClickListener(View.OnClickListener listener) {
        itemMap.get(1).clickListener = listener;
    }

    public GridView getGridView() {
        return gridView;
    }

    public void setLogoutClickListener(View.OnClickListener listener) {
        itemMap.get(9).clickListener = listener;
    }

    public void setMailClickListener(View.OnClickListener listener) {
        itemMap.get(2).clickListener = listener;
    }

    public void setMochatClickListener(View.OnClickListener listener) {
        itemMap.get(4).clickListener = listener;
    }

    public void setMotalkClickListener(View.OnClickListener listener) {
        itemMap.get(3).clickListener = listener;
    }

    public void setRecentClickListener(View.OnClickListener listener) {
        itemMap.get(5).clickListener = listener;
    }

    public void setSettingClickListener(View.OnClickListener listener) {
        itemMap.get(11).clickListener = listener;
    }

    public void setSwitchClickListener(View.OnClickListener listener) {
        itemMap.get(10).clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputes columns on every layout, so the grid follows size changes.
        updateColumns();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // buildMenu runs before the two setters because it clears allIds, which would drop tiles 7
        // and 8 if they were added first.
        if (state != null) {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            menuType = ss.menuType;
            buildMenu(menuType);
            setRegisterVisible(ss.registerVisible);
            setEnterValidationVisible(ss.enterValidationVisible);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.menuType = menuType;
        // Visibility of tiles 7 and 8 is read from the displayed ids, since buildMenu never adds
        // them itself.
        ss.registerVisible = visibleIds.contains(7);
        ss.enterValidationVisible = visibleIds.contains(8);
        return ss;
    }

    public void updateColumns() {
        int tileButtonWidth = getResources().getDimensionPixelSize(R.dimen.tile_button_size);
        int spacing = gridView.getHorizontalSpacing();
        // Counts columns up until tiles plus gaps reach the width, then steps back one. Example
        // with tile 100, spacing 10 and width 330: widths 100, 210 and 320 are below 330, so the
        // loop stops at 4 (430) and the result is 3. With a width of exactly 320 it stops at 3 and
        // the result is 2. A width of 0 gives 0.
        int width = View.MeasureSpec.getSize(gridView.getMeasuredWidth());
        int numColumns = 1;
        // count how many tiles fit into the measured width
        while (tileButtonWidth * numColumns + spacing * (numColumns - 1) < width) {
            ++numColumns;
        }
        --numColumns;
        // The adapter and the grid are only updated when the count actually changes.
        if (numColumns != adapter.getColumnCount()) {
            adapter.j(numColumns);
            gridView.setNumColumns(numColumns);
        }
    }

    public void buildMenu(int type) {
        // The listener rebuilds the menu with the current type whenever the remote value differs
        // from the flag used at the last build; any exception while reading the value is
        // swallowed.
        ListenerRegistry.instance.register(this, RemoteConfigKeys.KnockTalkEnabled, value -> {
            if (menuType == -1) {
                return null;
            }
            try {
                if (knockTalkEnabled != value.asBoolean()) {
                    Log2.d("Menu", "Remote config changed, recreate menu");
                    buildMenu(menuType);
                }
            } catch (Exception e) {

            }
            return null;
        });
        // Type 5 leaves out mail and account and renames the logout tile. Type 1 alone adds
        // bookmarks, personal messages and chat, and types 1 and 5 add the poll tile.
        boolean infoMode = type == 5;
        // Resets the personal-message badge on every rebuild.
        getMenuItem(3).badge = 0;

        menuType = type;
        allIds.clear();
        allIds.add(0);
        allIds.add(1);
        if (!infoMode) {
            allIds.add(2);
        }
        if (menuType == 1) {
            allIds.add(16);
        }
        if (menuType == 1) {
            allIds.add(3);
        }
        if (menuType == 1) {
            allIds.add(4);
        }
        knockTalkEnabled = isKnockTalkEnabled();
        if (knockTalkEnabled) {
            allIds.add(15);
        }
        allIds.add(5);
        allIds.add(6);
        if (menuType == 1 || menuType == 5) {
            allIds.add(14);
        }
        allIds.add(9); // logout
        itemMap.get(9).title = infoMode ? "使用帳號登入" : "登出";
        AppSettings settings = App.getInstance().getSettings();
        // The switch tile appears only when the other slot has a saved username and password: type
        // 1 checks slot 2 and is titled with 2, type 2 checks slot 1 and is titled with 1.
        if (menuType == 1 && !ListUtils.isEmpty(settings.getUsername(2)) && !ListUtils.isEmpty(settings.getPassword(2))
            || menuType == 2 && !ListUtils.isEmpty(settings.getUsername(1)) && !ListUtils.isEmpty(settings.getPassword(1))) {
            allIds.add(10); // switch
            itemMap.get(10).title = "到PTT" + String.valueOf(menuType == 1 ? 2 : 1);
        }
        allIds.add(11); // setting
        if (!infoMode) {
            allIds.add(12); // account
        }
        allIds.add(13); // about

        syncVisibleIds();
        refreshAdapterItems();
    }

    public MenuItem2 getMenuItem(int id) {
        return itemMap.get(id);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setEnterValidationVisible(boolean visible) {
        // The validation tile is put at the front of the default order; the list only changes when
        // visibility actually flips, so repeated calls do nothing.
        if (visible && !allIds.contains(8)) {
            allIds.add(0, 8);
            syncVisibleIds();
            refreshAdapterItems();
        } else if (!visible && allIds.contains(8)) {
            allIds.remove((Integer)8);
            syncVisibleIds();
            refreshAdapterItems();
        }
    }

    public void setRegisterVisible(boolean visible) {
        // Same pattern as setEnterValidationVisible, for the registration tile 7.
        if (visible && !allIds.contains(7)) {
            allIds.add(0, 7);
            syncVisibleIds();
            refreshAdapterItems();
        } else if (!visible && allIds.contains(7)) {
            allIds.remove((Integer)7);
            syncVisibleIds();
            refreshAdapterItems();
        }
    }

    boolean isKnockTalkEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("knock_talk_enabled");
    }

    void syncVisibleIds() {
        // sync allIds and savedIds:
        // keep the saved order, drop saved ids that are no longer in allIds
        // and insert ids missing from the saved order at their position in allIds
        ArrayList<Integer> savedIds = App.getInstance().getSettings().getMenuOrder();
        // With no stored order, the default order from allIds is shown unchanged.
        if (savedIds == null) {
            visibleIds.clear();
            visibleIds.addAll(allIds);
            return;
        }
        // Despite its name, this collects ids in allIds that the stored order lacks; they are
        // inserted below.
        ArrayList<Integer> removedIds = new ArrayList<>();
        for (Integer id: allIds) {
            if (!savedIds.contains(id)) {
                removedIds.add(id);
            }
        }
        // Despite its name, this collects stored ids no longer in allIds; they are dropped from
        // the stored list.
        ArrayList<Integer> addedIds = new ArrayList<>();
        for (Integer id: savedIds) {
            if (!allIds.contains(id)) {
                addedIds.add(id);
            }
        }
        for (Integer id: addedIds) {
            savedIds.remove(id);
        }
        visibleIds.clear();
        visibleIds.addAll(savedIds);
        // Each missing id goes in at its index in allIds. Example: allIds [0,1,2,5] and stored
        // [5,0,3] give [5,0] after dropping 3, then 1 at index 1 gives [5,1,0], then 2 at index 2
        // gives [5,1,2,0]. Every id before it in allIds is already present, so the index never
        // exceeds the list size.
        for (Integer id: removedIds) {
            visibleIds.add(allIds.indexOf(id), id);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        // The id must be one of 0 to 16; any other id makes get return null and the assignment
        // throw NullPointerException.
        itemMap.get(id).clickListener = listener;
    }

    public void startDrag(int position) {
        gridView.f0(position);
        // Set after the grid call so onDragStart sees the drag as running.
        dragging = true;
        if (onDragStart != null) {
            onDragStart.run();
        }
    }

    /**
     * Adds the menu type and the two tile flags to the view's saved state.
     */
    public static class SavedState extends BaseSavedState {
        int menuType;
        boolean registerVisible;
        boolean enterValidationVisible;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(menuType);
            // Booleans are written as single bytes 1 or 0; the fields are written as int, byte,
            // byte, and the Parcel constructor must read them back in that same order.
            out.writeByte((byte)(registerVisible ? 1 : 0));
            out.writeByte((byte)(enterValidationVisible ? 1 : 0));
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            menuType = in.readInt();
            registerVisible = in.readByte() == 1;
            enterValidationVisible = in.readByte() == 1;
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
