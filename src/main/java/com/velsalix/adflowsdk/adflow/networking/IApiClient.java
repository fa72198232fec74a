package com.velsalix.adflowsdk.adflow.networking;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The ad API and the telemetry API, as the SDK calls them.
 */
public interface IApiClient {
    void getAdUrl(String apiKey, Map<String, String> queryParams, String location, IAdUrlCallback callback);

    void telemetryApiCall(JsonObject data);

    void setBaseUrl(String baseUrl, String baseUrlTelemetry);
}
