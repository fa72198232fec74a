package com.velsalix.adflowsdk.adflow.exceptions;

/**
 * No config was given to init.
 */
public class EmptyConfigsException extends InvalidConfigException {
    public EmptyConfigsException(String message) {
        super(message);
    }
}
