/*
 * Shows the app's menu as a reorderable grid of icon buttons. A fixed table of entries keyed by
 * integer id is built once in the constructor. loadMenu picks which ids a given menu type shows,
 * syncOrderedIds merges that list with the order saved in preferences, and refreshItems hands the
 * entries to the grid adapter in that order. Dragging an item moves it in both the adapter and
 * orderedIds and saves the new order. Callers attach click handlers per id through the setters,
 * and saved state keeps the menu type plus whether ids 7 and 8 are shown.
 */
package mong.moptt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.DrawableRes;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridUtils;

import app.ansi.AppLog;
import app.ansi.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

import mong.moptt.extensions.RemoteConfigListeners;
import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.view.BadgeButton;

import org.askerov.dynamicgrid.DynamicGridView;

public class MenuView extends FrameLayout    {
    /**
     * One menu entry: its label, icon, icon scale, badge count and click handler. A non-null icon
     * drawable is drawn in place of iconRes, and iconRes 0 means no resource icon.
     */
    class MenuItem2
    {
        public MenuItem2(String text, @DrawableRes int iconRes, OnClickListener onClickListener)
        {
            // Uses an unscaled icon (scale 1.0).
            this(text, iconRes, 1.0f, onClickListener);
        }
        public MenuItem2(String text, @DrawableRes int iconRes, float imageScale, OnClickListener onClickListener)
        {
            this.text = text;
            this.onClickListener = onClickListener;
            this.iconRes = iconRes;
            this.imageScale = imageScale;
        }
        public String text;
        Drawable icon;
        int iconRes;
        float imageScale;
        /**
         * Badge count passed to the button on each bind; loadMenu resets it to 0 for id 3.
         */
        int badge;

        OnClickListener onClickListener;

    }
    /**
     * Grid adapter that binds entries to BadgeButtons and keeps the stored order in step with drag
     * reorders.
     */
    class MenuAdapter extends BaseDynamicGridAdapter
    {


        protected MenuAdapter(Context m, int numColumns) {
            super(m, numColumns);

        }

        @Override
        public void reorderItems(int from, int to) {
            super.reorderItems(from, to);
            // Applies the same move to orderedIds. This works because refreshItems fills the
            // adapter in orderedIds order, so adapter positions and orderedIds indexes match. The
            // result is then saved so later syncOrderedIds calls start from it.
            DynamicGridUtils.reorder(orderedIds, from , to);
            App.getInstance().getPreferences().setOrderedMenus(orderedIds);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BadgeButton btn;
            // Recycled views are cast to BadgeButton, since this adapter only ever creates those.
            if (convertView!=null)
                btn= (BadgeButton) convertView;
            else
            {
                btn=new BadgeButton(getContext(),null);
            }
            MenuItem2 item= (MenuItem2) getItem(position);
            btn.setText(item.text);
            // An explicit drawable wins over the resource id; with neither set, no image call is
            // made.
            if (item.icon!=null)
                btn.setImageDrawable(item.icon);
            else if (item.iconRes!=0)
                btn.setImageResource(item.iconRes);

            btn.setBadge(item.badge);
            btn.setImageScale(item.imageScale);
            return btn;

        }
    }
    /**
     * True between beginDrag and endDrag; a long click while it is set is not consumed.
     */
    public boolean dragging;
    DynamicGridView gridView;
    /**
     * Every entry the menu can show, keyed by fixed id. The setters and loadMenu refer to these
     * ids directly, so they must stay in step with the puts in the constructor.
     */
    HashMap<Integer,MenuItem2> items=new HashMap<Integer,MenuItem2>();
    MenuAdapter adapter;
    /**
     * Ids the current menu type shows, in default order; rebuilt by loadMenu and edited by the
     * visibility setters.
     */
    ArrayList<Integer> visibleIds =new ArrayList<>();
    /**
     * Display order actually given to the adapter: the visible ids arranged by the saved user
     * order.
     */
    ArrayList<Integer> orderedIds = new ArrayList<>();
    public Runnable onDragStartListener,onDragEndListener;
    public void onConfigured()
    {

    }
    public GridView getGridView()
    {
        return gridView;
    }
    public MenuView(Context context) {
        super(context);
        LayoutInflater inf= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inf.inflate(R.layout.menuview,this);
        gridView = findViewById(R.id.grid);
        ViewExtensionsKt.applyInsetsPadding(gridView,false,false,false,true,true);
        // The adapter must exist before updateColumns, which compares against its column count; 1
        // is only a starting value.
        adapter=new MenuAdapter(context,1);
        updateColumns();
        // These ids are the map keys used throughout the class; listeners start null and are
        // attached later through the setters.
        items.put(0,new MenuItem2("熱門看板", R.drawable.ic_menu_popular_b,null));
        items.put(1,new MenuItem2("熱門文章", R.drawable.ic_menu_popular_p,null));
        items.put(2,new MenuItem2("信箱", R.drawable.ic_menu_mail,0.8F,null));
        items.put(3, new MenuItem2("個人訊息",R.drawable.ic_message_24,0.95F,null));

        items.put(4,new MenuItem2("聊天室", R.drawable.ic_menu_chat,null));
        items.put(5,new MenuItem2("最近瀏覽", R.drawable.ic_menu_history,null));
        items.put(6,new MenuItem2("全站看板搜尋", R.drawable.ic_find_in_page_white_18dp, null));
        items.put(7,new MenuItem2("帳號認證", R.drawable.ic_menu_register, null));
        items.put(8,new MenuItem2("輸入認證碼", R.drawable.ic_menu_inputcode, null));

        items.put(9,new MenuItem2("登出", R.drawable.ic_menu_switch_account,null));
        items.put(10,new MenuItem2("切換至", R.drawable.ic_menu_switch_to,null));
        items.put(11,new MenuItem2("設定", R.drawable.ic_menu_settings,null));
        items.put(12, new MenuItem2("我的帳號",R.drawable.ic_menu_person,null));

        items.put(13, new MenuItem2("關於Mo PTT", R.drawable.ic_menu_about,null));

        items.put(14, new MenuItem2("鄉民開票", R.drawable.ic_party_horn,null));

        items.put(15, new MenuItem2("敲敲看",R.drawable.ic_beat,null));
        items.put(16, new MenuItem2("收藏文章",R.drawable.ic_favorite,null));


        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

    }

    /**
     * Returns null for the Kotlin Unit result. It reloads only when a menu has been loaded, since
     * menuType stays -1 until loadMenu runs, so the flag-dependent entries are re-evaluated.
     */
    private Unit onRemoteConfigChanged(FirebaseRemoteConfig config) {
        if (menuType!=-1) {
            AppLog.info("Menu", "Remote config changed, recreate menu");
            loadMenu(menuType);
        }

        return null;
    }


    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Starting a drag consumes the long click; returning false while already dragging lets it
        // pass on.
        if (!dragging) {
            beginDrag(position);
            return true;
        }


        return false;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem2 item=(MenuItem2) adapter.getItem(position);
        // Entries without a listener ignore clicks.
        if (item.onClickListener!=null)
            item.onClickListener.onClick(view);
    }


    /**
     * The argument is used as the key into items, so it takes an entry id rather than a grid
     * position. An id with no entry makes get return null and the assignment throw
     * NullPointerException.
     */
    public void setItemListener(int position,OnClickListener listener)
    {
        items.get(position).onClickListener=listener;
    }
    public void beginDrag(int pos) {

        // Edit mode lets the grid library drag the item at pos. onDragStartListener runs after the
        // flag is set, so it sees dragging as true.
        gridView.startEditMode(pos);
        dragging=true;
        if (onDragStartListener!=null)
        onDragStartListener.run();
    }
    public void endDrag() {
        gridView.stopEditMode();
        dragging=false;
        if (onDragEndListener!=null)
        onDragEndListener.run();

    }


    /**
     * Rebuilds the adapter list from orderedIds; each id there must have an entry in items, or a
     * null entry is added.
     */
    void refreshItems()
    {
        ArrayList<MenuItem2> m = new ArrayList<>();
        for (int id : orderedIds)
        {
            m.add(items.get(id));
        }
        adapter.set(m);
    }



    public void setAboutListener(OnClickListener onClickListener) {
        items.get(13).onClickListener=onClickListener;
    }

    public void setMyAccountListener(OnClickListener listener) {
        items.get(12).onClickListener=listener;
    }

    public void setSearchListener(OnClickListener listener)
    {
        items.get(6).onClickListener=listener;
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Removes the remote config listeners that loadMenu registers with this view as owner.
        RemoteConfigListeners.INSTANCE.removeAll(this);
    }
    public void setInputVerifyCodeListener(OnClickListener listener)
    {
        items.get(8).onClickListener=listener;
    }
    public void setAccountVerifyListener(OnClickListener listener) {
        items.get(7).onClickListener=listener;
    }

    public void setPopularBoardListener(OnClickListener listener)
    {
        items.get(0).onClickListener = listener;
    }

    public void setPopularArticleListener(OnClickListener listener)
    {
        items.get(1).onClickListener = listener;
    }

    public void setLogoutListener(OnClickListener listener) {
        items.get(9).onClickListener=listener;
    }

    public void setMailboxListener(OnClickListener listener) {
        items.get(2).onClickListener=listener;
    }

    public void setChatRoomListener(OnClickListener listener) {
        items.get(4).onClickListener=listener;
    }
    public void setPersonalMessageListener(OnClickListener listener) {
        items.get(3).onClickListener=listener;
    }

    public void setRecentViewListener(OnClickListener listener) {
        items.get(5).onClickListener=listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The column count depends on the laid-out width, so it is recomputed after every layout
        // pass.
        updateColumns();
    }

    /**
     * With itemWidth 100, spacing 10 and width 350, the loop tests 100, 210 and 320 (all below
     * 350) and stops at 430 with i=4. The decrement then gives 3 columns, the largest count whose
     * items and gaps stay strictly under the width.
     */
    public void updateColumns() {


        int itemWidth= getResources().getDimensionPixelSize(R.dimen.sidemenuitemwidth);;

        int spacing=gridView.getHorizontalSpacing();
        int gwidth= View.MeasureSpec.getSize(gridView.getMeasuredWidth());

        // find the largest column count whose items and spacing fit in the grid width
        int i=1;
        while (itemWidth*i+(i-1) * spacing<gwidth)
        {
            i++;
        }

        i--;


        // The adapter and grid are only updated when the count changes, so most layout passes
        // leave them alone.
        if (i!=adapter.getColumnCount())
        {
            adapter.setColumnCount(i);
            gridView.setNumColumns(i);
        }
    }

    /**
     * Adds or removes id 8 only when its presence actually changes, then reorders and rebinds. An
     * added id goes to the front of visibleIds, so without a saved position it is shown first.
     */
    public void setEnterValidationVisible(boolean add) {
        if (add && !visibleIds.contains(8))
        {
            visibleIds.add(0,8);
            syncOrderedIds();
            refreshItems();
        }
        else if (!add && visibleIds.contains(8))
        {
            // The Integer cast selects removal by value; remove(8) would remove the element at
            // index 8.
            visibleIds.remove((Integer)8);
            syncOrderedIds();
            refreshItems();
        }

    }
    public void setRegisterVisible(boolean add)
    {
        if (add && !visibleIds.contains(7))
        {
            visibleIds.add(0,7);
            syncOrderedIds();
            refreshItems();
        }
        else if (!add && visibleIds.contains(7))
        {
            visibleIds.remove((Integer)7);
            syncOrderedIds();
            refreshItems();
        }
    }

    /**
     * Last loaded menu type; -1 means loadMenu has not run yet.
     */
    int menuType=-1;
    /**
     * Rebuilds visibleIds for a menu type in default order. Type 5 is treated as guest: no mailbox
     * or account entry, and item 9 reads as a login action. Type 1 adds ids 16, 3 and 14, and
     * remote config flags decide ids 4 and 15. Id 10 appears for type 1 when credentials stored
     * under index 2 are non-empty, or for type 2 with those under index 1, and is labelled with
     * the other number. Ids 7 and 8 are never added here, so callers re-add them after each load.
     */
    public void loadMenu(int menuType)
    {
        final int GUEST=5;
        boolean loginAsGuest=GUEST==menuType;
        getItem2(3).badge=0;
        this.menuType=menuType;
        visibleIds.clear();
        visibleIds.add(0);
        visibleIds.add(1);
        if (!loginAsGuest)
            visibleIds.add(2);
        if (menuType==1)
            visibleIds.add(16);

        if (menuType==1) {
            visibleIds.add(3);
        }

        if (FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.MoChatEnabled.getKey()))
        {
            visibleIds.add(4);
        }
        if (FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.KnockTalkEnabled.getKey()))
        {
            visibleIds.add(15);
        }
        visibleIds.add(5);
        visibleIds.add(6);

        if (menuType==1)
            visibleIds.add(14);
        visibleIds.add(9);
        items.get(9).text=loginAsGuest ?  "使用帳號登入":"登出";
        AppSettings pref= App.getInstance().getPreferences();
        if ((menuType==1 && !CommonUtils.isNullOrEmpty(pref.getUsername(2)) && !CommonUtils.isNullOrEmpty(pref.getPassword(2))) || (menuType==2 && !CommonUtils.isNullOrEmpty(pref.getUsername(1)) && !CommonUtils.isNullOrEmpty(pref.getPassword(1))))
        {

            visibleIds.add(10);
            items.get(10).text="到PTT"+(menuType==1 ? 2:1);
        }
        visibleIds.add(11);
        if (!loginAsGuest)
            visibleIds.add(12);
        visibleIds.add(13);
        syncOrderedIds();
        refreshItems();
        // Registered after building, so later changes to either flag call onRemoteConfigChanged,
        // which repeats this load for the stored type.
        RemoteConfigListeners.INSTANCE.registerKeys(this,new FeatureFlag[]{FeatureFlag.KnockTalkEnabled,FeatureFlag.MoChatEnabled},(config) -> onRemoteConfigChanged((FirebaseRemoteConfig) config));

    }

    /**
     * Looks up by entry id; returns null for an id not in items.
     */
    public MenuItem2 getItem2(int item)
    {
        return items.get(item);
    }

    /**
     * Rebinds visible buttons after an entry's fields, such as text or badge, change, without
     * changing which entries are shown.
     */
    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }


    /**
     * Parcelable state holding the menu type and whether ids 7 and 8 are shown.
     */
    static public class SavedState extends BaseSavedState
    {
        int menuType;
        boolean registerVisible,enterValidationVisible;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The field order here must match the reading constructor: an int, then the two flags
            // as bytes 1 or 0.
            out.writeInt(menuType);
            out.writeByte((byte) (registerVisible?1 :0));
            out.writeByte((byte) (enterValidationVisible?1 :0));
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            menuType=in.readInt();
            registerVisible= in.readByte()==1;
            enterValidationVisible=in.readByte()==1;
        }
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A null state is ignored; any other state is cast to a SavedState made by
        // onSaveInstanceState.
        if (state!=null) {
            MenuView.SavedState ss = (MenuView.SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // loadMenu clears ids 7 and 8, so the two setters must run after it to restore them.
            loadMenu(menuType = ss.menuType);
            setRegisterVisible(ss.registerVisible);
            setEnterValidationVisible(ss.enterValidationVisible);
        }

    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable ss = super.onSaveInstanceState();
        MenuView.SavedState out=new MenuView.SavedState(ss);
        out.menuType=menuType;
        // Visibility is read from orderedIds, which syncOrderedIds fills with every visible id.
        out.registerVisible =orderedIds.contains(7);
        out.enterValidationVisible=orderedIds.contains(8);

        return out;

    }
    // merges the saved user order with the currently visible ids
    void syncOrderedIds()
    {
        // With no saved order, the visible ids are used as they are.
        ArrayList<Integer> saved = App.getInstance().getPreferences().getOrderedMenus();
        if (saved==null)
        {
            orderedIds.clear();
            orderedIds.addAll(visibleIds);
            return;
        }

        // For visible [0,1,2,5] and saved [1,0,9,2], inCurrent becomes [5] (visible but never
        // saved) and inSaved becomes [9] (saved but hidden now).
        ArrayList<Integer> inCurrent = new ArrayList<>();
        for (int i : visibleIds)
            if (!saved.contains(i))
                inCurrent.add(i);
        ArrayList<Integer> inSaved=new ArrayList<>();
        for (int i : saved)
            if (!visibleIds.contains(i))
                inSaved.add(i);
        // Hidden ids are dropped, leaving [1,0,2] in the example.
        for (int i : inSaved)
            saved.remove((Integer)i);



        orderedIds.clear();
        orderedIds.addAll(saved);
        // New ids go in at their index in visibleIds, giving [1,0,2,5]. They are inserted in
        // visibleIds order, so every earlier visible id is already present and each index is at
        // most the current size.
        for (int i : inCurrent)
        {
            int pos = visibleIds.indexOf(i);
            orderedIds.add(pos,i);
        }

    }

    public void setSettingsListener(OnClickListener listener) {
        items.get(11).onClickListener=listener;
    }

    /**
     * Id 10 is only shown when loadMenu finds stored credentials for the other type.
     */
    public void setSwitchListener(OnClickListener listener) {
        items.get(10).onClickListener=listener;
    }
}
