package com.velsalix.adflowsdk.adflow.publiccontracts;

public interface IAdflowListener {

    /**
     * Invoked when the view is successfully loaded.
     *
     * @param viewId the ID of the loaded view
     */
    void onViewLoaded(String viewId);

    /**
     * Invoked when the height of the content is changed.
     *
     * @param viewId the ID of the view
     * @param newHeight the new height of the content
     */
    void onContentHeightChanged(String viewId, String newHeight);

    /**
     * Invoked when the view is dismissed.
     *
     * @param viewId the ID of the dismissed view
     */
    void onViewDismiss(String viewId);

    /**
     * Invoked when an internal ad is launched.
     *
     * @param viewId the ID of the view
     */
    void onInternalAdLaunched(String viewId);

    /**
     * Invoked when an internal ad is closed.
     *
     * @param viewId the ID of the view
     */
    void onInternalAdClosed(String viewId);

}
