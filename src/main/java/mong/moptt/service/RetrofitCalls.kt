package mong.moptt.service

import retrofit2.Call

/**
 * Enqueues a Call after a builder block has configured a fresh ResultCallback, so the handlers are
 * in place before the request is sent.
 */
@Suppress("unused") inline fun <T> Call<T>.enqueue(callbackBlock: ResultCallback<T>.() -> Unit) {
    val callback = ResultCallback<T>()
    callbackBlock.invoke(callback)
    enqueue(callback)
}
