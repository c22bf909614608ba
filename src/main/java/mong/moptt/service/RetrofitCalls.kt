package mong.moptt.service

import retrofit2.Call

/**
 * The block sets the handlers on the ResultCallback before enqueue, so they are in place before
 * any response can arrive.
 */
@Suppress("unused") inline fun Call<Any>.enqueue(callbackBlock: ResultCallback.() -> Unit) {
    val callback = ResultCallback()
    callbackBlock.invoke(callback)
    enqueue(callback)
}
