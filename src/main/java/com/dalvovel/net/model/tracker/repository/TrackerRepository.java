/*
 * Sends a tracker record to the tracker endpoint through Retrofit. It follows the Kotlin suspend
 * calling convention, taking a Continuation and returning whatever the service call returns. A new
 * Retrofit instance and service are built on every call.
 */
package com.dalvovel.net.model.tracker.repository;

import com.dalvovel.net.dto.tracker.request.ReportTrackerBo;
import com.dalvovel.net.dto.tracker.response.RecordDto;
import com.dalvovel.net.network.RetrofitBuilder;
import com.dalvovel.net.service.tracker.TrackerService;
import com.dalvovel.net.utils.TrekSdkSettingsUtils;

import converter.JsonConverterFactory;

import kotlin.coroutines.Continuation;

import okhttp3.MediaType;

import retrofit2.Response;
import retrofit2.Retrofit;

public final class TrackerRepository {
  /**
   * The continuation goes straight to the service, so the result is either the Response or the
   * coroutine suspension marker.
   */
  public final Object postTrackerRecord(ReportTrackerBo reportTrackerBo, Continuation<? super Response<RecordDto>> continuation) {
    String baseUrl = "https://tracker.example";
    RetrofitBuilder builder = RetrofitBuilder.INSTANCE;
    MediaType mediaType = MediaType.Companion.a("application/json");
    Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(builder.createOkHttpClient()).addConverterFactory(JsonConverterFactory.create(TrekSdkSettingsUtils.INSTANCE.getJson(), mediaType)).build();
    TrackerService trackerService = retrofit.create(TrackerService.class);

    return trackerService.postTrackerRecord(reportTrackerBo, continuation);
  }
}
