/*
 * Retrofit declaration of the EIDs generate and refresh calls. Each has a fixed-path form and an
 * @Url form that takes an address built by the caller. Non-2xx replies throw instead of returning
 * a body.
 */
package com.dalvovel.net.service.eids

import com.dalvovel.net.dto.eids.request.EidsGenerationRequestBody
import com.dalvovel.net.dto.eids.request.EidsRefreshRequestBody
import com.dalvovel.net.dto.eids.response.UserEids
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface EidsService {

    @POST("/api/v1.0/eids/generate")
    suspend fun generate(@Body request: EidsGenerationRequestBody): ArrayList<UserEids>

    @POST
    suspend fun generate(@Url requestUrl: String, @Body request: EidsGenerationRequestBody): ArrayList<UserEids>

    @POST("/api/v1.0/eids/refresh")
    suspend fun refresh(@Body request: EidsRefreshRequestBody): UserEids

    @POST
    suspend fun refresh(@Url requestUrl: String, @Body request: EidsRefreshRequestBody): UserEids

}
