/*
 * Tests FluentAdflowWidget directly against the service, with key-1's home location set up. setUp
 * places the widget's WebView in a FrameLayout so it has layout params. It also records every
 * listener callback and the onAdShow and onInternalAdLaunched hooks as strings in one list, so
 * tests can check ordering across them. showAd calls setParams and waits for the loaded launch
 * URL. pageSends delivers an event from a separate thread, then runs the main looper so callbacks
 * posted to the main thread have run before asserting.
 */
package com.velsalix.adflowsdk.adflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.velsalix.adflowsdk.adflow.ads.AdFlowCache;
import com.velsalix.adflowsdk.adflow.ads.StandIn;
import com.velsalix.adflowsdk.adflow.publiccontracts.IAdflowListener;
import com.velsalix.adflowsdk.adflow.widget.JavascriptEventBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adservice.AdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FluentAdflowWidgetTest {
    private AdServiceStandIn service;
    private Activity activity;
    private FluentAdflowWidget widget;
    private WebView webView;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = StandIn.start("key-1");
        StandIn.initLocation("key-1", "home");

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binds the widget to location home.
        widget = new FluentAdflowWidget().init(activity, "home");
        webView = widget.getView();
        FrameLayout container = new FrameLayout(activity);
        // The starting WRAP_CONTENT height is what malformedEventsChangeNothing compares against.
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(container);
        widget.setAdFlowListener(new IAdflowListener() {
            @Override public void onViewLoaded(String viewId) { calls.add("loaded " + viewId); }
            @Override public void onContentHeightChanged(String viewId, String height) { calls.add("height " + viewId + " " + height); }
            @Override public void onViewDismiss(String viewId) { calls.add("dismiss " + viewId); }
            @Override public void onInternalAdLaunched(String viewId) { calls.add("internal launched " + viewId); }
            @Override public void onInternalAdClosed(String viewId) { calls.add("internal closed " + viewId); }
        });
        widget.onAdShow = shown -> calls.add("adShow " + shown);
        // The suffix is added only when the hook runs on the main looper; the expected strings
        // require it.
        widget.onInternalAdLaunched = launched -> calls.add("internalAd " + launched
                + (Looper.myLooper() == Looper.getMainLooper() ? " on the main thread" : ""));
    }

    @After
    public void tearDown() {
        service.close();
    }

    /** setParams as an app calls it, then runs the main looper until the wrapper HTML is loaded. */
    private String showAd() {
        HashMap<String, String> params = new HashMap<>();
        params.put("viewId", "view-1");
        params.put("email", "user@mail.example");
        // A value with a space, so the launch URL shows it encoded as %20.
        params.put("partnerKey", "partner value");
        widget.setParams(params);
        return StandIn.launchUrl(webView);
    }

    private JavascriptEventBridge bridge() {
        return (JavascriptEventBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The page's events reach the bridge on a thread of the WebView's own, as on a device. */
    private void pageSends(String data) {
        // A new thread, joined before idling, so any main-thread work the event posts is queued
        // first.
        Thread page = new Thread(() -> bridge().handleEvent(data));
        page.start();
        try {
            page.join();
        } catch (InterruptedException e) {
            // An interrupted join fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setParamsLoadsTheFetchedUrlWithTheParamsThenFromTheCache() {
        // Clearing the cache forces a fetch, so the URL below is freshly cached.
        AdFlowCache.clearCache();
        String launchUrl = showAd();

        String fetched = AdFlowCache.getCachedPreviewUrl("home");
        // The launch URL is the cached URL followed by & and the params.
        assertTrue(launchUrl, launchUrl.startsWith(fetched + "&"));
        assertTrue(launchUrl, launchUrl.contains("&viewId=view-1") && launchUrl.contains("&partnerKey=partner%20value"));
        // email is appended last.
        assertTrue(launchUrl, launchUrl.endsWith("&email=user@mail.example"));
        // Extracts the telemetrySessionId query value: everything after = up to the next &.
        String sessionId = launchUrl.replaceAll(".*telemetrySessionId=([^&]*).*", "$1");

        JsonObject partnerData = StandIn.event(service, "partner-data-passed");
        // The partner-data-passed event carries the same session id as the launch URL.
        assertEquals(sessionId, partnerData.get("telemetrySessionId").getAsString());
        JsonObject event = partnerData.getAsJsonObject("event");
        assertEquals("partner value", event.getAsJsonObject("partnerData").get("partnerKey").getAsString());
        assertEquals("Android", event.get("deviceOsName").getAsString());
        assertEquals("source-key-1", event.get("sourceId").getAsString());
        assertEquals("config-default", event.get("configId").getAsString());

        assertEquals(2, service.adUrlRequests());
        showAd();
        // The second showAd makes no request, because the URL now comes from AdFlowCache.
        assertEquals(2, service.adUrlRequests());
    }

    @Test
    public void offersShowTheAdAndNoOffersCloseIt() {
        showAd();
        // With 3 offers, loaded comes before adShow true, and unit-displayed carries
        // offersAvailable 3.
        pageSends("data-ft-confirmed,3");
        assertEquals(List.of("loaded view-1", "adShow true"), calls);
        assertEquals(3, StandIn.event(service, "unit-displayed").getAsJsonObject("event").get("offersAvailable").getAsLong());

        calls.clear();
        // With 0 offers the ad is dismissed, the height drops to 0 and unit-no-offers is sent.
        pageSends("data-ft-confirmed,0");
        assertEquals(List.of("dismiss view-1", "adShow false"), calls);
        assertEquals(0, webView.getLayoutParams().height);
        StandIn.event(service, "unit-no-offers");
    }

    @Test
    public void contentHeightSetsTheWebViewHeightInPixels() {
        showAd();
        pageSends("data-ft-content-height,240");

        float density = activity.getResources().getDisplayMetrics().density;
        // The page's height is multiplied by display density and rounded up; at density 1.5, 240
        // gives 360 pixels. The listener still receives 240.0.
        assertEquals((int) Math.ceil(240 * density), webView.getLayoutParams().height);
        assertEquals(List.of("height view-1 240.0"), calls);
    }

    @Test
    public void internalAdsAndExitReachTheListener() {
        showAd();
        pageSends("lm-internal-ad-launched");
        pageSends("lm-internal-ad-closed");
        pageSends("data-ft-exit");

        // Launch and close each reach the listener first, then the hook on the main thread. Exit
        // gives dismiss, then adShow false.
        assertEquals(List.of("internal launched view-1", "internalAd true on the main thread", "internal closed view-1",
                "internalAd false on the main thread",
                "dismiss view-1", "adShow false"), calls);
    }

    @Test
    public void malformedEventsChangeNothing() {
        showAd();
        int height = webView.getLayoutParams().height;
        // A non-numeric height, a missing value, an unknown name and null each leave calls and
        // height unchanged.
        pageSends("data-ft-content-height,tall");
        pageSends("data-ft-content-height");
        pageSends("unknown-event,1");
        pageSends(null);

        assertEquals(List.of(), calls);
        assertEquals(height, webView.getLayoutParams().height);
    }

    @Test
    public void aFinishedPageSendsUnitLaunchedAndStopsTheTimeout() {
        showAd();
        // A finished page sends unit-launched and cancels the timeout.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        StandIn.event(service, "unit-launched");

        // 16 seconds passes the 15 at which the next test shows the timeout firing, yet nothing
        // must happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(List.of(), calls);
        assertFalse(StandIn.received(service, "unit-timeout"));
    }

    @Test
    public void withNoAnswerTheTimeoutClosesTheAd() {
        showAd();
        // After 15 seconds with no page event, the timeout dismisses the ad and sends
        // unit-timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(List.of("dismiss view-1", "adShow false"), calls);
        StandIn.event(service, "unit-timeout");
    }

    @Test
    public void cleanupRemovesTheBridgeAndTheWebView() {
        // The URL is cached, so setParams posts the load at once; cleanup comes before it runs.
        widget.setParams(new HashMap<>());
        widget.cleanup();
        shadowOf(Looper.getMainLooper()).idle();
        // The load setParams posted never ran.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        // After cleanup getView returns null, the Android interface is gone and the WebView is
        // destroyed.
        assertNull(widget.getView());
        assertNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
