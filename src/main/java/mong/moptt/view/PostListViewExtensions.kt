/*
 * Converts between list and adapter positions of a PostListView and finds Post items in it. With
 * stackFromBottom, a header takes position 0 and posts shift by one.
 */
package mong.moptt.view

import mong.moptt.ptt.Post

fun PostListView.findPostPosition(postId: Int, reverseOrder: Boolean): Int {
    // With reverseOrder, the scan starts at the last post, so the match nearest the end wins. The
    // result is an adapter position, or -1.
    val range =
        if (reverseOrder) 0.until(adapter.postCount).reversed()
        else 0 until adapter.postCount // O(n)
    for (pos in range) {
        val item = adapter.getItem(toAdapterPosition(pos))
        if (item is Post && item.ID == postId) {
            return toAdapterPosition(pos)
        }
    }
    return -1
}

/**
 * 依 stackFromBottom 從第一個或最後一個可見位置開始尋找 post
 */
fun PostListView.findNearestPost(): Post? {
    // Walks away from the visible edge: downward from the first visible row when stacking from
    // bottom, otherwise upward from the last.
    var position = if (stackFromBottom) firstVisiblePosition else lastVisiblePosition
    while (position >= 0 && position < adapter.count) {
        val item = getItemAt(position)
        if (item is Post) {
            return item
        }
        position += (if (stackFromBottom) 1 else -1)
    }
    return null
}

fun PostListView.findFirstPost(): Post? {
    var position = firstVisiblePosition
    while (position >= 0 && position < adapter.count) {
        val item = getItemAt(position)
        if (item is Post) {
            return item
        }
        position++
    }
    return null
}

fun PostListView.PostAdapter.getPosts(): List<Post> = postList as List<Post>

fun PostListView.getLastPosition(): Int {
    // Example: with 10 adapter items, this is 8 when stacking from bottom and 9 otherwise.
    // getItemAt returns null beyond it.
    return (if (stackFromBottom) adapter.count else adapter.count - 1) - 1
}

fun PostListView.getHeaderCount(): Int {
    return if (stackFromBottom) 1 else 0
}

fun PostListView.toAdapterPosition(position: Int): Int {
    return if (stackFromBottom) position + 1 else position
}

fun PostListView.getItemAt(position: Int): Any? {
    return if (position < getHeaderCount() || position > getLastPosition()) {
        null
    } else {
        adapter.getItem(position)
    }
}
