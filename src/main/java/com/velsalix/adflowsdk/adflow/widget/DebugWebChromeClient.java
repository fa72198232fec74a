/*
 * Routes WebView console messages and JavaScript alerts to the debug log. Returning true marks
 * each one as handled, and confirming the alert lets the page's script continue without the
 * default dialog.
 */
package com.velsalix.adflowsdk.adflow.widget;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velsalix.adflowsdk.adflow.Logger;

public class DebugWebChromeClient extends WebChromeClient {
    String className = this.getClass().getSimpleName();

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.d(className, consoleMessage.message());
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.d(className, message);
        result.confirm();
        return true;
    }
}
