/*
 * Exposes ad flow SDK initialisation to JavaScript as a native module whose calls return promises.
 * Both entry points build their arguments, call FluentAdflowStaticWrapper.init, and settle the
 * promise from its success or failure callback. If init throws synchronously, the promise is
 * rejected with INIT_ERROR instead. The multi-config path first turns each JS map into an
 * AdFlowConfig.
 */
package com.jalbenix.adflow.widget

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.velsalix.adflowsdk.adflow.FluentAdflowStaticWrapper
import com.velsalix.adflowsdk.adflow.ads.AdFlowConfig

@ReactModule(name = FluentAdFlowModule.NAME)
class FluentAdFlowModule(reactContext: ReactApplicationContext) :
  NativeFluentAdFlowModuleSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  override fun init(apiKey: String, referrer: String?, promise: Promise) {
    Log.d("FluentAdFlowModule", "init() called with apiKey: ***, referrer: $referrer")
    try {
      // A missing referrer is passed as an empty string, and a failure without details rejects
      // with "Unknown error".
      FluentAdflowStaticWrapper.init(
        apiKey,
        referrer ?: "",
        {
          Log.d("FluentAdFlowModule", "init() succeeded")
          promise.resolve(null)
        },
        { errorCode, details ->
          Log.e("FluentAdFlowModule", "init() failed with code $errorCode: $details")
          promise.reject(errorCode.toString(), details ?: "Unknown error")
        }
      )
    } catch (e: Exception) {
      Log.e("FluentAdFlowModule", "init() exception: ${e.message}", e)
      promise.reject("INIT_ERROR", e.message, e)
    }
  }

  /**
   * The promise is nullable here, so a call without one still initialises but reports nothing
   * back.
   */
  override fun initSdkWithConfigs(adFlowConfigs: ReadableArray, promise: Promise?) {
    Log.d("FluentAdFlowModule", "initSdkWithConfigs() called with ${adFlowConfigs.size()} configs")
    try {
      val configs = mutableListOf<AdFlowConfig>()
      for (i in 0 until adFlowConfigs.size()) {
        // A null entry in the array does not fail the call; it produces a config whose apiKey,
        // referrer and location are all null.
        val configMap = adFlowConfigs.getMap(i)
        val apiKey = configMap?.getString("apiKey")
        val referrer = configMap?.getString("referrer")
        val location = configMap?.getString("location")
        Log.d("FluentAdFlowModule", "Config $i: apiKey=${apiKey?.let { "***" }}, referrer=$referrer, location=$location")
        
        configs.add(AdFlowConfig.builder()
          .apiKey(apiKey)
          .referrer(referrer)
          .location(location)
          .build())
      }
      FluentAdflowStaticWrapper.init(
        configs,
        {
          Log.d("FluentAdFlowModule", "initSdkWithConfigs() succeeded")
          promise?.resolve(null)
        },
        { errorCode, details ->
          Log.e("FluentAdFlowModule", "initSdkWithConfigs() failed with code $errorCode: $details")
          promise?.reject(errorCode.toString(), details ?: "Unknown error")
        }
      )
    } catch (e: Exception) {
      Log.e("FluentAdFlowModule", "initSdkWithConfigs() exception: ${e.message}", e)
      promise?.reject("INIT_ERROR", e.message, e)
    }
  }

  /**
   * NAME ties together the annotation, getName and the package's module lookup, so all three must
   * stay equal.
   */
  companion object {
    const val NAME = "FluentAdFlowModule"
  }
}
