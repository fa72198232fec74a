/*
 * Abstract React Native bridge module, registered under NAME, whose subclasses implement two
 * asynchronous methods that report results to JavaScript through a Promise.
 */
package com.jalbenix.adflow.widget;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeFluentAdFlowModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript finds the module by this string, so renaming it breaks existing callers.
   */
  public static final String NAME = "FluentAdFlowModule";

  public NativeFluentAdFlowModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initSdkWithConfigs(ReadableArray configs, Promise promise);

  /**
   * referrer may be null, and implementations should resolve or reject the promise so the
   * JavaScript caller is not left waiting.
   */
  @ReactMethod
  public abstract void init(String apiKey, @Nullable String referrer, Promise promise);
}
