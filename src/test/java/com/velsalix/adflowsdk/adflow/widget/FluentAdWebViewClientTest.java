package com.velsalix.adflowsdk.adflow.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsalix.adflowsdk.adflow.FluentAdflowWidget;
import com.velsalix.adflowsdk.adflow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FluentAdWebViewClientTest {
    private Activity activity;
    private WebView adWebView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adWebView = new FluentAdflowWidget().init(activity, "home").getView();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A link tapped in the ad, as the WebView hands it to the widget's client. */
    private Dialog tapLink(String url) {
        assertTrue(shadowOf(adWebView).getWebViewClient().shouldOverrideUrlLoading(adWebView, request(url)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aLinkOpensThePopupWhichDoneAndCloseDismiss() {
        Dialog popup = tapLink("https://offers.example/deal");
        assertTrue(popup.isShowing());
        WebView popupWebView = popup.findViewById(R.id.wvPopup);
        assertEquals("https://offers.example/deal", shadowOf(popupWebView).getLastLoadedUrl());

        TextView title = popup.findViewById(R.id.tvTitle);
        assertEquals(View.INVISIBLE, title.getVisibility());
        shadowOf(popupWebView).getWebViewClient().onPageFinished(popupWebView, "https://offers.example/deal");
        assertEquals(String.valueOf(popupWebView.getTitle()), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        popup.findViewById(R.id.tvDone).performClick();
        assertFalse(popup.isShowing());

        Dialog second = tapLink("https://offers.example/other");
        second.findViewById(R.id.imgCancel).performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void storeLinksInThePopupOpenAnActionViewIntent() {
        Dialog popup = tapLink("https://offers.example/deal");
        WebView popupWebView = popup.findViewById(R.id.wvPopup);

        assertTrue(shadowOf(popupWebView).getWebViewClient().shouldOverrideUrlLoading(popupWebView, request("market://details?id=app.example")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=app.example", started.getDataString());
        assertFalse(popup.isShowing());

        assertFalse(shadowOf(popupWebView).getWebViewClient().shouldOverrideUrlLoading(popupWebView, request("https://offers.example/next")));
    }
}
