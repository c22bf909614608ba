@file:JvmName("ClientExtensionsKt")

package mong.moptt.ptt

import support.Assertions

/**
 * Off the worker thread this reports via failSoft; on it, nothing happens.
 */
internal fun PttClient.assertWorkerThread() {
    if (!threadChecker.isOn(Thread.currentThread())) {
        Assertions.checker.failSoft("Not in correct worker thread")
    }
}

fun PttClient.createWaitQueue() = ExpressionWaitQueue(this)

fun PttClient.registerWaitExpression(exp: String) {
    waitExpressions.register(exp)
}
