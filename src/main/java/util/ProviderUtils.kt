package util

/**
 * Ignores its DbcsHolder receiver and returns DbcsUtils.getInstance().
 */
inline fun DbcsHolder.obtainInstance(): DbcsUtils = DbcsUtils.getInstance()
