package mong.moptt.service

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ResultCallback 聆聽 onResponse 與 onFailure
 */
@Suppress("MemberVisibilityCanBePrivate")
class ResultCallback : Callback<Any> {

    /**
     * Both handlers are optional; an event with no handler set is dropped. Retrofit calls
     * onResponse for every HTTP response, including error status codes.
     */
    private var onSuccess: ((Response<Any>) -> Unit)? = null

    private var onFailure: ((Throwable) -> Unit)? = null

    override fun onFailure(call: Call<Any>, t: Throwable) {
        onFailure?.invoke(t)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        onSuccess?.invoke(response)
    }

    fun onFailure(callback: ((Throwable) -> Unit)?) {
        this.onFailure = callback
    }

    fun onSuccess(callback: ((Response<Any>) -> Unit)?) {
        this.onSuccess = callback
    }
}
