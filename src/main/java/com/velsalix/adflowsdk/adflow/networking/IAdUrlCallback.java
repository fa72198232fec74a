package com.velsalix.adflowsdk.adflow.networking;

public interface IAdUrlCallback {
    void onSuccess(String adUrl);

    /**
     * @param errorCode an {@link com.velsalix.adflowsdk.adflow.ApiError} code
     */
    void onFailure(int errorCode, String message);
}
