@file:JvmName("BookmarkActionsKt")

package mong.moptt

import android.widget.Toast
import mong.moptt.service.Bookmark
import mong.moptt.service.Bookmarks
import mong.moptt.service.SessionManager

/**
 * Adds the current post to bookmarks.
 * Handles session check, bookmark loading, and UI feedback.
 */
fun PostContentActivity.addBookmark() {
    // Without postUrl this returns silently. Unlike isBookmarked, it does not fall back to
    // post.URL.
    val url = postUrl ?: return
    val bookmark = Bookmark().apply {
        title = post.Title
        author = post.Author
        this.url = url
    }
    
    // No session means a silent no-op with no toast.
    val session = SessionManager.getInstance().userSession ?: return
    
    Bookmarks.load(session, Bookmarks.LoadType.CacheIfPossible) { bookmarks, isCached ->
        bookmarks?.add(bookmark) { _, addedBookmark ->
            if (addedBookmark != null) {
                rebuildMenuPopup()
                refreshMenu()
                Toast.makeText(this, "已加入收藏", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "發生錯誤，請稍候再試", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Checks if the current post is bookmarked.
 * Returns null if the post URL is not available, false if no session or bookmarks are available.
 */
fun PostContentActivity.isBookmarked(): Boolean? {
    // Returns null only when neither URL is available.
    val url = postUrl ?: post.URL ?: return null
    val session = SessionManager.getInstance().userSession ?: return false
    // Only the cache is read, never a load, so false can also mean the bookmarks are not cached
    // yet.
    val bookmarks = Bookmarks.findForSession(session) ?: return false
    
    return bookmarks.isUrlInBookmarks(url)
}

/**
 * Removes the current post from bookmarks.
 * Handles session check, bookmark loading, deletion, and UI feedback.
 */
fun PostContentActivity.removeBookmark() {
    postUrl ?: return
    val session = SessionManager.getInstance().userSession ?: return
    
    Bookmarks.load(session, Bookmarks.LoadType.CacheIfPossible) { bookmarks, isCached ->
        if (bookmarks == null) {
            return@load
        }
        
        // Matched by postUrl; only the first matching entry is deleted.
        val bookmarkToRemove = bookmarks.list.firstOrNull { it.url == postUrl }
        
        // If no bookmark matches, nothing is deleted and no message is shown.
        if (bookmarkToRemove != null) {
            bookmarks.delete(bookmarkToRemove) { _, isDeleted ->
                if (isDeleted) {
                    rebuildMenuPopup()
                    refreshMenu()
                } else {
                    Toast.makeText(this, "發生錯誤，請稍候再試", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
