/*
 * Handles page events for the ad WebView. When a page finishes, it cancels the bridge's load
 * timeout and reports the launch for the session. Every link the ad navigates to is kept out of
 * the ad view and opened instead in a full-screen popup dialog with its own WebView. That popup
 * sends Play store links to an external app, shows its header once a page finishes, and tears down
 * its WebView on dismiss. The context is held weakly, so popups and toasts are skipped once it is
 * gone.
 */
package com.velsalix.adflowsdk.adflow.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalix.adflowsdk.adflow.Logger;
import com.velsalix.adflowsdk.adflow.R;

import java.lang.ref.WeakReference;

public class FluentAdWebViewClient extends WebViewClient {

    private final String LOG_TAG_NAME = this.getClass().getName();
    private JavascriptEventBridge javascriptEventBridge;
    private final WeakReference<Context> contextRef;


    private String adSessionId = null;
    private IJavascriptTelemetryCallback jsTelemetryCallback;
    /**
     * The bridge passed here should be the one whose timeout was started, because onPageFinished
     * cancels that timeout; the telemetry callback may be null.
     */
    public FluentAdWebViewClient(JavascriptEventBridge javascriptEventBridge, Context context, String adSessionId, IJavascriptTelemetryCallback jsTelemetryCallback) {
        this.javascriptEventBridge = javascriptEventBridge;
        this.contextRef = new WeakReference<>(context);
        this.adSessionId = adSessionId;
        this.jsTelemetryCallback = jsTelemetryCallback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.d("FluentAdWebViewClient", "----------- FluentAdWebViewclient -> onPageFinished: " + url);
        super.onPageFinished(view, url);
        // Cancelling here means a page that finishes within the bridge's timeout window is never
        // collapsed by it; this runs again on every later page finish in the ad view.
        this.javascriptEventBridge.removeTimeoutHandler();
        if(this.jsTelemetryCallback !=null){
            this.jsTelemetryCallback.unitLaunched(adSessionId);
        }
    }

    public void setAdSessionId(String adSessionId){
        this.adSessionId = adSessionId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Logger.d("FluentAdWebViewClient", "----------- shouldOverrideUrlLoading: " + request.getUrl().toString());
        String uri = "";
        try {
            // The request URL is parsed into a Uri and turned back into text; if that throws, uri
            // stays empty and the toast branch runs instead.
            uri = String.valueOf(Uri.parse(request.getUrl().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!uri.isEmpty())
            showPopupWindow(uri);
        else {
            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, "URL parsing failed", Toast.LENGTH_SHORT).show();
            }
        }

        // Returning true for every URL stops the ad WebView itself from ever navigating away from
        // the ad page.
        return true;
    }

    /**
     * Builds the popup in a fixed order: dialog and layout, then the WebView client and settings,
     * then the load, then the listeners, then show. It returns without showing anything if the
     * context is gone or the layout lacks the WebView.
     */
    public void showPopupWindow(String url) {
        Logger.d("FluentAdWebViewClient", "----------- showPopupWindow: " + url);

        // Retrieve and validate the context before proceeding
        Context context = contextRef.get();
        if (context == null) {
            Logger.e("FluentAdWebViewClient", "Context is no longer available, cannot show popup");
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_popup_window);

        // Ensure the window background is transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Make the dialog window full-screen
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setFlags only changes the bits in its mask, so this second call adds the no-limits bit
        // and keeps the full-screen flag set just before.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        dialog.setCancelable(true);

        // Initialize the WebView
        WebView webview = dialog.findViewById(R.id.wvPopup);
        if (webview == null) {
            Logger.e("FluentAdWebViewClient", "WebView not found in popup layout");
            dialog.dismiss();
            return;
        }

        webview.setBackgroundColor(Color.WHITE);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.getSettings().setJavaScriptEnabled(true);

        ImageView cancelImageView = dialog.findViewById(R.id.imgCancel);
        TextView tvDone = dialog.findViewById(R.id.tvDone);
        View cvHeader = dialog.findViewById(R.id.cvHeader);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);

        // Set a custom GradientDrawable to control the shape
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(0f);

        cvHeader.setBackground(gradientDrawable); // Apply the background

        // Handle clicks on the header to prevent interaction
        cvHeader.setOnClickListener(v -> {
            // No action, prevents interaction with the header
        });

        // Set click listeners to dismiss the dialog
        tvDone.setOnClickListener(v -> dialog.dismiss());
        cancelImageView.setOnClickListener(v -> dialog.dismiss());

        // Set WebViewClient to handle redirects and page loads
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Store links, whether the market scheme or Play web URLs, close the popup and go
                // to whatever app can view them; any other URL returns false, so the popup WebView
                // loads it itself.
                if (url.startsWith("market://") || url.startsWith("https://play.google.com")) {
                    try {
                        dialog.dismiss();
                        // The dialog is dismissed before the launch, so if no app handles the
                        // intent, the user only sees the popup close.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Logger.e("WebView", "No application can handle this request.");
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The header controls are made visible, and the title is filled from the page,
                // only once a page finishes; each later navigation refreshes the title.
                cancelImageView.setVisibility(View.VISIBLE);
                tvDone.setVisibility(View.VISIBLE);
                tvTitle.setText(view.getTitle());
                tvTitle.setVisibility(View.VISIBLE);
            }
        });

        // Enable WebView settings
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webview.loadUrl(url);

        // Handle key events to dismiss the dialog on back press
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Back dismisses the dialog, but returning false leaves the event unconsumed, so the
            // dialog's own cancel handling also sees it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
            }
            return false;
        });

        // Clean up the WebView when the dialog is dismissed
        dialog.setOnDismissListener(dialogInterface -> {
            // Loading is stopped and the page is replaced with a blank one before the WebView is
            // paused and destroyed; after destroy, this WebView must not be used again.
            if (webview != null) {
                webview.stopLoading();
                webview.clearHistory();
                webview.clearCache(true);
                webview.loadUrl("about:blank");
                webview.onPause();
                webview.removeAllViews();
                webview.destroyDrawingCache();
                webview.destroy();
            }
        });

        // Shown last, after the URL load has begun and every listener is attached.
        dialog.show();
    }

}
