/*
 * Checks in the background whether a telnet-mode search result has changed, and reloads the list
 * while keeping its scroll position. refreshIfChanged fetches fresh posts off the UI thread and
 * matches them to the adapter's posts by ID. At the first shared ID whose displayTitle differs, it
 * reports true and calls reloadPreservingPosition; otherwise it reports false.
 * reloadPreservingPosition records the nearest post, the first visible post and its pixel offset
 * before refreshing. It then reloads from the nearest post and restores the first visible post at
 * that offset.
 */
@file:JvmName("SearchPostListUtils")

package mong.moptt

import android.widget.Toast
import app.ansi.ArgHolder
import app.ansi.ContextWorker
import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import mong.moptt.ptt.EmailVerifyPage
import mong.moptt.ptt.Post
import mong.moptt.view.PostListView
import mong.moptt.view.findFirstPost
import mong.moptt.view.findNearestPost
import mong.moptt.view.findPostPosition
import mong.moptt.view.getPosts
import support.Assertions

// Compares the current search result with a fresh one and reloads the list when a title changed
fun SearchPostListActivity.refreshIfChanged(callback: ResultCallback?) {
	// This is true when sessionState is null or in web mode. In either case, or when
	// isPostListFlagSet is set, no fetch happens.
	if (sessionState?.isWebMode() != false || isPostListFlagSet) {
		callback?.onResult(false)
		return
	}

	object : ContextWorker(sessionState, this, this) {
		override fun onWork(): Any? {
			return (session!! as EmailVerifyPage).getPosts(false)
		}

		override fun onResult(e: app.ansi.Result) {
			if (!e.isSuccess) {
				callback?.onResult(false)
				return
			}
			val newPosts = e.value as Array<Post>
			if (newPosts.isEmpty()) {
				callback?.onResult(false)
				return
			}
			// Posts are keyed by ID, and if two fresh posts share an ID the later one wins.
			val newPostMap = newPosts.map{ it.ID to it }.toMap().toMutableMap()
			val oldPosts = (postListView.adapter as PostListView.PostAdapter).getPosts()
			if (oldPosts.isEmpty()) {
				callback?.onResult(false)
				return
			}

			// Only IDs present in both lists are compared, so added or dropped posts alone never
			// count as a change. For example, old [A,B] and new [B,C] with the same title for B
			// reports false.
			for (p in oldPosts) {
				// Stops early once every fresh post has been matched.
				if (newPostMap.isEmpty())
					break

				if (!newPostMap.containsKey(p.ID))
					continue

				val newPost = newPostMap.remove(p.ID)!!
				if (newPost.displayTitle != p.displayTitle) {
					AppLog.info(tagFor(this), "Searched post list is changed!!!")
					// onResult(true) fires before the reload starts, while onFinished fires only
					// after a successful reload.
					callback?.onResult(true)
					this@refreshIfChanged.showSimpleProgress("搜尋結果已變更，正在重新載入...")
					this@refreshIfChanged.reloadPreservingPosition(true, {
						this@refreshIfChanged.dismissProgress()
						if (it) {
							Toast.makeText(context, "搜尋結果已更新", Toast.LENGTH_SHORT).show()
							callback?.onFinished()
						}
					})
					return
				}
			}
			callback?.onResult(false)
		}
	}.apply {
		setBindActivity(true)
	}.execute2()
}

fun SearchPostListActivity.reloadPreservingPosition(preservePosition: Boolean, onDone: ((Boolean) -> Unit)?) {
	Assertions.checkHard(!sessionState!!.isWebMode(), "Only supported in telnet client")

	// -1 and 0 mean no post to anchor on. A firstVisiblePostId of 0 skips the scroll restore
	// below.
	var firstPostId = -1
	var firstVisiblePostId = 0
	var firstPostTop = 0
	if (preservePosition) {
		postListView.findNearestPost()?.let { firstPostId = it.ID }
		postListView.findFirstPost()?.let { firstVisiblePostId = it.ID }
		// Pixel offset of the first child, reapplied through setSelectionFromTop after the reload.
		postListView.getChildAt(0)?.let{ v -> firstPostTop = v.top }
	}

	object : ContextWorker(sessionState, this) {
		override fun compute(e: ArgHolder) {
			(session as EmailVerifyPage).refreshPostList()
		}

		@Suppress("NAME_SHADOWING")
		override fun onResult(e: app.ansi.Result) {
			if (!e.isSuccess) {
				onDone?.invoke(false)
				return
			}
			// The old list is cleared before loading restarts at firstPostId.
			resetPostList()
			loadPosts(PostListFetchOptions(firstPostId)) { e: Exception?, _: Array<Post>? ->
				if (e != null) {
					onDone?.invoke(false)
				} else {
					postListView.adapter.notifyDataSetChanged()
					if (firstVisiblePostId > 0) {
						// A negative position means the post is no longer in the list, and the
						// scroll is left as it is.
						postListView.findPostPosition(firstVisiblePostId, true).let { if (it >= 0) postListView.setSelectionFromTop(it, firstPostTop) }
					}
					onDone?.invoke(true)
				}
			}
		}
	}.execute2()
}
