package com.velsalix.adflowsdk.adflow.networking;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The telemetry API: one event a POST, its JSON as the body.
 */
public interface ITelemetryEventApi {
    @POST("events")
    Call<JsonObject> telemetryApiCall(@Body JsonObject data, @Query("source") String source);
}
