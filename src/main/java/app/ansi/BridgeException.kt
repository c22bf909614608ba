/*
 * Unchecked exception that carries a recoverable flag and a user-facing message, which describe()
 * returns. execute runs an Action and rethrows any Exception it throws inside a new
 * BridgeException.
 */
package app.ansi

open class BridgeException : RuntimeException, Describable {
    var recoverable: Boolean = false
    open var userErrorMessage: String? = null

    constructor() : super()
    constructor(msg: String) : super(msg)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)

    override fun describe(): String? = userErrorMessage

    companion object {
        private const val serialVersionUID = 8572221510531091304L

        @JvmStatic
        fun execute(function: Action) {
            try {
                function.run()
            } catch (e: Exception) {
                // The original exception becomes the cause, so callers only need to catch one
                // unchecked type.
                throw BridgeException(e)
            }
        }
    }

    fun interface Action {
        fun run()
    }
}
