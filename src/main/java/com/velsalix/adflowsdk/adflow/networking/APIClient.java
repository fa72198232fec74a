/*
 * Sends two kinds of HTTP requests through Retrofit: an ad URL lookup, whose JSON reply becomes
 * either a URL string or an ApiError code and message for an IAdUrlCallback, and a telemetry post,
 * whose reply is only logged. setBaseUrl (called by the two-argument constructor) must run first,
 * or setRetrofit and setTelemetryRetrofit must supply instances, because both request methods
 * build their service interfaces from the stored Retrofit objects, which start as null. Each
 * request gets a TrafficStats thread tag twice: once on the calling thread, and again through an
 * OkHttp interceptor on the thread that runs the call.
 */
package com.velsalix.adflowsdk.adflow.networking;

import android.net.TrafficStats;

import com.velsalix.adflowsdk.adflow.ApiError;
import com.velsalix.adflowsdk.adflow.Logger;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for making API requests to the Ad Flow server using Retrofit.
 * Implements {@link IApiClient}.
 */
public class APIClient implements IApiClient {

    /**
     * Null until setBaseUrl or setRetrofit runs; getAdUrl dereferences it without a check, so
     * calling it first throws NullPointerException, and the telemetry field below behaves the same
     * way.
     */
    private Retrofit retrofit = null;
    private Retrofit telemetryRetrofit = null;
    /**
     * getClass().toString() yields "class " followed by the runtime class name, so a subclass logs
     * under its own name.
     */
    private final String LOGGER_TAG = getClass().toString();
    // Define unique tags for each type of request.
    public static final int RETRIEVE_AD_URL_TAG = 100;
    /**
     * The tags 100 and 200 keep ad lookups and telemetry apart in per-tag network statistics; the
     * same pair is set again inside the interceptors built by setBaseUrl.
     */
    public static final int TELEMETRY_TAG = 200;

    /**
     * Leaves both Retrofit instances null, so setBaseUrl or the two setters must be called before
     * any request.
     */
    public APIClient() {
        // Default constructor.
    }
    public APIClient(String baseUrlAd, String baseUrlTelemetry) {
        // Constructor that also sets base URLs.
        setBaseUrl(baseUrlAd, baseUrlTelemetry);
    }
    /**
     * Retrieves the Ad URL from the API.
     * @param apiKey      API key for the request.
     * @param queryParams Query parameters for the API request.
     * @param location    Location parameter for the API request.
     * @param callback    Callback to handle the response or failure.
     */
    @Override
    public void getAdUrl(String apiKey, Map<String, String> queryParams, String location, final IAdUrlCallback callback) {
        // This tags only the caller's thread; enqueue runs the request on an OkHttp dispatcher
        // thread, where the interceptor from setBaseUrl sets the tag again.
        TrafficStats.setThreadStatsTag(RETRIEVE_AD_URL_TAG);
        // A new service proxy is created on each call, using whichever Retrofit instance is
        // current at that moment.
        IRetrofitAdflowApi api = retrofit.create(IRetrofitAdflowApi.class);
        Call<JsonObject> call = api.getAdUrl(apiKey, queryParams, location);

        // enqueue returns at once; Retrofit later invokes one of the two methods below, and every
        // branch in them reports to the IAdUrlCallback.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.d(LOGGER_TAG,response.code() + "" );
                // Retrofit leaves the body null for non-2xx replies, so a present body with a
                // "url" member is checked first and treated as success.
                JsonObject jsonBody = response.body();

                // Example: a 200 reply of {"url":"..."} passes that string to onSuccess; a 404 has
                // no parsed body and takes the next branch; a 200 reply of {} reaches the last
                // branch.
                if (jsonBody != null && jsonBody.has("url")) {
                    callback.onSuccess(jsonBody.get("url").getAsString());
                } else if(!response.isSuccessful()) {
                    Logger.w(LOGGER_TAG,response.message());

                    // The HTTP status code, not the message text, picks the ApiError reported to
                    // the caller.
                    ApiError currentError = ApiError.fromHttpCode(response.code());
                    callback.onFailure(currentError.getErrorCode(), currentError.getMessage());
                } else {
                    Logger.w(LOGGER_TAG,"Response body missing or has no url field");

                    // Reached only for a successful status whose body is null or has no "url"
                    // member.
                    ApiError currentError = ApiError.fromErrorType(ApiError.ErrorType.INVALID_RESPONSE_FORMAT);
                    callback.onFailure(currentError.getErrorCode(), currentError.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();

                // Both exception types extend IOException, so this check must come before the
                // IOException branch; otherwise timeouts would be reported as a connectivity
                // issue.
                if (t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    ApiError currentError = ApiError.fromErrorType(ApiError.ErrorType.REQUEST_TIMEOUT);
                    callback.onFailure(currentError.getErrorCode(), currentError.getMessage());
                } else if (t instanceof IOException) {
                    ApiError currentError = ApiError.fromErrorType(ApiError.ErrorType.NETWORK_CONNECTIVITY_ISSUE);
                    callback.onFailure(currentError.getErrorCode(), currentError.getMessage());
                } else {
                    // Any throwable that is not an IOException maps to a generic server error.
                    ApiError currentError = ApiError.fromErrorType(ApiError.ErrorType.SERVER_ERROR_OCCURRED);
                    callback.onFailure(currentError.getErrorCode(), currentError.getMessage());
                }
            }
        });
    }

    @Override
    public void telemetryApiCall(JsonObject data) {

        // Nothing is returned, so the outcome reaches the caller only as log lines.
        TrafficStats.setThreadStatsTag(TELEMETRY_TAG);
        ITelemetryEventApi api = telemetryRetrofit.create(ITelemetryEventApi.class);
        Call<JsonObject> call = api.telemetryApiCall(data, "sdk");

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            Logger.d(LOGGER_TAG,"telemetry API" + response.code() + "" );
            JsonObject jsonBody = response.body();
                // A null body here means a non-2xx status or a 204/205 reply; try-with-resources
                // closes the error body so its connection is released, even though its contents
                // are never read.
                if (jsonBody == null) {
                    try (ResponseBody errorBody = response.errorBody()) {
                        Logger.w(LOGGER_TAG,"Telemetry API Failed");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are dropped without logging, so a lost telemetry post never reaches the
                // caller.
                call.cancel();
            }
        });
    }
    /**
     * Rebuilds a request as a curl command line for debug logging: the method and URL, then one -H
     * per header, then the body as UTF-8 text.
     */
    private void logCurlCommand(Call<JsonObject> call) {

        Request request = call.request();
        StringBuilder curlCmd = new StringBuilder();

        curlCmd.append("curl -X ").append(request.method()).append(" '").append(request.url()).append("'");

        for (int i = 0; i < request.headers().size(); i++) {
            String name = request.headers().name(i);
            String value = request.headers().value(i);
            curlCmd.append(" -H '").append(name).append(": ").append(value).append("'");
        }

        if (request.body() != null) {
            // writeTo copies the request body into an in-memory okio Buffer, which is then read
            // back as text; if writing fails, the stack trace is printed and the command is logged
            // without a --data part.
            try (Buffer buffer = new Buffer()) {
                request.body().writeTo(buffer);
                curlCmd.append(" --data '").append(buffer.readUtf8()).append("'");
            } catch (Exception e) {
               e.printStackTrace();
            }
        }

        Logger.d( LOGGER_TAG,"cURL Command: " + curlCmd.toString());
    }

    /**
     * Sets the base URL for the API client and initializes Retrofit.
     * @param baseUrl Base URL for the Ad Flow API.
     * @param baseUrlTelemetry Base URL for the telemetry API.
     */
    @Override
    public void setBaseUrl(String baseUrl, String baseUrlTelemetry) {

        // Two separate OkHttp clients are needed because each interceptor sets one fixed tag, and
        // interceptors run on the thread that executes the request; this way each client tags only
        // its own traffic.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {

                        TrafficStats.setThreadStatsTag(RETRIEVE_AD_URL_TAG);
                        return chain.proceed(chain.request());
                    }
                })
                .build();
        OkHttpClient telemetryClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {

                        TrafficStats.setThreadStatsTag(TELEMETRY_TAG);

                        return chain.proceed(chain.request());
                    }
                })
                .build();

        // Rebuilding here replaces any instances given earlier through setRetrofit or
        // setTelemetryRetrofit; Retrofit's builder rejects a base URL whose path does not end in
        // "/".
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()
                ).build();

        telemetryRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrlTelemetry)
                .client(telemetryClient)
                .addConverterFactory(GsonConverterFactory.create()
                ).build();
    }
    /**
     * Sets the Retrofit instance for the client.
     * @param retrofit Custom Retrofit instance.
     */
    public void setRetrofit(Retrofit retrofit) {
        // Takes effect on the next getAdUrl, since the service proxy is created per call.
        this.retrofit = retrofit;
    }

    /**
     * Sets the Telemetry Retrofit instance for the client.
     * @param retrofit Custom Retrofit instance.
     */
    public void setTelemetryRetrofit(Retrofit retrofit) {
        // Read again by each telemetryApiCall, so the swap applies to the next telemetry post.
        this.telemetryRetrofit = retrofit;
    }

}
