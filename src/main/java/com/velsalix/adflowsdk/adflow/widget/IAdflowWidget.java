package com.velsalix.adflowsdk.adflow.widget;

import android.content.Context;
import android.webkit.WebView;

import com.velsalix.adflowsdk.adflow.FluentAdflowWidget;
import com.velsalix.adflowsdk.adflow.publiccontracts.IAdflowListener;

import java.util.HashMap;

public interface IAdflowWidget {

    /**
     * Initializes the AdFlow widget with the given context.
     *
     * @param context the context in which the widget is initialized
     * @return the initialized FluentAdflowWidget instance
     */
    FluentAdflowWidget init(Context context);

    /**
     * Cleans up resources used by the AdFlow widget.
     * Optional method. Default implementation is a no-op.
     */
    default void cleanup() {
    }

    /**
     * Returns the WebView associated with the AdFlow widget.
     *
     * @return the WebView instance
     */
    WebView getView();

    /**
     * Returns the current view ID.
     *
     * @return the current view ID as a String
     */
    String getCurrentViewId();

    /**
     * Returns the listener for AdFlow events.
     *
     * @return the current IAdflowListener instance
     */
    IAdflowListener getAdFlowListener();

    /**
     * Sets a listener for AdFlow events.
     *
     * @param listener the IAdflowListener instance to set
     */
    void setAdFlowListener(IAdflowListener listener);

    /**
     * Sets additional parameters for the AdFlow widget.
     *
     * @param params a HashMap containing the parameters to set
     */
    void setParams(HashMap<String, String> params);

    /**
     * Sets the name of the SDK wrapper.
     *
     * @param sdkWrapperName the name of the SDK wrapper
     */
    void setSdkWrapperName(String sdkWrapperName);

    /**
     * Sets the version of the SDK wrapper.
     *
     * @param sdkWrapperVersion the version of the SDK wrapper
     */
    void setSdkWrapperVersion(String sdkWrapperVersion);
}
