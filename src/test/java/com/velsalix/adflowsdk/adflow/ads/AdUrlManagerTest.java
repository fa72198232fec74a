package com.velsalix.adflowsdk.adflow.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.velsalix.adflowsdk.adflow.FluentAdflowStaticWrapper;
import com.velsalix.adflowsdk.adflow.networking.APIClient;
import com.velsalix.adflowsdk.adflow.networking.IAdUrlCallback;
import com.velsalix.adflowsdk.adflow.networking.IApiClient;
import com.velsalix.adflowsdk.adflow.widget.IUrlRetrievedCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import adservice.AdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdUrlManagerTest {
    private static final String REFERRER = "https://publisher.example/page";
    private AdServiceStandIn service;

    /** What init reported, and whether it was on the main thread. */
    private static class Outcome {
        int successes;
        Integer code;
        String message;
        boolean onMainThread;

        boolean done() {
            return successes > 0 || code != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        service = StandIn.start("key-1", "key-2");
    }

    @After
    public void tearDown() {
        service.close();
    }

    private Outcome init(String apiKey, String referrer) {
        Outcome outcome = new Outcome();
        FluentAdflowStaticWrapper.init(apiKey, referrer, () -> succeed(outcome), (code, message) -> fail(outcome, code, message));
        StandIn.await(outcome::done);
        return outcome;
    }

    private Outcome init(List<AdFlowConfig> configs) {
        Outcome outcome = new Outcome();
        FluentAdflowStaticWrapper.init(configs, () -> succeed(outcome), (code, message) -> fail(outcome, code, message));
        StandIn.await(outcome::done);
        return outcome;
    }

    private static void succeed(Outcome outcome) {
        outcome.successes++;
        outcome.onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    private static void fail(Outcome outcome, int code, String message) {
        outcome.code = code;
        outcome.message = message;
        outcome.onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    private static AdFlowConfig config(String apiKey, String location) {
        return AdFlowConfig.builder().apiKey(apiKey).referrer(REFERRER).location(location).build();
    }

    /** An ad API that hands each request's api key and callback to the test. */
    private static void answerAdUrlsWith(BiConsumer<String, IAdUrlCallback> answer) {
        StandIn.useApiClient(new IApiClient() {
            @Override
            public void getAdUrl(String apiKey, Map<String, String> headers, String location, IAdUrlCallback callback) {
                answer.accept(apiKey, callback);
            }

            @Override
            public void telemetryApiCall(JsonObject data) {}

            @Override
            public void setBaseUrl(String baseUrl, String baseUrlTelemetry) {}
        });
    }

    @Test
    public void initWithAKeyFetchesAndCachesTheUrlOnTheMainThread() {
        Outcome outcome = init("key-1", REFERRER);

        assertEquals(1, outcome.successes);
        assertTrue(outcome.onMainThread);
        String url = AdFlowCache.getCachedPreviewUrl(AdFlowConfig.DEFAULT_LOCATION);
        assertTrue(url, url.contains("apiKey=key-1") && url.contains("referrer=https%3A%2F%2Fpublisher.example%2Fpage"));

        JsonObject initialized = StandIn.event(service, "sdk_initialized").getAsJsonObject("event");
        assertEquals("key-1", initialized.get("apiKey").getAsString());
        JsonObject retrieved = StandIn.event(service, "url-retrieved").getAsJsonObject("event");
        assertEquals("source-key-1", retrieved.get("sourceId").getAsString());
        assertEquals("config-default", retrieved.get("configId").getAsString());
        assertEquals("single", retrieved.getAsJsonObject("partnerData").get("implementationType").getAsString());
    }

    @Test
    public void apiFailuresReachTheCallerWithTheirOwnCodes() throws Exception {
        Outcome unknownKey = init("unknown-key", REFERRER);
        assertEquals(Integer.valueOf(1002), unknownKey.code);
        assertEquals("Unauthorized request", unknownKey.message);
        assertTrue(unknownKey.onMainThread);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StandIn.useApiClient(new APIClient("http://127.0.0.1:" + closedPort + "/api/", service.telemetryBaseUrl()));
        assertEquals(Integer.valueOf(1004), init("key-1", REFERRER).code);
    }

    @Test
    public void anEmptyUrlFailsAndIsNotCached() {
        answerAdUrlsWith((apiKey, callback) -> callback.onSuccess(""));

        assertEquals(Integer.valueOf(3002), init("key-1", REFERRER).code);
        assertNull(AdFlowCache.getCachedPreviewUrl(AdFlowConfig.DEFAULT_LOCATION));
        assertNotNull(StandIn.event(service, "url-empty"));
    }

    @Test
    public void aBlankReferrerBuildsTheLeadUrlWithNoRequest() {
        Outcome outcome = init("key-1", " ");

        assertEquals(1, outcome.successes);
        assertEquals("https://leads.adflow.example/?FLOW=key-1", AdFlowCache.getCachedPreviewUrl(AdFlowConfig.DEFAULT_LOCATION));
        assertEquals(0, service.adUrlRequests());
    }

    @Test
    public void severalConfigsSucceedOnceEveryLocationHasItsUrl() {
        List<String> cachedAtSuccess = new ArrayList<>();
        Outcome outcome = new Outcome();
        FluentAdflowStaticWrapper.init(List.of(config("key-1", "home"), config("key-2", "cart")), () -> {
            succeed(outcome);
            cachedAtSuccess.add(AdFlowCache.getCachedPreviewUrl("home"));
            cachedAtSuccess.add(AdFlowCache.getCachedPreviewUrl("cart"));
        }, (code, message) -> fail(outcome, code, message));
        StandIn.await(outcome::done);

        assertEquals(1, outcome.successes);
        assertEquals(2, service.adUrlRequests());
        assertTrue(cachedAtSuccess.get(0).contains("apiKey=key-1"));
        assertTrue(cachedAtSuccess.get(1).contains("apiKey=key-2"));
    }

    @Test
    public void theFirstFailureEndsTheRound() {
        Outcome outcome = init(List.of(config("unknown-key", "home"), config("key-1", "cart")));
        StandIn.await(() -> AdFlowCache.getCachedPreviewUrl("cart") != null);

        assertEquals(Integer.valueOf(1002), outcome.code);
        assertEquals(0, outcome.successes);
    }

    @Test
    public void aRetryAfterAFailureWaitsForItsOwnUrls() {
        Map<String, IAdUrlCallback> pending = new HashMap<>();
        answerAdUrlsWith(pending::put);
        Outcome first = new Outcome();
        FluentAdflowStaticWrapper.init(List.of(config("key-1", "home"), config("key-2", "cart"), config("key-3", "feed")),
                () -> succeed(first), (code, message) -> fail(first, code, message));
        pending.remove("key-1").onFailure(1002, "Unauthorized request");
        StandIn.await(first::done);

        Outcome retry = new Outcome();
        FluentAdflowStaticWrapper.init(List.of(config("key-4", "home")), () -> succeed(retry), (code, message) -> fail(retry, code, message));
        // The first round's other requests answer late.
        pending.remove("key-2").onSuccess("https://ads.example/?late=1");
        pending.remove("key-3").onFailure(1004, "Network error");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(retry.done());

        pending.remove("key-4").onSuccess("https://ads.example/?retry=1");
        StandIn.await(retry::done);
        assertEquals(1, retry.successes);
        assertEquals(0, first.successes);
    }

    @Test
    public void aBlankLocationFetchesTheDefaultLocationsUrl() {
        init("key-1", REFERRER);
        AdFlowCache.clearCache();
        String[] url = new String[1];
        AdUrlManager.getPreviewUrl(" ", new IUrlRetrievedCallback() {
            @Override
            public void onUrlRetrieved(String retrieved) {
                url[0] = retrieved;
            }

            @Override
            public void onUrlRetrievalFailed(int code, String message) {
                url[0] = "failed " + code;
            }
        });
        StandIn.await(() -> url[0] != null);

        assertTrue(url[0], url[0].contains("apiKey=key-1"));
    }

    @Test
    public void invalidConfigListsFailWithMinusOneAndTheReason() {
        Outcome empty = init(new ArrayList<>());
        assertEquals(Integer.valueOf(-1), empty.code);
        assertEquals("Adflow configuration list is empty.", empty.message);

        Outcome blankKey = init(List.of(config(" ", "home")));
        assertEquals(Integer.valueOf(-1), blankKey.code);
        assertTrue(blankKey.message.startsWith("Api key has not been set"));

        Outcome noLocation = init(List.of(config("key-1", null)));
        assertEquals(Integer.valueOf(-1), noLocation.code);
        assertTrue(noLocation.message.startsWith("location has not been set"));

        Outcome repeated = init(List.of(config("key-1", "home"), config("key-2", "home")));
        assertEquals(Integer.valueOf(-1), repeated.code);
        assertTrue(repeated.message.startsWith("Re-use of location string"));
        assertEquals(0, service.adUrlRequests());
    }
}
