/*
 * Shows a user's profile: the activity receives a UserInfo as JSON through start, puts the ID and
 * nickname in a header and shows the other fields as rows of a ListView. The signed-in owner can
 * also edit the contact email and upload, view or delete the avatar. The header is moved into the
 * list as a header view. InfoAdapter builds the rows once from userInfo and rebuilds them only
 * through reload, after an email edit returns. Photo picking is delegated to PhotoPicker, which
 * gets the unhandled menu items, permission handling, saved state and activity results; a picked
 * image comes back through onImageSelected.
 */
package mong.moptt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import app.ansi.ArgHolder
import app.ansi.AsyncWorker
import app.ansi.CommonUtils
import app.ansi.DialogHelper
import app.ansi.OfflineWorker
import app.ansi.Result
import mong.moptt.ptt.EmailVerifyPage
import mong.moptt.ptt.UserInfo
import mong.moptt.service.MoPttService
import mong.moptt.service.ProfilePhotoStore
import mong.moptt.service.SessionManager
import mong.moptt.view.PhotoDialogFragment
import app.imgur.PhotoLoader
import app.imgur.PhotoPicker

class UserInfoActivity : MoPttActivity(), PhotoPicker.Callback {
    /**
     * Context menu item ids. Menu.FIRST is 1, so these are 1 to 4. onContextItemSelected tells
     * them apart from each other and from copyNameId, and passes any other id on to delegate.
     */
    private val copyIdId = Menu.FIRST
    private val copyNicknameId = Menu.FIRST + 1
    /**
     * Stays 0, below every Menu.FIRST-based id, and is the id of the single copy item added for
     * list rows.
     */
    private var copyNameId: Int = 0
    private val deleteAvatarId = Menu.FIRST + 2
    private val viewAvatarId = Menu.FIRST + 3

    private var listView: ListView? = null
    private var userInfo: UserInfo? = null
    private var headerView: View? = null

    private var avatarView: ImageView? = null

    /**
     * Request code for the email editor started from the contact email row; onActivityResult
     * matches it to apply the returned address.
     */
    private val emailRequestCode = 100

    private var infoAdapter: InfoAdapter? = null

    /**
     * Created at construction with this activity as both host and callback, and with cropping
     * turned on. It keeps its own state, which onSaveInstanceState and onRestoreInstanceState
     * carry across recreation.
     */
    private val delegate: PhotoPicker = PhotoPicker(this, this).apply { setCropEnabled(true) }

    /**
     * Feeds the rows shown below the header; items is built once and rebuilt only by reload.
     */
    private inner class InfoAdapter(user: UserInfo?) : BaseAdapter() {
        private var items: Array<UserInfoColumnDef>? = null
        private var u: UserInfo? = user


        init {
            buildItems()
        }

        /**
         * Requires a non-null user, otherwise u!! throws. The early return keeps an already built
         * list. listOfNotNull drops the null entries, so the rows depend on whose profile it is:
         * another user gives 7 rows, including the current state. One's own profile gives 9 rows
         * when logged in (contact email, rejected posts, register date) and 8 when not.
         */
        private fun buildItems() {
            val user = u!!
            if (items != null) return


            val list = listOfNotNull(
                if (!user.isSelf) null
                else if (isLoggedIn())
                    UserInfoColumnDef("聯絡信箱", user.email) {
                        // With no email on record, editing starts from an empty address.
                        val email = user.email ?: ""
                        // The editor reports back to onActivityResult under emailRequestCode.
                        EmailVerificationActivity.startForEmail(this@UserInfoActivity, email, ContactType.contact, emailRequestCode)
                    }
                else null,
                UserInfoColumnDef("經濟狀況", user.financialSituation),
                UserInfoColumnDef("登入次數", user.loginTimes.toString()),
                UserInfoColumnDef("有效文章", user.allPosts.toString()),
                if (!user.isSelf) null else UserInfoColumnDef("退文數目", user.rejectedPosts),
                if (!user.isSelf) UserInfoColumnDef("目前動態", user.currentState) else null,
                UserInfoColumnDef("私人信箱", user.mail),
                if (user.isSelf) UserInfoColumnDef("註冊時間", user.registerDate) else null,
                UserInfoColumnDef("上次上站", user.lastLoginTime),
                UserInfoColumnDef("上次故鄉", user.lastLoginIP)
            )
            items = list.toTypedArray()
        }

        /**
         * Clearing items first is what lets buildItems get past its early return;
         * notifyDataSetChanged then redraws the rows from the updated userInfo fields.
         */
        fun reload() {
            items = null
            this.buildItems()
            this.notifyDataSetChanged()
        }


        override fun getCount(): Int {
            // Zero while items is still unbuilt.
            return items?.count() ?: 0
        }

        override fun getItem(position: Int): Any {
            return items!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given. A recycled row may still hold another
            // row's edit listener, so both branches below reset the button.
            val v = convertView ?: layoutInflater.inflate(R.layout.table_cell_info_item_editable, parent, false)
            val titleLabel = v.findViewById<TextView>(R.id.ui_id_table_cell_display_item_title_label)
            val valueLabel = v.findViewById<TextView>(R.id.ui_id_table_cell_display_item_value_label)
            val editButton = v.findViewById<Button>(R.id.ui_id_table_cell_display_item_edit_button)
            val item = items!![position]
            titleLabel.text = item.title
            valueLabel.text = item.value

            val editAction = item.editAction
            if (editAction != null) {
                editButton.visibility = View.VISIBLE
                editButton.setOnClickListener { editAction() }
            } else {
                // Clearing the listener keeps a recycled row from firing a previous row's edit
                // action.
                editButton.setOnClickListener(null)
                editButton.visibility = View.GONE
            }

            return v
        }
    }

    /**
     * One table row: a label, a value that may be null and then shows as empty text, and an
     * optional action whose presence makes the edit button visible.
     */
    private data class UserInfoColumnDef(
        val title: String,
        val value: String?,
        val editAction: (() -> Unit)? = null
    )

    companion object {
        @JvmStatic
        fun start(from: Activity, userInfo: UserInfo?, title: String?) {
            val i = Intent(from, UserInfoActivity::class.java)
            val bundle = Bundle()
            bundle.putString("userInfo", Gson().toJson(userInfo))
            bundle.putString("title", title)
            i.putExtras(bundle)
            MoPttActivity.onSaveExtras(bundle, "UserInfoActivity", "navigateFrom")
            from.startActivity(i)
        }


    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        setGestureEnabled(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_user_info_layout)

        //read info from intent
        val userStr = intent.extras!!.getString("userInfo")
        userInfo = Gson().fromJson(userStr, UserInfo::class.java)
        val title = findViewById<TextView>(R.id.ui_id_user_info_title_label)
        title.text = intent.extras!!.getString("title")
        listView = findViewById<View>(R.id.ui_id_user_info_list_view) as ListView
        headerView = findViewById<View>(R.id.ui_id_layout_user_info_header_view)
        // The header is declared inside the layout, so it is first detached from its parent.
        // ListView.addHeaderView needs a view with no parent, and children of a list need
        // AbsListView layout params.
        val vg = headerView!!.parent as ViewGroup
        vg.removeView(headerView)
        headerView!!.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        listView!!.addHeaderView(headerView)
        infoAdapter = InfoAdapter(userInfo)
        listView!!.adapter = infoAdapter

        avatarView = headerView!!.findViewById<ImageView>(R.id.ui_id_user_info_header_avatar_view)
        val avatarView = avatarView!!
        // Without login the avatar is hidden. With login, only one's own avatar is clickable, and
        // a click opens the picker's upload menu anchored on it.
        if (isLoggedIn()) {
            if(userInfo!!.isSelf) {
                avatarView.isClickable = true
                avatarView.setOnClickListener { v: View? ->
                    delegate.setContextMenuListener(this@UserInfoActivity)
                    delegate.showMenu("上傳大頭貼照", avatarView)
                }
            }
        } else {
            avatarView.visibility = View.GONE
        }
        var idLabel = headerView!!.findViewById<TextView>(R.id.ui_id_user_info_header_id_label)
        idLabel.text = userInfo!!.ID
        idLabel = headerView!!.findViewById<TextView>(R.id.ui_id_user_info_header_nick_label)
        idLabel.text = userInfo!!.nickname

        //長按
        registerForContextMenu(listView)
        registerForContextMenu(headerView)

        // Shows the avatar from the cache first; onPageReady loads it again with the cache
        // bypassed.
        loadProfile(true)
    }

    override fun onPageReady() {
        super.onPageReady()
        // Invalidates the stored photo under the client's own user id, then reloads the shown
        // avatar without the cache.
        ProfilePhotoStore.getInstance().invalidate(pttClient.userId)
        loadProfile(false)

        // The tutorial appears only in the case where the avatar is clickable: one's own profile
        // while logged in.
        if(userInfo!!.isSelf && isLoggedIn()) {
            setGestureEnabledTutorial()
        }
    }

    private fun setGestureEnabledTutorial() {
        showTutorial(2,
            "上傳大頭貼照",
            "點選上傳新的大頭貼照，你的大頭貼照將會顯示在你的推文旁！",
            avatarView,
            1000)
    }

    /**
     * The list and header branches add items only when the menu is still empty, then return. The
     * avatar branch adds the view and delete items only when PhotoLoader reports an own photo.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (v === listView && menu.size() == 0) {
            menu.add(0, copyNameId, 0, "複製")
            return
        }
        if (v === headerView && menu.size() == 0) {
            menu.add(0, copyIdId, 0, "複製ID")
            menu.add(0, copyNicknameId, 0, "複製暱稱")
            return
        }

        if(v === avatarView) {

        if (PhotoLoader.getInstance().hasOwnPhoto()) {
            menu.add(0, viewAvatarId, 0, "查看大頭貼")
            menu.add(0, deleteAvatarId, 0, "刪除大頭貼照")
        }
        }
    }

    /**
     * Checks ids in this order: list row copy, header copy, delete, view. Any other item goes to
     * the photo picker delegate at the end.
     */
    public override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == copyNameId) {
            // After addHeaderView, listView.adapter is the header-wrapping adapter. info.position
            // counts the header row, so the row is resolved through that adapter rather than
            // through infoAdapter.
            val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
            val menuItem = listView!!.adapter.getItem(info.position)
            val column = menuItem as UserInfoColumnDef
            // Copies the row as title:value, for example a login count row with value 120 copies
            // 登入次數:120.
            CommonUtils.copyToClipboard("${column.title}:${column.value}")
            return true
        }
        if (item.itemId == copyIdId || item.itemId == copyNicknameId) {
            val msg: String? = if (item.itemId == copyIdId) {
                userInfo!!.ID
            } else {
                userInfo!!.nickname
            }
            CommonUtils.copyToClipboard(msg)
            return true
        }
        if (item.itemId == deleteAvatarId) {
            DialogHelper.showMessageWithListener(this,
                "確定要刪除你的大頭貼照嗎",
                "哎呦！",
                3) { `_`: DialogInterface?, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteAvatar()
                }
            }
            return true
        }
        if (item.itemId == viewAvatarId) {
            // Requires an active user session; the stored origin-size photo is looked up by the
            // session's username. If none is stored, the photo is requested and the callback's
            // message string is shown through showMessage.
            val session = SessionManager.getInstance().userSession!!
            val url = session.username
            val photo = PhotoLoader.getInstance().getStoredPhotoUrl("origin", url)
            if (photo != null) {
                PhotoDialogFragment.showPhotoDialog(this, photo)
            } else {
                PhotoLoader.getInstance().requestPhoto(url, "origin") { `object`: Any?, message: Any? ->
                    showMessage(
                        `object`,
                        message as String?
                    )
                }
            }

            return true
        }

        return delegate.onMenuItemSelected(item)
    }

    private fun showMessage(`object`: Any?, message: String?) {
        // Shows the dialog only when the request returned a non-null message; the first argument
        // is not used.
        if (message != null) {
            PhotoDialogFragment.showPhotoDialog(this, message)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        delegate.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The picker's state is written into the same bundle that onRestoreInstanceState later
        // hands back to it.
        delegate.saveState(outState)
    }

    /**
     * Reloads the header avatar for the viewed user's ID at profile size. useCache is passed
     * negated, so loadProfile(false) passes true.
     */
    fun loadProfile(useCache: Boolean) {
        PhotoLoader.getInstance().showPhoto(
            userInfo!!.ID,
            headerView!!.findViewById<View>(R.id.ui_id_user_info_header_avatar_view) as ImageView,
            "profile",
            !useCache
        )
    }

    /**
     * Permission results are handled by the photo picker.
     */
    override fun getPermissionHandler(): PhotoPicker {
        return delegate
    }

    /**
     * Shows a progress dialog, then deletes the photo in an OfflineWorker. compute stores the
     * Boolean returned by deleteProfilePhoto in the holder, and onResult reads it back after
     * dismissing the progress.
     */
    private fun deleteAvatar() {
        showSimpleProgress("請稍候...")
        object : OfflineWorker() {
            override fun getSession(): EmailVerifyPage = pttClient

            override fun compute(holder: ArgHolder) {
                val service = MoPttService.getInstance()
                holder.value = service.deleteProfilePhoto()

            }

            override fun onResult(result: Result) {
                dismissProgress()
                val succ: Boolean
                if (result.error == null) {
                    // A null error means value holds that Boolean. True clears the stored photo
                    // and puts the default avatar drawable back into the header.
                    val r = result.value as Boolean
                    if (r) {
                        //刪除成功
                        val store = ProfilePhotoStore.getInstance()
                        store.invalidate(session.userId)
                        avatarView!!.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.avatar,
                                theme
                            )
                        )
                        DialogHelper.showMessage(this@UserInfoActivity,
                            "大頭貼照已刪除",
                            "啊哈！",
                            1)
                        succ = true
                    } else {
                        //刪除失敗
                        DialogHelper.showMessage(this@UserInfoActivity,
                            "刪除時發生錯誤，請稍後再試",
                            "唉呀！",
                            1)
                        succ = false
                    }
                } else {
                    DialogHelper.showMessage(this@UserInfoActivity,
                        "刪除時發生錯誤，請稍後再試",
                        "唉呀！",
                        1)
                    succ = false
                }
                val params = Bundle()
                // The success path logs 1 and both failure paths log 0, under
                // user_profile_photo_remove.
                params.putLong("success", if (succ) 1 else 0.toLong())
                analytics.logEvent("user_profile_photo_remove",
                    params)
            }

        }.execute2()
    }

    /**
     * Called by the picker with the chosen image. The image is uploaded on an AsyncWorker bound to
     * pttClient, with the same result handling as deleteAvatar.
     */
    override fun onImageSelected(uri: Uri) {
        showSimpleProgress("照片上傳中...")
        object : AsyncWorker(pttClient) {
            override fun compute(holder: ArgHolder) {
                val service = MoPttService.getInstance()
                holder.value = service.uploadProfilePhoto(uri)
            }

            override fun onResult(result: Result) {
                dismissProgress()
                val succ: Boolean
                if (result.error == null) {
                    val r = result.value as Boolean
                    if (r) {
                        //上傳成功
                        val store = ProfilePhotoStore.getInstance()
                        // After a successful upload, the stored photo is invalidated and the
                        // avatar is reloaded with the cache bypassed, so the new image shows.
                        store.invalidate(pttClient.userId)
                        loadProfile(false)
                        DialogHelper.showMessage(this@UserInfoActivity, "大頭貼照更新成功", "啊哈！", 1
                        )
                        succ = true
                    } else {
                        //上傳失敗
                        DialogHelper.showMessage(this@UserInfoActivity,
                            "上傳照片時發生錯誤，請稍後再試",
                            "唉呀！",
                            1
                        )
                        succ = false
                    }
                } else {
                    DialogHelper.showMessage(this@UserInfoActivity,
                        "上傳照片時發生錯誤，請稍後再試",
                        "唉呀！",
                        1
                    )
                    succ = false
                }
                val params = Bundle()
                // Logs 1 for a successful upload and 0 for either failure path, under
                // user_profile_photo_upload.
                params.putLong("success", if (succ) 1 else 0.toLong())
                analytics.logEvent("user_profile_photo_upload",
                    params)
            }
        }.execute2()
    }

    override fun onPickFailed() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Every result goes to the picker first; only the email request code is then handled here.
        delegate.onActivityResult(
            requestCode,
            resultCode,
            imageReturnedIntent
        )
        if (requestCode == emailRequestCode) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK reply must carry the new address under email. The address replaces
                // userInfo.email, and reload rebuilds the rows so the contact email row shows it.
                val email = imageReturnedIntent!!.getStringExtra("email")
                userInfo!!.email = email
                infoAdapter!!.reload()
            }
        }
    }

    private fun isLoggedIn(): Boolean {
        // Only loginState 1 counts as logged in. Any other value hides the avatar and the contact
        // email row.
        return pttClient.loginState == 1
    }
}
