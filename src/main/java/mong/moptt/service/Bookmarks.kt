/*
 * Keeps one user's bookmarks as a single Realm record that holds an ordered list, kept in step
 * with a server API. load reads the stored record, may hand it to the callback at once, and then
 * asks the server for changes; a 200 reply replaces the stored record and every Bookmark row,
 * while a 204 reply keeps them. add and delete call the server first and change the local list
 * only after a successful reply, inside a store transaction on a background coroutine. Callbacks
 * after those writes run on the Main dispatcher, but error callbacks run straight from the
 * response handler.
 */
package mong.moptt.service

import io.realm.kotlin.TypedRealm
import io.realm.kotlin.ext.copyFromRealm
import io.realm.kotlin.ext.query
import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.Ignore
import io.realm.kotlin.types.annotations.PersistedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ansi.AppLog
import mong.moptt.OneShotStore
import mong.moptt.extensions.IsoDates
import mong.moptt.extensions.tagFor
import support.toDate
import support.toRealm

class Bookmarks : RealmObject {
    @Ignore
    private var internalListCopy: List<Bookmark>? = null

    /**
     * The server's "updated" time from the last 200 reply; load sends it to getBookmarks unless
     * this is a forced load or nothing is stored.
     */
    var updated: RealmInstant? = null

    /**
     * Not stored in Realm, so findFirstFor and each copyFromRealm path set it again. Without it,
     * add and delete return early and isUrlInBookmarks answers false.
     */
    @Ignore
    var userSession: UserSession? = null

    /**
     * Stored under the column "list" and kept private, so all writes go through add, delete or
     * load inside transactions.
     */
    @PersistedName("list")
    private var internalList: RealmList<Bookmark> = realmListOf()

    /**
     * Returns the same RealmList, typed read-only, so callers see later changes to a managed
     * record.
     */
    val list: List<Bookmark>
        get() = internalList

    /**
     * load calls this on the new record before copyToRealm, so the list is stored newest id first.
     */
    fun sortList() {
        val internalList = internalList
        if (internalList.size > 1) {
            // For example, ids 3, 9, 5 become 9, 5, 3. Lists of zero or one item are left as they
            // are.
            internalList.sortWith(compareByDescending { it.id })
        }
    }

    /**
     * Searches every Bookmark row in the realm for an exact url match, not only the rows in this
     * record's list.
     */
    fun isUrlInBookmarks(url: String): Boolean {
        val userSession = userSession
        if (userSession != null) {
            return userSession.store.withRealm {
                it.query<Bookmark>("url = $0", url).count().find() > 0
            }
        }
        return false
    }

    fun add(bookmark: Bookmark, callback: (Bookmarks?, Bookmark?) -> Unit) {
        // With no session, the method returns and the callback is never called.
        val userSession = userSession ?: return
        val data = hashMapOf(
            "title" to bookmark.title,
            "url" to bookmark.url,
            "author" to bookmark.author,
        )

        userSession.api.apiInterface.addBookmark(data).enqueue {
            onResponse { response ->
                if (response.isSuccessful) {
                    val added = response.body()
                    if (added != null) {
                        AppLog.info(tagFor(this@Bookmarks), "Add a new bookmark $added")
                        GlobalScope.launch {
                            // The stored record is looked up again in the transaction's realm
                            // rather than using this object, and the new bookmark goes to index 0,
                            // at the front of the list.
                            userSession.store.runInTransaction { realm ->
                                findFirstFor(userSession, realm)?.internalList?.add(0, added)
                            }
                            // Runs after the transaction, so the fresh lookup includes the added
                            // bookmark.
                            GlobalScope.launch(Dispatchers.Main) {
                                callback.invoke(findForSession(userSession), added)
                            }
                        }
                        return@onResponse
                    }
                }
                // Reached on a non-success code or an empty body. The callback then runs on
                // whatever thread delivers the response, not on Main.
                AppLog.error(tagFor(this), "Failed to add bookmark $response", null)
                callback.invoke(null, null)
            }
            onFailure {
                callback.invoke(null, null)
            }
        }
    }

    fun delete(bookmark: Bookmark, callback: (Bookmarks?, Boolean) -> Unit) {
        val userSession = userSession ?: return
        val bookmarkId = bookmark.id

        userSession.api.apiInterface.deleteBookmark(bookmarkId).enqueue {
            onResponse { response ->
                if (response.isSuccessful) {
                    AppLog.info(tagFor(this@Bookmarks), "Deleted a bookmark $bookmarkId")
                    GlobalScope.launch {
                        userSession.store.runInTransaction { realm ->
                            val bookmarks = findFirstFor(userSession, realm)
                            if (bookmarks != null) {
                                // Matching rows are removed from the list before realm.delete, so
                                // the list never holds references to deleted objects.
                                val deleted = realm.query<Bookmark>("id = $0", bookmarkId).find()
                                bookmarks.internalList.removeAll(deleted)
                                realm.delete(deleted)
                                // The record is copied out while the transaction is open, so the
                                // callback can read it afterwards. If no record is stored, the
                                // callback is never called.
                                val unmanagedBookmarks = bookmarks.copyFromRealm().also { it.userSession = userSession }
                                GlobalScope.launch(Dispatchers.Main) {
                                    callback.invoke(unmanagedBookmarks, true)
                                }
                            }
                        }
                    }
                    return@onResponse
                }
                AppLog.error(tagFor(this), "Failed to delete bookmark $response", null)
                callback.invoke(null, false)
            }
            onFailure {
                callback.invoke(null, false)
            }
        }
    }

    /**
     * CacheIfPossible answers from the stored record alone when one exists, Normal answers from it
     * and then refreshes, and NoCache always goes to the server.
     */
    enum class LoadType {
        CacheIfPossible,
        NoCache,
        Normal
    }

    companion object {
        /**
         * Takes the first Bookmarks record. load deletes the old record before writing a new one,
         * so normally only one exists.
         */
        private fun findFirstFor(userSession: UserSession, realm: TypedRealm): Bookmarks? {
            return realm
                .query<Bookmarks>()
                .first()
                .find()
                ?.apply {
                    this.userSession = userSession
                }
        }

        fun findForSession(userSession: UserSession): Bookmarks? {
            val realm = userSession.store.realm
            return findFirstFor(userSession, realm)
        }

        fun load(
            userSession: UserSession,
            policy: LoadType,
            callback: (Bookmarks?, Boolean) -> Unit

        ) {
            // One-time forced refresh that ignores the cached timestamp
            var forceUpdate = false
            // The key is marked before the request is sent, so the forced refresh happens only
            // once even if that request fails.
            if (!OneShotStore.getInstance().hasShot("fix_bookmark_261")) {
                OneShotStore.getInstance().markShot("fix_bookmark_261")
                forceUpdate = true
                AppLog.info(tagFor(this), "Force update bookmark")
            }

            val bookmarks: Bookmarks? = findForSession(userSession)

            // With a stored record and the Normal policy, the callback fires twice: first with
            // (bookmarks, true), then again after the network reply.
            if (bookmarks != null && !forceUpdate && policy != LoadType.NoCache) {
                callback.invoke(bookmarks, true)
                if (policy == LoadType.CacheIfPossible) return
            }

            // No since-date is sent when the load is forced or nothing is stored yet.
            userSession.api.apiInterface.getBookmarks(
                if (forceUpdate || bookmarks == null) null else bookmarks.updated?.toDate()
            ).enqueue {
                onResponse { response ->
                    when (response.code()) {
                        200 -> {
                            val jsonObject = response.body()?.asJsonObject
                            if (jsonObject != null) {
                                GlobalScope.launch {
                                    userSession.store.runInTransaction { realm ->
                                        findFirstFor(userSession, realm)?.let { realm.delete(it) }

                                        // Deletes every Bookmark row in the realm, including rows
                                        // that no longer belong to any list, before the server's
                                        // list is inserted.
                                        realm.query<Bookmark>().find().let(realm::delete)
                                        val newBookmarks = Bookmarks()
                                        newBookmarks.updated =
                                            IsoDates.parseUtc(jsonObject.get("updated").asString).toRealm()
                                        // Each parsed bookmark has extractBoard called on it
                                        // before it is added, so its board data is stored with it.
                                        newBookmarks.internalList.addAll(
                                            userSession.api.gson.fromJson(
                                                jsonObject.get("value").toString(),
                                                Array<Bookmark>::class.java
                                            ).onEach { it.extractBoard() }
                                        )
                                        newBookmarks.sortList()
                                        // The managed copy is written, and an unmanaged copy (with
                                        // its session, which is not copied) is handed to Main.
                                        val unmanagedBookmarks = realm.copyToRealm(newBookmarks).copyFromRealm().also { it.userSession = userSession }

                                        GlobalScope.launch(Dispatchers.Main) {
                                            callback.invoke(unmanagedBookmarks, false)
                                        }
                                    }
                                }
                            } else {
                                // The body was missing or was not a JSON object. Nothing is
                                // written, and the callback gets null.
                                callback.invoke(null, false)
                            }
                        }
                        204 -> {
                            // Nothing changed on the server; create an empty record if none is stored yet
                            if (bookmarks == null) {
                                GlobalScope.launch {
                                    userSession.store.runInTransaction { realm ->
                                        realm.copyToRealm(Bookmarks())
                                    }
                                    GlobalScope.launch(Dispatchers.Main) {
                                        // The record is looked up again only after the empty
                                        // record has been committed.
                                        callback.invoke(findForSession(userSession), false)
                                    }
                                }
                            } else {
                                // The cached object is returned again, this time with false,
                                // because it was checked against the server.
                                callback.invoke(bookmarks, false)
                            }
                        }
                        else -> {
                            // Any other status code leaves the stored data unchanged.
                            callback.invoke(null, false)
                        }
                    }
                }
                onFailure {
                    callback.invoke(null, false)
                }
            }
        }
    }
}
