/*
 * Retrofit interface for the two login requests, each posting a string map and returning a
 * LoginResult.
 */
package mong.moptt.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginApi {

    // login
    @POST("user/login")
    fun login(@Body data: Map<String, String?>): Call<LoginResult>

    @POST("user/fblogin")
    fun fbLogin(@Body data: Map<String, String>): Call<LoginResult>
}
