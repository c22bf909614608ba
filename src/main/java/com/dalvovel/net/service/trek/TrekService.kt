/*
 * Retrofit interface for the ad server: init and fetch post an AdBo, while the event and image
 * calls GET whatever URL the caller passes. Calls returning a raw Response let the caller check
 * the status, and the caller must close those bodies.
 */
package com.dalvovel.net.service.trek

import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

internal interface TrekService {

    @POST("/api/init")
    suspend fun init(@Body adBo: AdBo) : Response<ResponseBody>

    @POST("/api/v2/fetch")
    suspend fun postAd(@Body adBo: AdBo): TrekNativeAdDto

    @POST("")
    suspend fun postAd(@Url url: String, @Body adBo: AdBo): TrekNativeAdDto

    @GET("")
    suspend fun getImpressionEvent(@Url url: String): Response<ResponseBody>

    @GET("")
    suspend fun getThirdPartyImpressionEvent(@Url url: String): Response<ResponseBody>

    @GET("")
    suspend fun getClickEvent(@Url url: String): Response<ResponseBody>

    @GET("")
    suspend fun getThirdPartyClickEvent(@Url url: String): Response<ResponseBody>

    /**
     * Streaming keeps the image body out of memory, so the caller reads it from the still-open
     * response.
     */
    @GET("")
    @Streaming
    suspend fun getImage(@Url url: String): Response<ResponseBody>

}
