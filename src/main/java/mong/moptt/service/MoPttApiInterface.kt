/*
 * Declares the Retrofit endpoints of the MoPtt backend: each method binds one HTTP verb and
 * relative path, and returns a Call that stays idle until the caller executes or enqueues it. The
 * paths resolve against the base URL of the Retrofit instance that creates this interface. How
 * bodies and typed results are serialized depends on the converter that instance uses.
 */
package mong.moptt.service

import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.Date
import java.util.HashMap

interface MoPttApiInterface {

    /**
     * Void result means only the response status carries information.
     */
    @GET("ping")
    fun ping(): Call<Void>

    // device registration
    @AccessRestriction(allowedAccesses = [AccessLevel.Public, AccessLevel.Private])
    @POST("push/devices")
    fun registerFcmDevice(@Body data: FcmDeviceRegistrationData): Call<FcmDeviceRegistrationResult>

    /**
     * This DELETE sends no body, so the token is passed as a query parameter.
     */
    @AccessRestriction(allowedAccesses = [AccessLevel.Public, AccessLevel.Private])
    @DELETE("push/devices")
    fun unregisterFcmDevice(@Query("token") token: String): Call<Void>

    // blacklist
    @POST("appsetting/sync/blacklist")
    fun syncBlacklist(@Body data: BlacklistSyncData): Call<MoPttService.BlacklistSyncResult>

    // bookmark
    @GET("bookmarks")
    fun getBookmarks(@Query("updated") updated: Date?): Call<JsonObject>

    @POST("bookmarks")
    fun addBookmark(@Body data: HashMap<String, String?>): Call<Bookmark>

    /**
     * The id fills one path segment, which Retrofit URL-encodes by default.
     */
    @DELETE("bookmarks/{bookmarkId}")
    fun deleteBookmark(@Path("bookmarkId") bookmarkId: String): Call<Void>

    // profile photo
    @GET("user/photos")
    fun getProfilePhotos(@Query("size") size: String, @Query("u") users: Array<String>): Call<MoPttService.ProfilePhotoResult>

    @POST("user/photo")
    fun uploadProfilePhoto(@Body data: ProfilePhotoUploadData): Call<Void>

    @DELETE("user/photo")
    fun deleteProfilePhoto(): Call<Void>

    // image upload
    @POST("image/upload")
    fun uploadImgurImage(@Body image: RequestBody): Call<JsonObject>

    /**
     * Same endpoint as uploadImgurImage, with mopix=1 fixed into the URL.
     */
    @POST("image/upload?mopix=1")
    fun uploadMopixImage(@Body image: RequestBody): Call<JsonObject>

    // poll
    @GET("poll/list/android")
    fun getPollList(@QueryMap queries: Map<String, String>): Call<Array<Poll>>

    /**
     * Each map entry becomes one query parameter.
     */
    @GET("poll/my")
    fun getMyPolls(@QueryMap queries: Map<String, String>): Call<Array<Poll>>

    @GET("poll/result/{pollId}")
    fun getPollResult(@Path("pollId") pollId: String): Call<PollResult>

    /**
     * Both ids go into the path, so the vote has no request body.
     */
    @POST("poll/vote/{pollId}/{answerId}")
    fun votePoll(
        @Path("pollId") pollId: String, 
        @Path("answerId") answerId: String
    ): Call<Void>
}
