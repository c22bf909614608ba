/*
 * Shows the signed-in user's bookmarks in a RecyclerView and filters them live from the search
 * box. A tapped bookmark opens in PostContentActivity, and a context-menu action deletes one after
 * a confirmation dialog. The adapter, findBookmark and the click handlers all follow the same
 * switch: while isSearching is true, positions index searchResults, otherwise bookmarks.list. Each
 * data change is followed by a notify call and then updateTips. updateTips uses the adapter count
 * and the loading flag to choose between the search box's not-found tip and the empty-list view.
 */
package mong.moptt

import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ansi.DialogHelper.showDialog
import mong.moptt.ptt.Post
import mong.moptt.service.Bookmark
import mong.moptt.service.Bookmarks
import mong.moptt.service.SessionManager
import mong.moptt.view.RecyclerClickListener
import mong.moptt.view.SearchBox

class BookmarksActivity: MoPttActivity() {
    private lateinit var searchBox: SearchBox
    private lateinit var listView: RecyclerView
    private lateinit var noItemTips: TextView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: LinearLayoutManager
    /**
     * Stays null until the Bookmarks.load callback runs, and stays null for good without a user
     * session; meanwhile the adapter counts zero items.
     */
    var bookmarks: Bookmarks? = null
    /**
     * Filtered copy of bookmarks.list that is only read while isSearching is true. Each query
     * replaces it with a new list; the only in-place change is the removal after a delete.
     */
    var searchResults: MutableList<Bookmark> = ArrayList()
        private set
    var isSearching = false
        private set
        get() = field
    /**
     * True from the start of Bookmarks.load until its callback, so updateTips does not flash the
     * empty-list view before data arrives.
     */
    private var loading = false

    /**
     * The empty-list view and the not-found tip are never shown together, and neither appears
     * while items exist or loading is in progress.
     */
    private fun updateTips() {
        val itemCount = viewAdapter.itemCount
        if (itemCount == 0 && !loading) {
            if (isSearching) {
                searchBox.tips = "找不到任何紀錄"
                noItemTips.setVisibility(View.GONE)
            }
            else {
                searchBox.tips = null
                noItemTips.setVisibility(View.VISIBLE)
            }
        }
        else {
            searchBox.tips = null
            noItemTips.setVisibility(View.GONE)
        }
    }

    /**
     * Must use the same isSearching test as getItemCount so a position always refers to the list
     * being counted. It returns null in normal mode while bookmarks is not loaded.
     */
    private fun findBookmark(position: Int): Bookmark? {
        return if (isSearching) {
            searchResults[position]
        }
        else {
            bookmarks?.list?.get(position)
        }
    }

    private fun resetSearch() {
        searchResults = ArrayList()
        isSearching = false
        viewAdapter.notifyDataSetChanged()
        updateTips()
    }

    /**
     * A null query is ignored. An empty query leaves search mode, so clearing the box shows the
     * full list again. Matching is case-insensitive on title, board or author, and a bookmark with
     * all three fields null never matches. Nothing happens until bookmarks is loaded.
     */
    private fun filterBookmarks(query: String?) {
        val bookmarks = bookmarks ?: return
        if (query != null) {
            if (query.length > 0) {
                searchResults = bookmarks.list.filter {
                    it.title?.contains(query, true) == true ||
                            it.board?.contains(query, true) == true ||
                            it.author?.contains(query, true) == true
                }.toMutableList()
                isSearching = true
            }
            else {
                searchResults = ArrayList()
                isSearching = false
            }
            viewAdapter.notifyDataSetChanged()
            updateTips()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bookmarks)

        searchBox = findViewById(R.id.searchBox)
        searchBox.onTextChanged = {
            filterBookmarks(it)
        }
        searchBox.onCancelled = {
            resetSearch()
        }
        listView = findViewById(R.id.list_result)
        noItemTips = findViewById(R.id.no_item_tips)
        // Hidden at first; updateTips decides when it appears.
        noItemTips.setVisibility(View.GONE)
        viewManager = LinearLayoutManager(this)
        viewAdapter = BookmarkAdapter()

        // use a linear layout manager
        listView.setLayoutManager(viewManager)
        // specify an viewAdapter
        listView.setAdapter(viewAdapter)
        // register context menu
        registerForContextMenu(listView)
        // add split lines
        val context = listView.getContext()
        val orientation = viewManager.orientation
        val dividerItemDecoration = DividerItemDecoration(context, orientation)
        listView.addItemDecoration(dividerItemDecoration)
        // click listener for list item
        listView.addOnItemTouchListener(RecyclerClickListener(this, listView,
                object : RecyclerClickListener.ItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Builds a minimal Post from the bookmark's author, title and URL and
                        // passes it to PostContentActivity as JSON, with editing disabled.
                        val bookmark = findBookmark(position) ?: return

                        val post = Post()
                        post.Author = bookmark.author
                        post.Title = bookmark.title
                        post.URL = bookmark.url
                        // attributes
                        val postBundle = Bundle()
                        postBundle.putString("board", bookmark.board)
                        postBundle.putString("post", post.toJson())
                        postBundle.putBoolean("allowEdit", false)
                        postBundle.putInt("type", 45)
                        // open post content activity
                        val contentIntent = Intent(this@BookmarksActivity, PostContentActivity::class.java)
                        contentIntent.putExtras(postBundle)
                        startActivityForResult(contentIntent, 4081)
                    }

                    override fun onItemLongClick(view: View, position: Int) {
                    }
                }
        ))

        // load bookmarks
        val session = SessionManager.getInstance().userSession
        // Without a session nothing is loaded and loading stays false, so the first updateTips
        // call, from onResume, shows the empty-list view.
        if (session != null) {
            loading = true
            // The callback clears loading and replaces bookmarks regardless of the done flag, so
            // every delivery refreshes the list and tips.
            Bookmarks.load(session, Bookmarks.LoadType.Normal) { bookmarks, done ->
                loading = false
                this.bookmarks = bookmarks
                viewAdapter.notifyDataSetChanged()
                updateTips()
            }
        }
    }

    /**
     * Redraws the list and tips each time the activity returns to the foreground, including after
     * PostContentActivity closes.
     */
    override fun onResume() {
        super.onResume()
        viewAdapter.notifyDataSetChanged()
        updateTips()
    }

    inner class BookmarkAdapter: RecyclerView.Adapter<BookmarkViewHolder>() {
        override fun getItemCount(): Int {
            // Must match findBookmark: for example, with 10 bookmarks and 2 search hits, this
            // returns 2 while searching and 10 otherwise.
            return if (isSearching) searchResults.size
            else bookmarks?.list?.size ?: 0
        }

        override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
            val bookmark = findBookmark(position) ?: return

            holder.titleView.text = bookmark.title

            holder.authorView.text = bookmark.author

            holder.boardView.text = bookmark.board
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bookmark_entry, parent, false)
            return BookmarkViewHolder(view)
        }
    }

    inner class BookmarkViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener {
        val titleView: TextView = view.findViewById(R.id.bookmark_title)

        val boardView: TextView = view.findViewById(R.id.bookmark_board)

        val authorView: TextView = view.findViewById(R.id.bookmark_author)

        /**
         * Each row supplies its own context menu; registerForContextMenu on the list makes a long
         * press reach onCreateContextMenu of this holder.
         */
        init {
            view.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            if (menu != null) {
                val deleteItem = menu.add("刪除")
                deleteItem?.setOnMenuItemClickListener {
                    // The position is read when the menu item is clicked and is captured for the
                    // dialog and delete callbacks. The same index is later used for searchResults
                    // and notifyItemRemoved.
                    val position = adapterPosition
                    val bookmark = findBookmark(position)
                    if (bookmarks != null && bookmark != null) {
                        showDialog(this@BookmarksActivity,
                                "刪除文章「${bookmark.title}」?",
                                "刪除收藏",
                                3, { _, _ ->
                            val bookmarks = bookmarks
                            if (bookmarks != null) {
                                // Deletion reports back through a callback, and on success the
                                // returned collection replaces the field. In search mode the entry
                                // at the captured position is also removed from searchResults,
                                // which keeps the adapter count one lower. In normal mode the new
                                // bookmarks list supplies the shorter count.
                                bookmarks.delete(bookmark) { bookmarks, success ->
                                    if (success) {
                                        this@BookmarksActivity.bookmarks = bookmarks!!
                                        // update search results
                                        if (isSearching) {
                                            searchResults.removeAt(position)
                                        }
                                        viewAdapter.notifyItemRemoved(position)
                                        updateTips()
                                    }
                                }
                            }
                        }, null)
                    }
                    // Returning true marks the menu click as handled.
                    true
                }
            }
        }
    }
}
