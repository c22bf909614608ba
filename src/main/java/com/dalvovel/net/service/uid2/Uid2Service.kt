/*
 * Retrofit call that fetches a UID2 identity, putting the path segment into the URL and sending
 * the hash value and hash type as query parameters.
 */
package com.dalvovel.net.service.uid2

import com.dalvovel.net.dto.trek.response.Uid2Dto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface Uid2Service {

    @GET("/api/uid2/token/{path}")
    suspend fun getUid2Identity(
        @Path("path") path: String,
        @Query("hashValue") hashValue: String,
        @Query("hashType") hashType: String
    ): Uid2Dto
}
