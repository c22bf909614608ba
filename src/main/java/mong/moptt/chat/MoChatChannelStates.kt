/*
 * Keeps per-board chat activity timestamps as Realm objects and decides whether a board has
 * activity after its last check. All writes go through updateBoard, which starts a coroutine that
 * runs one write transaction and creates the board's object on the first write. observeBoard
 * starts a coroutine that follows the first object matching the board name. It calls the listener
 * only on the initial load or on an activeAt change, and only while activeAt is later than
 * lastCheckedAt. Both observeBoard and registerPush pair with cancelJob and unregisterBoardPush.
 */
package mong.moptt.chat

import android.content.Context
import io.realm.kotlin.Realm
import io.realm.kotlin.TypedRealm
import io.realm.kotlin.notifications.InitialObject
import io.realm.kotlin.notifications.PendingObject
import io.realm.kotlin.notifications.SingleQueryChange
import io.realm.kotlin.notifications.UpdatedObject
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmObject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ansi.AppLog.info as logMessage
import mong.moptt.PushRegistrationWorker
import mong.moptt.extensions.formatIso8601 as toIsoString
import support.toDate

/**
 * Realm object holding the chat channel state of a PTT board.
 */
class MoChatChannelStates : RealmObject {
    var pttBoardName: String? = null
    var activeAt: RealmInstant? = null
    var lastCheckedAt: RealmInstant? = null
    var userSeenAt: RealmInstant? = null

    /**
     * Returns true if both [activeAt] and [lastCheckedAt] are set and [activeAt] is after [lastCheckedAt].
     */
    fun isActiveAfterLastChecked(): Boolean {
        // Copying into locals lets the null checks smart-cast; for example, active 10:05 and
        // checked 10:00 gives true, while equal times give false.
        val chk = lastCheckedAt
        val act = activeAt
        return chk != null && act != null && act > chk
    }

    /**
     * Sets [userSeenAt] to now when it is unset and there is activity after the last check.
     */
	fun updateSeenIfNeeded() {
        // Only the first sighting is stamped; later activity leaves userSeenAt alone until
        // resetBoard clears it. The write is asynchronous, so this instance may still show null
        // after the call returns.
        if (userSeenAt == null && isActiveAfterLastChecked()) {
            val name = pttBoardName
            // Without a board name there is no key to look the object up by, so nothing is
            // written.
            if (name != null) {
                updateBoard(name) {
                    it.userSeenAt = RealmInstant.now()
                }
            }
        }
    }

    override fun toString(): String {
        // The inherited text comes first, followed by each timestamp in ISO form, or null when
        // unset.
        val className = super.toString()
        val name = pttBoardName
        val active = activeAt?.toDate()?.toIsoString()
        val checked = lastCheckedAt?.toDate()?.toIsoString()
        val seen = userSeenAt?.toDate()?.toIsoString()
        return "$className [$name][active:$active][checked:$checked][seen:$seen]"
    }

    companion object {
        /**
         * The job is returned as Any, so Java callers hold it opaquely and hand it back to
         * cancelJob.
         */
        @JvmStatic
        fun observeBoard(
            boardName: String,
			onChanged: (MoChatChannelStates) -> Unit,
        ): Any = observeBoardJob(boardName) { it, key ->
            notifyIfActive(onChanged, it, key)
        }

        /**
         * Values that are not a Job are ignored rather than raising an error.
         */
        @JvmStatic
        fun cancelJob(job: Any) {
            (job as? kotlinx.coroutines.Job)?.cancel()
        }

        fun resetBoard(boardName: String) {
            // After a reset the board reads as inactive until activeAt moves past the new
            // lastCheckedAt.
            updateBoard(boardName) {
                resetBoardTimes(it)
            }
        }

        @JvmStatic
        fun unregisterBoardPush(context: Context, boardName: String) {
            // This tag string must match the one built in registerPush, or the removal targets a
            // different tag.
            PushRegistrationWorker.enqueueRemoveTag(context, "mochat_channel_ptt_$boardName")
        }

		fun registerPush(context: Context, boardName: String) {
            PushRegistrationWorker.enqueueAddTag(context, "mochat_channel_ptt_$boardName")
        }

        fun updateBoard(boardName: String, block: (MoChatChannelStates) -> Unit) {
            // This returns as soon as the coroutine is launched; observers see the change once the
            // transaction commits.
            SharedRealmHolder.withRealm { realm ->
                launchUpdate(boardName, block, realm)
            }
        }

        private fun resetBoardTimes(it: MoChatChannelStates) {
            it.userSeenAt = null
            it.lastCheckedAt = RealmInstant.now()
        }

        private fun observeBoardJob(
            boardName: String,
            block: (MoChatChannelStates, SingleQueryChange<MoChatChannelStates>) -> Unit,
        ): Job = GlobalScope.launch {
            // While no object matches, the flow emits PendingObject and the collector keeps
            // waiting. Collection lasts until the job is cancelled.
            queryBoard(boardName).first().asFlow().collect { change ->
                if (change is PendingObject) {
                    logMessage("Channel state [$boardName] not exist")
                    return@collect
                }
                if (change.obj != null) {
                    if (change is UpdatedObject) {
                        logMessage("Got changes ${change.obj}")
                        for (field in change.changedFields) {
                            logMessage("Change:[$field]")
                        }
                    } else {
                        logMessage("Loaded ${change.obj}")
                    }
                    // change.obj cannot be smart-cast because it is a property read, hence the
                    // assertion after the null check above.
                    block(change.obj!!, change)
                }
            }
        }

        private fun queryBoard(boardName: String): RealmQuery<MoChatChannelStates> = SharedRealmHolder.withRealm {
            findBoardInRealm(boardName, it)
        }

        private fun findBoardInRealm(boardName: String, realm: Realm) =
            queryByBoardName(boardName, realm)

        private fun queryByBoardName(pttBoardName: String, realm: TypedRealm): RealmQuery<MoChatChannelStates> {
            // Kotlin treats "$0" as literal text because a digit cannot start a template name, so
            // Realm binds the name as query argument 0.
            return realm.query(MoChatChannelStates::class, "pttBoardName = $0", pttBoardName)
        }

        /**
         * Runs [block] in a write transaction on the board's state, creating the state first if it does not exist.
         */
        private fun launchUpdate(
            boardName: String,
            block: (MoChatChannelStates) -> Unit,
            realm: Realm,
        ): Job = GlobalScope.launch {
            realm.write {
                // Querying on the transaction's realm yields a live object that the block can
                // modify.
                var state = queryByBoardName(boardName, this).first().find()
                if (state == null) {
                    val newState = MoChatChannelStates()
                    newState.pttBoardName = boardName
                    // The managed copy returned here must be passed on, because edits to newState
                    // would not persist.
                    state = copyToRealm(newState)
                }
                block(state)
            }
        }

        /**
         * Notifies the listener on the initial load or on an [activeAt] change,
         * when there is activity after the last check.
         */
        private fun notifyIfActive(
            onChanged: (MoChatChannelStates) -> Unit,
            it: MoChatChannelStates,
            key: SingleQueryChange<MoChatChannelStates>,
        ) {
            val isInitial = key is InitialObject
            // Changes to lastCheckedAt or userSeenAt alone never notify, so resetBoard and
            // updateSeenIfNeeded do not trigger the listener.
            val isActiveChange = key is UpdatedObject && key.isFieldChanged("activeAt")
            if (it.isActiveAfterLastChecked() && (isInitial || isActiveChange)) {
                onChanged(it)
            }
        }
    }
}
