/*
 * Shows an ad page inside a WebView and reports its lifecycle to the host app. init creates and
 * configures the WebView, registers a JavaScript bridge under the name "Android", and wraps the
 * caller's listener so that events also drive the public onAdShow and onInternalAdLaunched
 * consumers. setParams merges the caller's parameters, starts a new ad session, passes the session
 * and view id to the bridge and web client, and asks AdUrlManager for a URL for the current
 * location. The URL comes back through onUrlRetrieved, and refresh and loadAd then build the final
 * launch URL and post an iframe wrapper page to the main thread. cleanup releases the WebView and
 * callbacks, and loads already posted to the main thread return early once the WebView is gone.
 */
package com.velsalix.adflowsdk.adflow;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velsalix.adflowsdk.adflow.ads.AdFlowConfig;
import com.velsalix.adflowsdk.adflow.ads.AdUrlManager;
import com.velsalix.adflowsdk.adflow.ads.AdvertisingManager;
import com.velsalix.adflowsdk.adflow.networking.TelemetrySDK;
import com.velsalix.adflowsdk.adflow.publiccontracts.IAdflowListener;
import com.velsalix.adflowsdk.adflow.utilities.StringUtils;
import com.velsalix.adflowsdk.adflow.utilities.TimeZoneUtils;
import com.velsalix.adflowsdk.adflow.widget.DebugWebChromeClient;
import com.velsalix.adflowsdk.adflow.widget.FluentAdWebViewClient;
import com.velsalix.adflowsdk.adflow.widget.IAdflowWidget;
import com.velsalix.adflowsdk.adflow.widget.IJavascriptTelemetryCallback;
import com.velsalix.adflowsdk.adflow.widget.IUrlRetrievedCallback;
import com.velsalix.adflowsdk.adflow.widget.JavascriptEventBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class FluentAdflowWidget implements IAdflowWidget, IJavascriptTelemetryCallback, IUrlRetrievedCallback {

    /**
     * Class.toString gives "class " plus the fully qualified name, so log lines are tagged with
     * that whole string.
     */
    private static final String LOGGER_TAG = FluentAdflowWidget.class.toString();

    private Context appContext;
    private IAdflowListener adFlowListener;
    private WebView webView;
    private JavascriptEventBridge javascriptEventBridge;
    private FluentAdWebViewClient fluentAdWebViewClient;

    private String currentViewId = "";
    private String launchUrl = "";
    private String locationString = AdFlowConfig.DEFAULT_LOCATION;
    /**
     * Holds keys from every setParams call because it is never cleared, so a key passed once stays
     * in later launch URLs unless a later call overwrites it.
     */
    private final Map<String, String> queryParams = new ConcurrentHashMap<>();
    /**
     * A copy of the most recent non-null map given to setParams, replaced as a whole rather than
     * merged.
     */
    private volatile Map<String, String> lastAttemptedQueryParams = new ConcurrentHashMap<>();
    /**
     * Stays null until the first setParams; while it is null, refresh uses
     * TelemetrySDK.appSessionId as the telemetrySessionId.
     */
    private String adSessionId = null;
    /**
     * Read by init for the scroll bars, by getAdWrapperHtml for the iframe scrolling attribute,
     * and passed on to the bridge.
     */
    private boolean isScrollingEnabled = false;

    /**
     * onAdShow receives true when a view loads and false when it is dismissed;
     * onInternalAdLaunched receives true on launch and false on close. cleanup sets both to null.
     */
    public Consumer<Boolean> onAdShow = null;
    public Consumer<Boolean> onInternalAdLaunched = null;

    @Override
    public FluentAdflowWidget init(Context context) {
        // A null location becomes AdFlowConfig.DEFAULT_LOCATION through setLocationString.
        return init(context, null);
    }

    public FluentAdflowWidget init(Context context, String locationsString) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null or empty.");
        }

        setLocationString(locationsString);
        this.appContext = context;

        // The advertising id is requested only when none is cached yet, and the callback only logs
        // the outcome, so init never uses the value itself.
        String gaid = AdvertisingManager.getGAID();

        if (gaid == null) {
            AdvertisingManager.retrieveGAIDIfAvailable(appContext, (retrievedGAID) -> {
                if (retrievedGAID != null) {
                    Log.d(LOGGER_TAG, "GAID retrieved successfully: " + retrievedGAID);
                } else {
                    Log.d(LOGGER_TAG, "Failed to retrieve GAID or Limit Ad Tracking is enabled.");
                }
            });
        } else {
            Log.d(LOGGER_TAG, "GAID already retrieved: " + gaid);
        }

        // Each method first forwards to the caller's listener, then reports a boolean to the
        // matching consumer. Both fields are read when the event fires, so a listener or consumer
        // set after init still takes effect.
        IAdflowListener internalAdflowListener = new IAdflowListener() {
            @Override
            public void onViewDismiss(String viewId) {
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- onViewDismiss -------------");
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- viewId: " + viewId);

                if (adFlowListener != null) adFlowListener.onViewDismiss(viewId);
                if (onAdShow != null) onAdShow.accept(false);
                else Log.d(LOGGER_TAG, "onAdShow handler is not set.");
            }

            @Override
            public void onViewLoaded(String viewId) {
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- onViewLoaded --------------");
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- viewId: " + viewId);

                if (adFlowListener != null) adFlowListener.onViewLoaded(viewId);
                if (onAdShow != null) onAdShow.accept(true);
                else Log.d(LOGGER_TAG, "onAdShow handler is not set.");
            }

            @Override
            public void onContentHeightChanged(String viewId, String height) {
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "--------- onContentHeightChanged --------");
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- viewId: " + viewId);
                Logger.d(LOGGER_TAG, "------------- height: " + height);

                if (adFlowListener != null) adFlowListener.onContentHeightChanged(viewId, height);
            }

            @Override
            public void onInternalAdLaunched(String viewId) {
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "--------- onInternalAdLaunched ----------");
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- viewId: " + viewId);

                if (adFlowListener != null) adFlowListener.onInternalAdLaunched(viewId);
                if (onInternalAdLaunched != null) onInternalAdLaunched.accept(true);
                else Log.d(LOGGER_TAG, "onInternalAdLaunched handler is not set.");
            }

            @Override
            public void onInternalAdClosed(String viewId) {
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "---------- onInternalAdClosed -----------");
                Logger.d(LOGGER_TAG, "-----------------------------------------");
                Logger.d(LOGGER_TAG, "------------- viewId: " + viewId);

                if (adFlowListener != null) adFlowListener.onInternalAdClosed(viewId);
                if (onInternalAdLaunched != null) onInternalAdLaunched.accept(false);
                else Log.d(LOGGER_TAG, "onInternalAdLaunched handler is not set.");
            }
        };

        webView = new WebView(this.appContext);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // On the first init these receive a null session id and an empty view id. setParams later
        // supplies the real values through setters.
        javascriptEventBridge = new JavascriptEventBridge(this.appContext, webView, internalAdflowListener, adSessionId, currentViewId, this);
        fluentAdWebViewClient = new FluentAdWebViewClient(javascriptEventBridge, this.appContext, adSessionId, this);

        webView.setWebViewClient(fluentAdWebViewClient);
        webView.setWebChromeClient(new DebugWebChromeClient());

        // Only the scroll bars follow the flag here; the touch listener that keeps drags inside
        // the WebView is installed only by setScrollingEnabled.
        webView.setHorizontalScrollBarEnabled(isScrollingEnabled);
        webView.setVerticalScrollBarEnabled(isScrollingEnabled);
        webView.setScrollbarFadingEnabled(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each page load go to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The wrapper HTML's message handler calls Android.handleEvent, so this name must match
        // that script and the name cleanup removes.
        webView.addJavascriptInterface(javascriptEventBridge, "Android");

        Logger.d(LOGGER_TAG, "WebView configured -> Height: " + webView.getHeight());

        return this;
    }

    @Override
    public void setParams(HashMap<String, String> params) {

        // A null map is ignored completely, with no new session and no reload.
        if (params == null) return;

        lastAttemptedQueryParams = new ConcurrentHashMap<>(params);
        // Every accepted call starts a new session id, which is used for telemetry and in the
        // launch URL.
        adSessionId = UUID.randomUUID().toString();

        double offset = TimeZoneUtils.getOffsetToUTCInHours(TimeZone.getDefault());
        // Stored before putAll, so a caller-supplied localTimeOffset key replaces the computed
        // one.
        queryParams.put("localTimeOffset", String.valueOf(offset));

        // If "viewId" is absent, a random UUID becomes the view id.
        String viewId = params.getOrDefault("viewId", UUID.randomUUID().toString());
        setCurrentViewId(viewId);
        Logger.d(LOGGER_TAG, "------ currentViewId: " + currentViewId);
        queryParams.putAll(params);

        if (fluentAdWebViewClient != null) {
            fluentAdWebViewClient.setAdSessionId(adSessionId);
        }

        if (javascriptEventBridge != null) {
            javascriptEventBridge.setViewId(currentViewId);
            javascriptEventBridge.setAdSessionId(adSessionId);
            // The bridge's timeout handling starts here, before the launch URL has even been
            // fetched.
            javascriptEventBridge.startTimeOutHandler();
            javascriptEventBridge.setIsScrollingEnabled(isScrollingEnabled);
        }

        // The result arrives through onUrlRetrieved, which calls refresh, or through
        // onUrlRetrievalFailed, which only logs.
        updateLaunchUrl();


        Logger.d(LOGGER_TAG, "-----------------------------------------");
        Logger.d(LOGGER_TAG, "---------       setParams        --------");
        Logger.d(LOGGER_TAG, "-----------------------------------------");
    }

    private void refresh(String baseUrl) {

        Uri uri = Uri.parse(baseUrl);
        // The query is cleared and then appended again through the builder, so base parameters
        // come out re-encoded in their original order, followed by the added keys.
        Uri.Builder builder = uri.buildUpon().clearQuery();

        for (String paramKey : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(paramKey)) {
                builder.appendQueryParameter(paramKey, value);
            }
        }

        // ConcurrentHashMap does not define an iteration order, so the order of the added keys in
        // the URL can vary.
        queryParams.forEach((key, value) -> {
            // Email is left out here so it can be added last with its own encoding.
            if ("email".equals(key)) return;
            builder.appendQueryParameter(key, value);
        });


        // Always appended, so the built URL has a query and the "&email=" concatenation below
        // produces a valid parameter.
        builder.appendQueryParameter("telemetrySessionId", adSessionId == null ? TelemetrySDK.appSessionId : adSessionId);

        if(queryParams.containsKey("email")){
            String email = queryParams.get("email");
            if (email != null) {
                // Appended last, encoded so that "+" and "&" survive; "@" stays as it is
                launchUrl = builder.build().toString() + "&email=" + Uri.encode(email, "@");
            } else {
                // Build the final URL without the email parameter
                launchUrl = builder.build().toString();
            }
        } else {
            launchUrl = builder.build().toString();
        }

        Log.d(LOGGER_TAG, "#######################################################################################################################");
        Log.d(LOGGER_TAG, "Launch URL updated: " + launchUrl);
        Log.d(LOGGER_TAG, "#######################################################################################################################");

        // Uses the stored location field, which setLocationString never leaves null or blank.
        loadAd(locationString);
    }

    private void updateLaunchUrl() {
        // This widget is the callback, so the result comes back through onUrlRetrieved or
        // onUrlRetrievalFailed.
        AdUrlManager.getPreviewUrl(locationString, this);
    }

    private void loadAd(String locationsString) {
        // Before init or after cleanup there is no WebView, so the retrieved URL is dropped.
        if (webView == null) return;

        if (launchUrl == null || launchUrl.isEmpty()) {
            return;
        }

        // Telemetry gets a copy of the parameters, email included, together with the session id
        // and location.
        TelemetrySDK.partnerDataPassed(appContext, new HashMap<>(queryParams), this.adSessionId, locationsString);

        // Layout params exist only after the host has attached the view or set them. Without them
        // the height reset is skipped and only the content is loaded.
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams != null) {
            // The height is changed on the shared params object at once, but it is applied through
            // setLayoutParams only in the posted task.
            layoutParams.height = 0;
            Logger.d("LayoutParams", "Updating WebView height to: " + 0);

            // Post logic to the main thread's queue
            new Handler(Looper.getMainLooper()).post(() -> {
                // cleanup may run between posting and running, so the task checks for the WebView
                // again.
                if (webView == null) return; // cleanup ran first
                webView.clearCache(true); // Clear cache to avoid old content
                webView.setLayoutParams(layoutParams);
                webView.requestLayout(); // Request a layout pass
            });
        }

        // The HTML is built on the calling thread, so the posted load uses the launch URL and
        // scrolling flag as they were at this moment.
        String adContent = getAdWrapperHtml(launchUrl);

        // Post loading the content to the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (webView == null) return; // cleanup ran first
            // A null base URL gives the wrapper page no real origin; the ad itself loads from the
            // iframe's src.
            webView.loadDataWithBaseURL(null, adContent, "text/html", "UTF-8", null);
        });
    }


    /**
     * The URL is HTML-escaped for the src attribute, for example "&" becomes "&amp;", which the
     * browser decodes back. The page forwards every postMessage payload to the bridge's
     * handleEvent.
     */
    private String getAdWrapperHtml(String adURL) {
        Logger.d("FluentAdflowWidget", "----------- getAdWrapperHtml: " + adURL);
        return "<html><head>" +
                "    <meta name=\"viewport\" " +
                "         content=\"width=device-width, initial-scale=1.0, " +
                "maximum-scale=1.0, user-scalable=yes\">" +
                "    <style type=\"text/css\">" +
                "       body { margin: 0; padding: 0; overflow: auto; " +
                "width: 100%; height: 100%; overscroll-behavior: none;}" +
                "       .contentFrame { width: 100%; height: 100%; border: none; overflow:auto;}" +
                "    </style>" +
                "    <script>" +
                "        window.addEventListener('message', function(event) {" +
                "            Android.handleEvent(event.data);" +
                "        });" +
                "    </script>" +
                "</head>" +
                "<body>" +
                "<iframe" +
                "        id=\"iframeId\"" +
                "        class=\"contentFrame\"" +
                "        src=\"" + TextUtils.htmlEncode(adURL) + "\"" +
                "        scrolling=\"" + (isScrollingEnabled ? "yes" : "no") + "\"" +
                "        allowfullscreen>" +
                "</iframe>" +
                "</body>" +
                "</html>";
    }

    @Override
    public WebView getView() {
        return webView;
    }

    @Override
    public void setAdFlowListener(IAdflowListener listener) {
        adFlowListener = listener;
    }

    @Override
    public IAdflowListener getAdFlowListener() {
        return adFlowListener;
    }

    public void setCurrentViewId(String viewId) {
        currentViewId = viewId;
    }

    @Override
    public String getCurrentViewId() {
        return currentViewId;
    }

    @Override
    public void setSdkWrapperName(String sdkWrapperName) {
        // Sets a static field on TelemetrySDK, so the value applies to every widget, not just this
        // one.
        TelemetrySDK.sdkWrapperName = sdkWrapperName;
    }

    @Override
    public void setSdkWrapperVersion(String sdkWrapperVersion) {
        TelemetrySDK.sdkWrapperVersion = sdkWrapperVersion;
    }

    /**
     * Before init only the flag is stored; init then applies it to the scroll bars, and setParams
     * passes it to the bridge.
     */
    public void setScrollingEnabled(boolean enabled) {
        isScrollingEnabled = enabled;
        updateScrollingEnabled();
    }

    public void setLocationString(String locationsString) {
        locationString = StringUtils.isNullOrWhitespace(locationsString) ? AdFlowConfig.DEFAULT_LOCATION : locationsString;
    }

    private void updateScrollingEnabled() {
        if (webView != null) {
            webView.setHorizontalScrollBarEnabled(isScrollingEnabled);
            webView.setVerticalScrollBarEnabled(isScrollingEnabled);

            if (isScrollingEnabled) {

                // On press the parent is asked not to intercept touches, so drags scroll the
                // WebView inside a scrolling parent; on release interception is allowed again.
                webView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // Passing the event on to onTouchEvent keeps the WebView's normal touch
                    // handling.
                    return v.onTouchEvent(event);
                });

            } else {
                webView.setOnTouchListener(null);
            }

            if (javascriptEventBridge != null) {
                javascriptEventBridge.setIsScrollingEnabled(isScrollingEnabled);
            }
        }
    }

    @Override
    public void unitLaunched(String viewId) {
        // Unlike the other telemetry callbacks, this one reports the ad session id rather than the
        // view id it receives.
        TelemetrySDK.unitLaunched(adSessionId, locationString);
    }

    @Override
    public void unitDisplay(String viewId, long ms) {
        TelemetrySDK.unitDisplayed(viewId, ms, locationString);
    }

    @Override
    public void unitNoOffers(String viewId) {
        TelemetrySDK.unitNoOffers(viewId, locationString);
    }

    @Override
    public void unitTimeout(String viewId) {
        TelemetrySDK.unitTimeout(viewId, locationString);
    }

    @Override
    public void onUrlRetrieved(String completeUrl) {
        // This is where the URL from AdUrlManager enters refresh and, through it, loadAd.
        refresh(completeUrl);
    }

    @Override
    public void onUrlRetrievalFailed(int errorCode, String errorMessage) {
        // A failure is only logged; nothing is loaded and no listener is notified.
        Logger.d(LOGGER_TAG, "FAILED TO FETCH URL, errocode: " + errorCode + ", message: " + errorMessage);
    }

    @Override
    public void cleanup() {
        Logger.d(LOGGER_TAG, "Cleaning up FluentAdflowWidget");

        // The bridge is cleaned up first, while the WebView it was created with still exists.
        if (javascriptEventBridge != null) {
            javascriptEventBridge.cleanup();
            javascriptEventBridge = null;
        }

        // Clear WebView resources
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            // A blank page replaces the ad before the WebView is paused and destroyed.
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            // Remove JavaScript interface
            webView.removeJavascriptInterface("Android");

            // Destroy WebView
            webView.destroy();
            // Setting this to null makes any load already posted to the main thread return without
            // touching the destroyed view.
            webView = null;
        }

        // Clean up other references
        adFlowListener = null;
        fluentAdWebViewClient = null;
        onAdShow = null;
        onInternalAdLaunched = null;
        // Once the context is cleared, the widget needs init again before setParams can load
        // anything.
        appContext = null;

        Logger.d(LOGGER_TAG, "Cleanup completed");
    }
}
