/*
 * Adapts Retrofit's Callback into two optional lambdas that are set through the onResponse and
 * onFailure overloads. When Retrofit calls back, the matching lambda runs, and nothing happens if
 * it is null. The lambdas must be set before the call completes.
 */
package mong.moptt.service

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ResultCallback 聆聽 onResponse 與 onFailure
 */
@Suppress("MemberVisibilityCanBePrivate")
class ResultCallback<T> : Callback<T> {

    /**
     * Receives every HTTP reply, including non-2xx ones. Only transport or conversion errors go to
     * onFailure.
     */
    private var onSuccess: ((Response<T>) -> Unit)? = null

    private var onFailure: ((Throwable) -> Unit)? = null

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure?.invoke(t)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        onSuccess?.invoke(response)
    }

    fun onFailure(callback: ((Throwable) -> Unit)?) {
        this.onFailure = callback
    }

    fun onResponse(callback: ((Response<T>) -> Unit)?) {
        this.onSuccess = callback
    }
}
