package com.velsalix.adflowsdk.adflow.exceptions;

/**
 * Two configs given to init share a location.
 */
public class NotUniqueException extends InvalidConfigException {
    public NotUniqueException(String message) {
        super(message);
    }
}
