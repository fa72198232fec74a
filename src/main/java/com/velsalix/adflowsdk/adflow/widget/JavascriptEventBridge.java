/*
 * Bridges messages posted by the ad page's JavaScript to native code. handleEvent splits a
 * comma-separated string, dispatches on its first field, and posts listener calls and layout
 * changes to the main thread. A 15-second timeout, started by startTimeOutHandler, collapses the
 * WebView and reports a timeout. It is cancelled when an offers message arrives, on exit, or when
 * the web view client sees a page finish. Closing sets the WebView height to zero rather than
 * destroying it, and content-height messages resize it to pixels using the screen density. After
 * cleanup, listener callbacks are skipped until a new listener is set.
 */
package com.velsalix.adflowsdk.adflow.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velsalix.adflowsdk.adflow.Logger;
import com.velsalix.adflowsdk.adflow.publiccontracts.IAdflowListener;

public class JavascriptEventBridge {
    /**
     * Echoed back in every listener callback to identify the view.
     */
    private String viewId = "";
    private final String LOGGER_TAG = JavascriptEventBridge.class.toString();
    private IAdflowListener adFlowListener;
    private final Handler handler;
    /**
     * Both handlers post to the main looper. Timeouts get their own handler, so
     * removeTimeoutHandler cancels only the timeout, while cleanup clears both.
     */
    private final Handler timeoutHandler;
    /**
     * Holds the only pending timeout; restarting the timeout replaces it.
     */
    private Runnable timeoutRunnable;
    private final WebView webview;
    private final Context context; // Direct context
    private String adSessionId;
    /**
     * When true, the content height is capped at the parent's height; when false, the WebView
     * grows to the full content height.
     */
    private boolean isScrollingEnabled = false;
    /**
     * Refreshed from the direct parent on each height update; -1 when the parent is not a View.
     */
    private int parentHeight = -1;
    private String expectedOrigin = null;
    private final IJavascriptTelemetryCallback jsTelemetryCallback;

    public JavascriptEventBridge(
            Context context,
            WebView webview,
            IAdflowListener adFlowListener,
            String adSessionId,
            String viewId,
            IJavascriptTelemetryCallback jsTelemetryCallback) {
        this.context = context; // Keep direct context reference
        this.adFlowListener = adFlowListener;
        this.webview = webview;
        this.viewId = viewId;
        this.adSessionId = adSessionId;
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.jsTelemetryCallback = jsTelemetryCallback;
    }

    public void setAdSessionId(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setIsScrollingEnabled(boolean isScrollingEnabled) {
        this.isScrollingEnabled = isScrollingEnabled;
    }

    /**
     * Cancels any earlier timeout first, so calling this twice leaves just one pending; the new
     * timeout fires 15000 ms later on the main thread unless it is removed.
     */
    public void startTimeOutHandler() {
        if (this.timeoutRunnable != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }

        this.timeoutRunnable = () -> {
            Logger.d(LOGGER_TAG, "------------ Executing timeout runnable for " + hashCode() + " -----------");
            // This runs on the main thread, and closeWebview only posts its work, so the timeout
            // is reported before the view actually collapses.
            this.closeWebview();
            if (this.jsTelemetryCallback != null) {
                this.jsTelemetryCallback.unitTimeout(this.adSessionId);
            } else {
                Logger.e(LOGGER_TAG, "Telemetry object is null during timeout.");
            }
        };

        this.timeoutHandler.postDelayed(this.timeoutRunnable, 15000);
        Logger.d(LOGGER_TAG, "postDelayed timeout runnable for " + hashCode());
    }

    protected void removeTimeoutHandler() {
        if (timeoutHandler != null) {
            Logger.d(LOGGER_TAG, "Removing timeout runnable for " + hashCode());
            // Has no effect when the stored timeout has already run or was already removed.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            Logger.d(LOGGER_TAG, "Remove successful: " + hashCode());
        }
    }

    public void cleanup() {
        Logger.d(LOGGER_TAG, "Cleaning up JavascriptEventBridge for " + this.hashCode());

        if (timeoutHandler != null) {
            // Passing null removes every queued runnable and message, including posted close, load
            // and resize work that has not run yet.
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        timeoutRunnable = null;
        // With the listener null, posted callbacks that run later skip their notification.
        adFlowListener = null;
        expectedOrigin = null;

        Logger.d(LOGGER_TAG, "Cleanup completed for " + this.hashCode());
    }

    public void setAdFlowListener(IAdflowListener adFlowListener) {
        this.adFlowListener = adFlowListener;
    }

    /**
     * Collapses the WebView rather than destroying it: the height becomes 0 and the cache is
     * cleared, so a later content-height message can size it again. The dismiss callback still
     * fires when the WebView has no layout params.
     */
    public void closeWebview() {
        handler.post(() -> {
            Logger.d("closeWebview", "************************************************************");
            Logger.d("closeWebview", "*                   Handle close web view                  *");
            Logger.d("closeWebview", "************************************************************");

            ViewGroup.LayoutParams layoutParams = webview.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = 0;
                Logger.d("LayoutParams", "Updating WebView height to: 0");

                webview.clearCache(true);
                webview.setLayoutParams(layoutParams);
                webview.requestLayout();
            }

            if (adFlowListener != null) {
                adFlowListener.onViewDismiss(viewId);
            }

            Logger.d("closeWebView", "----------- closeWebView After Web View destroy ----------");
        });
    }

    /**
     * Posts the loaded notification to the main thread; it is only reached when offers are
     * confirmed.
     */
    protected void webViewLoaded() {
        handler.post(() -> {
            Logger.d(LOGGER_TAG, "Setting to visible");
            if (adFlowListener != null) {
                adFlowListener.onViewLoaded(viewId);
            } else {
                Logger.d("webViewLoaded", "----------- adFlowListener is NULL.");
            }
        });
    }

    /**
     * The page's JavaScript calls this on a WebView background thread, not the main thread, so
     * every view or listener access is posted to handler. Example: "data-ft-content-height,320.5"
     * splits into the event name and the value 320.5.
     */
    @JavascriptInterface
    public void handleEvent(String data) {
        Logger.d("handleEvent", "************************************************************");
        Logger.d("handleEvent", "data: " + data);
        Logger.d("handleEvent", "************************************************************");

        if (data != null) {
            Logger.d("------------- JsObjectHandleEvent: ", data);
            // A string of only commas splits to an empty array, which the length check skips; an
            // empty string gives one empty field, which falls to the default branch.
            String[] values = data.split(",");

            if (values.length != 0) {
                switch (values[0]) {
                    case "lm-internal-ad-launched":
                        handler.post(() -> {
                            if (adFlowListener != null) {
                                adFlowListener.onInternalAdLaunched(viewId);
                            }
                        });
                        break;
                    case "lm-internal-ad-closed":
                        handler.post(() -> {
                            if (adFlowListener != null) {
                                adFlowListener.onInternalAdClosed(viewId);
                            }
                        });
                        break;
                    case "data-ft-confirmed":
                        handleAdOffers(values);
                        break;
                    case "data-ft-exit":
                        Logger.d("JsObject", "Detected user exited ad container");
                        closeWebview();
                        // Exit collapses the view and cancels the pending timeout, so the timeout
                        // cannot report later.
                        removeTimeoutHandler();
                        break;
                    case "data-ft-content-height":
                        handleContentHeight(values);
                        break;

                    default:
                        Logger.d("handleEvent", "Unhandled event: " + values[0]);
                }
            }
        }
    }

    /**
     * The second field decides the outcome. Any value other than "0" counts as offers and is
     * parsed as the load time passed to unitDisplay; "0" or a missing field reports no offers and
     * closes the view. Example: "data-ft-confirmed,850" shows the view and reports 850, while
     * "data-ft-confirmed,abc" still shows the view but sends no display telemetry.
     */
    private void handleAdOffers(String[] values) {
        Logger.d("handleAdOffers", "************************************************************");
        Logger.d("handleAdOffers", "*                     Handle Ad Offer                      *");
        Logger.d("handleAdOffers", "************************************************************");

        // The timeout is cancelled first whatever the outcome, so any confirmed message ends it.
        removeTimeoutHandler();

        if (values.length > 1 && !values[1].equals("0")) {
            Logger.d("JsObject", ">>>>> Received fluent co ad offers");
            webViewLoaded();
            if (this.jsTelemetryCallback != null) {
                try {
                    this.jsTelemetryCallback.unitDisplay(adSessionId, Long.parseLong(values[1].trim()));
                } catch (NumberFormatException e) {
                    Logger.e("handleAdOffers", "Failed to parse time to load: " + values[1]);
                }
            }
        } else {
            if (this.jsTelemetryCallback != null) {
                this.jsTelemetryCallback.unitNoOffers(adSessionId);
            }
            Logger.d("JsObject", "Did not receive fluent co ad offers");
            closeWebview();
            removeTimeoutHandler();
        }
    }

    /**
     * Height arrives in density-independent units and is converted to pixels by density, rounded
     * up. Example at density 2.75: 100.3 becomes ceil(275.825) = 276 px; with scrolling enabled
     * and a 200 px parent, it becomes 200. A value that is not a number, or is 0 or less, is
     * logged and ignored, and the size stays unchanged.
     */
    private void handleContentHeight(String[] values) {
        Logger.d("handleContentHeight", "************************************************************");
        Logger.d("handleContentHeight", "*                    Handle Content Height                 *");
        Logger.d("handleContentHeight", "************************************************************");

        if (values.length < 2) {
            Logger.e("handleContentHeight", "Invalid event data for content height");
            return;
        }

        double contentHeight = 0;
        try {
            contentHeight = Double.parseDouble(values[1]);
        } catch (NumberFormatException e) {
            Logger.e("handleContentHeight", "Failed to parse content height: " + values[1]);
        }

        if (contentHeight > 0) {
            final double finalHeight = contentHeight;
            handler.post(() -> {
                if (context != null && webview != null) {
                    // Read on the main thread at resize time; a parent not yet laid out reports 0,
                    // so the cap is skipped.
                    parentHeight = getParentHeight(webview);
                    Log.d("handleContentHeight", "parentHeight: " + parentHeight);

                    ViewGroup.LayoutParams layoutParams = webview.getLayoutParams();

                    if (layoutParams != null) {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        int newHeight = isScrollingEnabled
                                ? (parentHeight > 0 ? Math.min(parentHeight, (int) Math.ceil(finalHeight * displayMetrics.density)) : (int) Math.ceil(finalHeight * displayMetrics.density))
                                : (int) Math.ceil(finalHeight * displayMetrics.density);

                        Log.d("handleContentHeight", "newHeight: " + newHeight);

                        layoutParams.height = newHeight;
                        webview.setLayoutParams(layoutParams);
                        webview.requestLayout();
                        webview.invalidate();

                        if (adFlowListener != null) {
                            // The listener gets the parsed value in page units, such as "320.5",
                            // not the pixel height applied.
                            adFlowListener.onContentHeightChanged(viewId, String.valueOf(finalHeight));
                        } else {
                            Logger.e("handleContentHeight", "AdFlowListener is null. Cannot notify of height change.");
                        }

                        Logger.d("LayoutParams", "Updated WebView height to: " + newHeight);
                    } else {
                        Logger.e("handleContentHeight", "WebView LayoutParams is null. Cannot update height.");
                    }
                } else {
                    Logger.e("handleContentHeight", "Context or WebView is null. Cannot proceed.");
                }
            });
        } else {
            Logger.d("handleContentHeight", "Ad view height is below the minimum threshold: " + contentHeight);
        }
    }

    /**
     * Returns the direct parent's current laid-out height, or -1 when the view is detached or its
     * parent is not a View.
     */
    private int getParentHeight(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? ((View) parent).getHeight() : -1;
    }
}
