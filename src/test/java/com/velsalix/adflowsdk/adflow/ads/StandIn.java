package com.velsalix.adflowsdk.adflow.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.velsalix.adflowsdk.adflow.FluentAdflowStaticWrapper;
import com.velsalix.adflowsdk.adflow.networking.APIClient;
import com.velsalix.adflowsdk.adflow.networking.IApiClient;
import com.velsalix.adflowsdk.adflow.networking.TelemetrySDK;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adservice.AdServiceStandIn;

/** Points the SDK at the ad service stand-in, and waits as an app's main thread would. */
public final class StandIn {
    private StandIn() {}

    public static AdServiceStandIn start(String... apiKeys) throws IOException {
        AdServiceStandIn service = new AdServiceStandIn(apiKeys);
        AdUrlManager.setApiClientForTests(new APIClient(service.adApiBaseUrl(), service.telemetryBaseUrl()));
        TelemetrySDK.setInstanceForTests(new TelemetrySDK(new APIClient(service.adApiBaseUrl(), service.telemetryBaseUrl()), null));
        AdFlowCache.clearCache();
        return service;
    }

    /** Initialises the SDK for one location, as an app does, and waits until its URL is fetched. */
    public static void initLocation(String apiKey, String location) {
        boolean[] initialized = new boolean[1];
        FluentAdflowStaticWrapper.init(List.of(AdFlowConfig.builder().apiKey(apiKey).referrer("https://publisher.example")
                .location(location).build()), () -> initialized[0] = true, null);
        await(() -> initialized[0]);
    }

    public static void useApiClient(IApiClient client) {
        AdUrlManager.setApiClientForTests(client);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the WebView loads the widget's wrapper HTML; the launch URL in its iframe. */
    public static String launchUrl(WebView webView) {
        await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        Matcher src = Pattern.compile("src=\"([^\"]*)\"").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        if (!src.find()) throw new AssertionError("no iframe src in the loaded HTML");
        return Html.fromHtml(src.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** The first telemetry event of that name that the stand-in receives, as it was sent. */
    public static JsonObject event(AdServiceStandIn service, String name) {
        await(() -> received(service, name));
        return service.telemetryEvents().stream().filter(sent -> named(sent, name)).findFirst().get();
    }

    public static boolean received(AdServiceStandIn service, String name) {
        return service.telemetryEvents().stream().anyMatch(sent -> named(sent, name));
    }

    private static boolean named(JsonObject sent, String name) {
        return name.equals(sent.getAsJsonObject("event").get("eventName").getAsString());
    }
}
