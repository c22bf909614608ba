package support

import timber.log.Timber

/**
 * Everything logged through this tree carries the tag given to the constructor.
 */
class TaggedLogTree(private val tag: String) : Timber.DebugTree() {

    // Replaces whatever tag is passed in with the fixed tag of this tree.
    override fun log(priority: Int, originalTag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)
    }

    fun debug(message: String) = d(message)
    fun info(message: String) = i(message)
    fun warn(message: String) = w(message)
    fun error(message: String) = e(message)

    companion object
}
