package com.velsalix.adflowsdk.adflow.widget;

public interface IUrlRetrievedCallback {

    /**
     * Invoked when the URL is successfully retrieved.
     *
     * @param url the retrieved URL
     */
    void onUrlRetrieved(String url);

    /**
     * Invoked when the URL retrieval fails.
     *
     * @param responseCode the response code indicating the failure
     * @param responseMessage the error message describing the failure
     */
    void onUrlRetrievalFailed(int responseCode, String responseMessage);
}
