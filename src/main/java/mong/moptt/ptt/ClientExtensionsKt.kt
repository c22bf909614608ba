/*
 * Extension helpers on PttClient check the worker thread, build wait queues and register wait
 * expressions. Regex waits and async waiters go through a single TelnetExpector, created lazily
 * under the client's lock and stored in the client's expector field.
 */
@file:JvmName("ClientExtensionsKt")

package mong.moptt.ptt

import app.ansi.MessageHandler
import app.ansi.TelnetExpector
import support.Assertions

internal fun PttClient.assertWorkerThread() {
    if (!threadChecker.isOn(Thread.currentThread())) {
        Assertions.failSoft("Not in correct worker thread")
    }
}

fun PttClient.createWaitQueue() = ExpressionWaitQueue(this)

fun PttClient.registerWaitExpression(exp: String) {
    waitExpressions.register(exp)
}

/** The session's TelnetExpector, made with the session (EmailVerifyPage) and cancelled with the session's waits. */
val PttClient.telnetExpector: TelnetExpector
    get() = synchronized(this) {
        (expector as TelnetExpector?) ?: TelnetExpector(this as EmailVerifyPage).also { e ->
            expector = e
            cancelHooks.add(Runnable { e.cancelAll() })
        }
    }

/**
 * Each wait uses the client's current timeout value, read at call time.
 */
fun PttClient.waitForRegex(regex: String): TelnetExpector.Expectation = telnetExpector.waitFor(regex, timeout)

fun PttClient.addWaiter(exp: String, callback: MessageHandler) {
    telnetExpector.expectAsyncTimeout(exp, callback, timeout)
}
