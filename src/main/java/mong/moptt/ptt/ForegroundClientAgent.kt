/*
 * Holds the client used for foreground work, recreating it on access when absent or marked stale,
 * and queues tasks submitted while it is not connected. setClient moves the connect and disconnect
 * callbacks onto the current client, and a connect drains the queue before forwarding onConnected.
 */
package mong.moptt.ptt

import app.ansi.AsyncWorker
import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import offline.OfflinePttClient
import support.Assertions

class ForegroundClientAgent {
    private var clientBacking: EmailVerifyPage? = null
    private var clientStale: Boolean = false
    private val pendingTasks = ArrayList<AsyncWorker>()

    val client: EmailVerifyPage
        get() = synchronized(this) {
            if (clientBacking == null || clientStale) {
                setClient(
                    if (foreground) {
                        OfflinePttClient()
                    } else {
                        EmailVerifyPage()
                    }
                )
                AppLog.info(this.tagFor(), "New client created ${clientBacking!!.tagFor()}")
                clientStale = false
            }
            clientBacking!!
        }

    fun setClient(c: EmailVerifyPage?) {
        // Callbacks are cleared on the old client so that its later connect or disconnect events
        // no longer reach this agent.
        clientBacking?.onDisconnected = null
        clientBacking?.onConnected = null
        clientBacking = c
        c?.onDisconnected = { e ->
            AppLog.info(this.tagFor(), "Client disconnected")
            onDisconnected?.invoke(e)
        }
        c?.onConnected = {
            AppLog.info(this.tagFor(), "Client connected")
            processPendingTasks()
            onConnected?.invoke()
        }
    }

    var onDisconnected: ((PttClient.DisconnectReason) -> Unit)? = null
    var onConnected: (() -> Unit)? = null

    var foreground = false
        set(value) {
            if (field != value) {
                field = value
                markClientStale()
            }
        }

    fun markClientStale() {
        // Reading client here may itself create a client if none exists yet; the flag only takes
        // effect at the next access of client.
        if (!client.isLoggedIn || client.isForegroundMode != foreground) {
            clientStale = true
        }
    }

    fun processPendingTasks() {
        AppLog.info(this.tagFor(), "Processing task queue... count:${pendingTasks.size}")
        while (pendingTasks.size > 0) {
            // Tasks run in submission order, and each is given the current client as its session
            // before execute2.
            val task = pendingTasks.removeAt(0)
            task.setSession(client)
            task.execute2()
        }
    }

    fun pushTask(worker: AsyncWorker, rightAfterCurrentOp: Boolean = false) {
        Assertions.checkSoft(
            worker.session == null,
            "Client should not be set for tasks pushing to foreground client agent"
        )
        // A connected client takes the task directly; otherwise it waits in pendingTasks until
        // onConnected drains it, which is why rightAfterCurrentOp is expected to be false there.
        if (client.isConnected) {
            worker.setSession(client)
            client.pushTask(worker, rightAfterCurrentOp)
        } else {
            Assertions.checkSoft(
                !rightAfterCurrentOp,
                "rightAfterCurrentOp should not be true while client is non-connected"
            )
            AppLog.verbose(
                this.tagFor(),
                "[pushTask] Foreground client is not ready, append to the task queue"
            )
            pendingTasks.add(worker)
        }
    }
}
