/*
 * Registers the ad flow native module and its two view managers with React Native, and describes
 * the module as a lazily created TurboModule.
 */
package com.jalbenix.adflow.widget

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class FluentAdFlowPackage : TurboReactPackage() {
    override fun getModule(name: String, context: ReactApplicationContext): NativeModule? {
        // Only the exact module name yields an instance; every other name returns null.
        return if (name == FluentAdFlowModule.NAME) {
            FluentAdFlowModule(context)
        } else {
            null
        }
    }

    /**
     * The flags mark the module as a TurboModule that has constants and is created on first use
     * rather than at startup.
     */
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            mapOf(
                FluentAdFlowModule.NAME to ReactModuleInfo(
                    FluentAdFlowModule.NAME,
                    FluentAdFlowModule::class.java.name,
                    false,  // canOverrideExistingModule
                    false,  // needsEagerInit
                    true,   // hasConstants
                    false,  // isCxxModule
                    true    // isTurboModule
                )
            )
        }
    }

    /**
     * Both view managers are created fresh on each call.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(
            WebviewFabricViewManager(),
            FluentAdFlowWidgetViewManager()
        )
    }
}
