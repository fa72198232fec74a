package com.velsalix.adflowsdk.adflow.networking;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;

/**
 * The ad API: answers {"url": ...} for an api key. The map carries request headers (Referer), and
 * a null location is left out of the request.
 */
public interface IRetrofitAdflowApi {
    @GET("adflow/url")
    Call<JsonObject> getAdUrl(@Query("apiKey") String apiKey,
                              @HeaderMap Map<String, String> headers,
                              @Query("location") String location);
}
