/*
 * Attaches each expression's callback to the client at once, but defers registering the expression
 * until registerPendingExpressions, which registers all held expressions and empties the list.
 */
package mong.moptt.ptt

import app.ansi.MessageHandler
import support.Assertions

class ExpressionWaitQueue(private val client: PttClient) {
    private var pendingExpressions: MutableList<String> = ArrayList()

    fun registerPendingExpressions() {
        pendingExpressions.forEach(client::registerWaitExpression)
        pendingExpressions.clear()
    }

    fun waitFor(exp: String, callback: MessageHandler) {
        Assertions.checkSoft(
            !pendingExpressions.contains(exp), "Duplicated wait expression: $exp"
        )
        pendingExpressions.add(exp)
        client.addWaiter(exp, callback)
    }
}
