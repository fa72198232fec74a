package com.velsalix.adflowsdk.adflow.exceptions;

/**
 * An AdFlowConfig list that init cannot use.
 */
public class InvalidConfigException extends Exception {
    public InvalidConfigException(String message) {
        super(message);
    }
}
