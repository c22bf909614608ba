/*
 * Adds two read-only extension properties to PostListActivity; isPostListFlagSet returns its
 * mailMode flag.
 */
@file:JvmName("PostListActivityKt")

package mong.moptt

import mong.moptt.view.PostListView

val PostListActivity.postListView: PostListView
    get() = postListView

val PostListActivity.isPostListFlagSet: Boolean
    get() = mailMode
