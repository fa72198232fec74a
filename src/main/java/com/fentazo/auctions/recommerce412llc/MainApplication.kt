/*
 * Supplies React Native with its host. The package list puts FluentAdFlowPackage beside the core
 * package, index is the JS entry module, and the new architecture and Hermes are switched on.
 * onCreate loads native libraries before the new-architecture entry point.
 */
package com.fentazo.auctions.recommerce412llc

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.jalbenix.adflow.widget.FluentAdFlowPackage

/**
 * Hands React Native the app's packages, with the new architecture and Hermes on.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // MainActivityTest reads this list by reflection and requires FluentAdFlowPackage in it.
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), FluentAdFlowPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = true

      override val isHermesEnabled: Boolean = true
    }

  /**
   * Derived from reactNativeHost on every read, so both hosts share one package list.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be set up with the merged-library mapping before load(), which needs those
    // libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
