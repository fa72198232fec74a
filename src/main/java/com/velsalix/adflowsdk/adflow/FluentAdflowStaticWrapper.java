package com.velsalix.adflowsdk.adflow;

import com.velsalix.adflowsdk.adflow.ads.AdFlowConfig;
import com.velsalix.adflowsdk.adflow.ads.AdUrlManager;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Holds no state. Every overload forwards directly to AdUrlManager, so initialization behaviour
 * and callback threading are decided there.
 */
public class FluentAdflowStaticWrapper {

    private static final String LOGGER_TAG = "FluentAdflowStaticWrapper";

    /**
     * Initializes the Fluent SDK with location-specific configurations.
     *
     * @param publisherId      The publisher ID provided by Fluent.
     * @param locationsString  A string representing the location for which the SDK is being initialized.
     */
    public static void init(String publisherId, String locationsString) {
        // Passes null for both callbacks, so the caller gets no signal of success or failure.
        AdUrlManager.init(publisherId, locationsString, null, null);
    }

    /**
     * Initializes the Fluent SDK with location-specific configurations.
     *
     * @param publisherId      The publisher ID provided by Fluent.
     * @param locationsString  A string representing the location for which the SDK is being initialized.
     * @param onSuccess        A callback to be invoked upon successful initialization. Can be null.
     * @param onError          A callback to be invoked upon failed initialization. Provides an error code and message. Can be null.
     */
    public static void init(String publisherId, String locationsString, Runnable onSuccess, BiConsumer<Integer, String> onError) {
        AdUrlManager.init(publisherId, locationsString, onSuccess, onError);
    }

    /**
     * Initializes the Fluent SDK with a list of configuration objects.
     *
     * @param configs  The list of {@link AdFlowConfig} objects to initialize the SDK with.
     * @param onSuccess    Called when the SDK initialization succeeds.
     * @param onError  Called when the SDK initialization fails, with an error code and message.
     */
    public static void init(List<AdFlowConfig> configs, Runnable onSuccess, BiConsumer<Integer, String> onError) {
        // Unlike the string overloads, this takes several configs in one call.
        AdUrlManager.init(configs, onSuccess, onError);
    }
}
