/*
 * Carries an argument array together with a result value and a handled flag that, once set, cannot
 * be cleared.
 */
package app.ansi

class ArgHolder(argument: Array<Any>) {
    val args: Array<Any> = argument
    var value: Any? = null
    var handled = false
        private set

    fun markHandled() {
        handled = true
    }
}
