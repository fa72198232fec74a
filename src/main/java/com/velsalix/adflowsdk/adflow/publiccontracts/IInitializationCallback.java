package com.velsalix.adflowsdk.adflow.publiccontracts;

public interface IInitializationCallback {

    /**
     * Invoked when initialization succeeds.
     */
    void onInitializedSucceed();

    /**
     * Invoked when initialization fails.
     *
     * @param errorCode the error code indicating the reason for the failure
     * @param errorMessage the error message describing the failure
     */
    void onInitializedFailure(int errorCode, String errorMessage);
}
