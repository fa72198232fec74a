/*
 * Runs SDK initialisation and preview-URL lookup through one shared instance. init validates the
 * configs, stores them by location and resets telemetry. It then requests a preview URL for every
 * config at once, writes each URL into AdFlowCache and reports it on the main thread. A lock
 * guards a round number and a success count, which together turn those separate answers into a
 * single success or failure for the caller. Later, getPreviewUrl serves a location from the cache,
 * or fetches it again using the config stored for that location.
 */
package com.velsalix.adflowsdk.adflow.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsalix.adflowsdk.adflow.ApiError;
import com.velsalix.adflowsdk.adflow.Logger;
import com.velsalix.adflowsdk.adflow.exceptions.EmptyConfigsException;
import com.velsalix.adflowsdk.adflow.exceptions.InvalidConfigException;
import com.velsalix.adflowsdk.adflow.exceptions.NotUniqueException;
import com.velsalix.adflowsdk.adflow.networking.APIClient;
import com.velsalix.adflowsdk.adflow.networking.IAdUrlCallback;
import com.velsalix.adflowsdk.adflow.networking.IApiClient;
import com.velsalix.adflowsdk.adflow.networking.TelemetrySDK;
import com.velsalix.adflowsdk.adflow.publiccontracts.IInitializationCallback;
import com.velsalix.adflowsdk.adflow.utilities.StringUtils;
import com.velsalix.adflowsdk.adflow.widget.IUrlRetrievedCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class AdUrlManager {
    private static final String LOGGER_TAG = "AdUrlManager";
    /**
     * Created eagerly with the production API client. Every static entry point works through this
     * one instance.
     */
    private static final AdUrlManager INSTANCE = new AdUrlManager(new APIClient("https://api.adflow.example/api/",
            "https://track.adflow.example"));
    /**
     * Keyed by location. It is replaced on each init and read by getPreviewUrl to find the config
     * for a widget's location.
     */
    private final Map<String, AdFlowConfig> adFlowConfigMap = new ConcurrentHashMap<>();
    /**
     * Written only under fetchLock. It is true from the start of a round until that round's first
     * failure or its final success.
     */
    private volatile boolean isFetching = false;
    private final Object fetchLock = new Object();
    /**
     * Counts successful URLs in the current round. Its target is _expectedSuccessfulCount, the
     * number of configs in that round.
     */
    private final AtomicInteger _successCount = new AtomicInteger(0);
    private int _expectedSuccessfulCount = 0;
    /**
     * Numbers each init round, so late answers from an earlier round are told apart. Read and
     * written only under fetchLock.
     */
    private int _round = 0;
    /**
     * Left non-final so that setApiClientForTests can swap it. Requests made afterwards use the
     * new client.
     */
    private IApiClient _apiClient;

    private AdUrlManager(IApiClient client) {
        this._apiClient = client;
    }

    // Test-only hook to inject a fake API client
    static void setApiClientForTests(IApiClient client) {
        INSTANCE._apiClient = client;
    }

    /**
     * Wraps the key and referrer in one config at the default location, so later lookups must use
     * that location or none.
     */
    public static void init(String apiKey, String referrer,
                            Runnable onSuccess, BiConsumer<Integer, String> onFailure) {
        INSTANCE.initInternal(apiKey, referrer, onSuccess, onFailure);
    }

    /**
     * Each config needs a non-blank API key and a non-blank location that no other config in the
     * list uses.
     */
    public static void init(List<AdFlowConfig> configs, Runnable onSuccess,
                            BiConsumer<Integer, String> onFailure) {
        INSTANCE.initInternal(configs, onSuccess, onFailure);
    }

    // Looks up the cached preview URL, using the default location when none is given
    private static String getPreviewUrlFromCache(String location) {
        return AdFlowCache.getCachedPreviewUrl(configLocation(location));
    }

    /**
     * Maps a null or whitespace location to "global", so a widget without a location reads the
     * single-config init's entry.
     */
    private static String configLocation(String location) {
        return StringUtils.isNullOrWhitespace(location) ? AdFlowConfig.DEFAULT_LOCATION : location;
    }

    static AdUrlManager getInstance() {
        return INSTANCE;
    }

    private void initInternal(String apiKey, String referrer, Runnable onSuccess,
                              BiConsumer<Integer, String> onFailure) {
        AdFlowConfig config = AdFlowConfig.builder()
                .apiKey(apiKey)
                .referrer(referrer)
                .location(AdFlowConfig.DEFAULT_LOCATION)  // Use default location
                .build();

        initInternal(List.of(config), onSuccess, onFailure);
    }

    private void initInternal(
            List<AdFlowConfig> adFlowConfigs,
            Runnable onSuccess,
            BiConsumer<Integer, String> onFailure) {

        // Wraps the caller's Runnable and BiConsumer so that both results reach them on the main
        // thread.
        IInitializationCallback internalInitCallback = createInitCallback(onSuccess, onFailure);
        centralInit(adFlowConfigs, internalInitCallback);
    }

    private void centralInit(
            List<AdFlowConfig> adFlowConfigs,
            IInitializationCallback callback) {

        try {
            // This work runs before the isFetching check. A call rejected at that check has
            // therefore already replaced the config map and reset telemetry.
            ValidateConfigs(adFlowConfigs);
            adFlowConfigMap.clear();
            // Set up adFlowConfigMap
            for (AdFlowConfig config : adFlowConfigs) {
                adFlowConfigMap.put(config.getLocation(), config);
            }

            // Reset telemetry state at the beginning of a new session
            TelemetrySDK.resetStatefulInformation();
            TelemetrySDK.sdkLaunchTime = new Date(); // Set SDK launch time for session tracking
            TelemetrySDK.initMultiKeySdkEvent(null, adFlowConfigs);
        } catch (Exception e) {
            // A validation error is reported with code -1. The message is posted here, and the
            // wrapped callback then posts it again to the caller's onFailure.
            postFailure(callback, e.getMessage());
            return;
        }

        final int round;
        synchronized (fetchLock) {
            if (isFetching) {
                Logger.w(LOGGER_TAG, "Init called while already fetching. Wait for the fail or succeed event before calling again.");
                // A call rejected here returns without invoking either callback.
                return;
            }
            _expectedSuccessfulCount = adFlowConfigs.size();
            _successCount.set(0);
            isFetching = true;
            // Each round gets a new number. For example, a second init after the first has ended
            // raises _round from 1 to 2, and late answers captured with round 1 then fail the
            // round == _round test.
            round = ++_round;
        }
        // All configs share this one callback object, so the count below is the only way to tell
        // when each of them has answered.
        getAllPreviewUrlsInternal(adFlowConfigs, new IUrlRetrievedCallback() {

            @Override
            public void onUrlRetrieved(String previewUrl) {
                Logger.d(LOGGER_TAG, "Successfully retrieved preview url for object hash: " + this.hashCode());
                synchronized (fetchLock) {
                    // Only this round's URLs are counted. isFetching makes succeed fire at most
                    // once per round, even if the count overshoots.
                    if (round == _round && _successCount.incrementAndGet() >= _expectedSuccessfulCount && isFetching) {
                        isFetching = false;
                        Logger.d(LOGGER_TAG, "All preview URLs fetched successfully");
                        if (callback != null) {
                            callback.onInitializedSucceed();
                        }
                    }
                }
            }

            @Override
            public void onUrlRetrievalFailed(int errorCode, String message) {
                synchronized (fetchLock) {
                    // The first failure ends the round. Later successes and failures from it are
                    // ignored, as are those from an earlier round.
                    if (round == _round && isFetching) {
                        isFetching = false;
                        Logger.d(LOGGER_TAG, "Failed to retrieve preview url for thread: " + Thread.currentThread().getId());
                        if (callback != null) {
                            callback.onInitializedFailure(errorCode, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Locations are compared exactly, so "Global" and "global" count as two distinct locations. A
     * null list and an empty list both raise EmptyConfigsException.
     */
    private void ValidateConfigs(List<AdFlowConfig> configs) throws InvalidConfigException {
        if (configs == null || configs.isEmpty()) {
            throw new EmptyConfigsException("Adflow configuration list is empty.");
        }
        Set<String> usedLocationStrings = new HashSet<>(configs.size());
        for (AdFlowConfig config : configs) {
            if (StringUtils.isNullOrWhitespace(config.getApiKey())) {
                throw new InvalidConfigException("Api key has not been set for one of the provided Adflow configs.");
            }
            String location = config.getLocation();
            if (StringUtils.isNullOrWhitespace(location)) {
                throw new InvalidConfigException("location has not been set for one of the provided Adflow configs. Please set a unique location string " + "for each combination of api key and referrer values.");
            }
            if (!usedLocationStrings.add(location)) {
                throw new NotUniqueException("Re-use of location string is not allowed. Please set a unique location string for each " + "combination of api key and referrer values.");
            }
        }
    }

    /**
     * A null onSuccess or onFailure is skipped, so the caller may pass only the outcome it cares
     * about.
     */
    private IInitializationCallback createInitCallback(Runnable onSuccess, BiConsumer<Integer, String> onFailure) {
        return new IInitializationCallback() {
            @Override
            public void onInitializedSucceed() {
                if (null != onSuccess) {
                    postSuccess(onSuccess);
                }
            }

            @Override
            public void onInitializedFailure(int statusCode, String errorMessage) {
                if (null != onFailure) {
                    postFailure(onFailure, statusCode, errorMessage);
                }
            }
        };
    }

    /**
     * Posts success callback to the main thread for safe UI updates.
     */
    private void postSuccess(Runnable onSuccess) {
        // Posts to the main looper. An exception thrown by the caller's code is logged and not
        // passed on.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                onSuccess.run();
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Exception in success callback", e);
            }
        });
    }

    /**
     * Posts failure callback to the main thread for safe UI updates.
     */
    private void postFailure(BiConsumer<Integer, String> onFailure, int errorCode, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                onFailure.accept(errorCode, message);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Exception in failure callback", e);
            }
        });
    }

    private void postFailure(IInitializationCallback onFailure, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                onFailure.onInitializedFailure(-1, message);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Exception in failure callback", e);
            }
        });
    }

    /**
     * Uses only the config map stored by the last init. If the location has no entry, the result
     * is a posted failure with the INVALID_RESPONSE_FORMAT error code, and no request is made.
     */
    private static void getPreviewUrlFromNetwork(String location, IUrlRetrievedCallback callback) {

        AdFlowConfig adFlowConfig = INSTANCE.adFlowConfigMap.get(configLocation(location));
        if (null == adFlowConfig){
            // No right config found, early return
            Log.e(LOGGER_TAG, "No config found for location: " + location + ". Please verify your init location and view widget location match.");
            if (null != callback) {
                // Post callback to main thread to ensure UI updates
                ApiError error = ApiError.fromErrorType(ApiError.ErrorType.INVALID_RESPONSE_FORMAT);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        callback.onUrlRetrievalFailed(error.getErrorCode(), "No config found for location: " + location);
                    } catch (Exception e) {
                        Log.e(LOGGER_TAG, "Exception in callback", e);
                    }
                });
            }
            return;
        }
        INSTANCE.getPreviewUrlFromNetwork(adFlowConfig, callback);
    }

    /**
     * Starts every request without waiting for the others, so answers may come back in any order.
     */
    private void getAllPreviewUrlsInternal(
            List<AdFlowConfig> adFlowConfigs,
            IUrlRetrievedCallback callback) {
        for (AdFlowConfig config : adFlowConfigs) {
            getPreviewUrlFromNetwork(config, callback);
        }
    }

    /**
     * Chooses between three paths: a blank API key gives a posted UNAUTHORIZED_REQUEST failure, a
     * blank referrer builds a lead URL locally, and otherwise the API is called with the referrer
     * sent as the Referer header.
     */
    private void getPreviewUrlFromNetwork(final AdFlowConfig config, IUrlRetrievedCallback callback) {

        final String apiKey = config.getApiKey();
        final String referrer = config.getReferrer();
        final String configLocationString = config.getLocation();

        if (StringUtils.isNullOrWhitespace(apiKey)) {
            Log.w(LOGGER_TAG, "API key is missing");
            if (null != callback) {
                // Post callback to main thread to ensure UI updates
                ApiError error = ApiError.fromErrorType(ApiError.ErrorType.UNAUTHORIZED_REQUEST);
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onUrlRetrievalFailed(error.getErrorCode(), error.getMessage());
                });
            }
            return;
        }

        // Log all config values
        Logger.d(LOGGER_TAG, "BASE_URL: https://api.adflow.example/api/");
        Logger.d(LOGGER_TAG, "TELEMETRY_BASE_URL: https://track.adflow.example");
        Logger.d(LOGGER_TAG, "LEAD_MANAGER_BASE_URL: https://leads.adflow.example/");
        Logger.d(LOGGER_TAG, "API KEY: " + apiKey);
        Logger.d(LOGGER_TAG, "REFERRER: " + referrer);
        Logger.d(LOGGER_TAG, "LOCATION: " + configLocationString);

        if (StringUtils.isNullOrWhitespace(referrer)) {
            // This path makes no network call and always counts as a success. For example, the key
            // abc gives a URL ending in ?FLOW=abc.
            String leadUrl = "https://leads.adflow.example/?FLOW=" + apiKey;
            cacheAndCallback(config, leadUrl, callback);
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", referrer);

        _apiClient.getAdUrl(apiKey, headers, null, new IAdUrlCallback() {
            @Override
            public void onSuccess(String adUrl) {
                // An empty URL is reported as an INVALID_RESPONSE_FORMAT failure and is not
                // cached.
                if (!adUrl.isEmpty()) {
                    Log.d(LOGGER_TAG, "--- Preview Link Fetched: " + adUrl);

                    // Track telemetry for successful preview retrieval
                    TelemetrySDK.urlRetrieved(null, configLocationString, adUrl);

                    cacheAndCallback(config, adUrl, callback);
                } else {
                    Log.d(LOGGER_TAG, "--- Ad URL is empty");

                    // Track telemetry for empty response
                    TelemetrySDK.urlEmpty(null, configLocationString);

                    if (null != callback) {
                        ApiError error = ApiError.fromErrorType(ApiError.ErrorType.INVALID_RESPONSE_FORMAT);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.onUrlRetrievalFailed(error.getErrorCode(),  error.getMessage());
                        });
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.w(LOGGER_TAG, "--- Error fetching Preview Link: : " + message );
                if (null != callback) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Log.d(LOGGER_TAG, "Error code: " + errorCode + ", message: " + message);
                        // The API client has already mapped the failure to an ApiError code.
                        callback.onUrlRetrievalFailed(errorCode, message);
                    });
                }
            }
        });
    }

    /**
     * Writes to the cache before posting the callback, so the cache already holds the URL when
     * onUrlRetrieved runs.
     */
    private void cacheAndCallback(AdFlowConfig config, String adUrl, IUrlRetrievedCallback callback) {
        AdFlowCache.markInitialized(config, adUrl);

        if (null != callback) {
            // Post callback to main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.onUrlRetrieved(adUrl);
                } catch (Exception e) {
                    Log.e(LOGGER_TAG, "Exception in onUrlRetrieved callback", e);
                }
            });
        }
    }

    /**
     * A cache hit calls the callback at once on the calling thread. A miss, including an expired
     * or preview-scoped entry, fetches from the network and answers later on the main thread.
     */
    public static void getPreviewUrl(final String location, IUrlRetrievedCallback callback) {
        String currentAdUrl;
        try {

            currentAdUrl = getPreviewUrlFromCache(location);

            if (null != currentAdUrl && !currentAdUrl.isEmpty()) {
                if (null != callback) {
                    callback.onUrlRetrieved(currentAdUrl);
                }
            } else {
                Log.w(LOGGER_TAG, "Preview URL is empty or null. Fetching from network");
                getPreviewUrlFromNetwork(location, callback);
            }

        } catch (Exception e) {
            // Any exception is logged here, and the callback is then not called.
            Log.e(LOGGER_TAG, "Error updating launch URL", e);
        }
    }
}
