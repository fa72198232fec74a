/*
 * Bridges WebviewFabricView to the old React Native architecture. It creates the view, forwards
 * each declared prop to a setter, and maps bubbled native event names to JS handler props. It also
 * handles a setParams command, whose JSON string is flattened into a string map before it reaches
 * the view.
 */
package com.jalbenix.adflow.widget

import android.util.Log
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import org.json.JSONObject

class FluentAdFlowWidgetViewManager : SimpleViewManager<WebviewFabricView>() {

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): WebviewFabricView {
    Log.d(TAG, "createViewInstance() - Creating view for old architecture")
    return WebviewFabricView(context)
  }

  /**
   * Each prop setter passes the JS value straight through; string props may arrive as null when
   * they are unset.
   */
  @ReactProp(name = "isScrollingEnabled")
  fun setIsScrollingEnabled(view: WebviewFabricView, value: Boolean) {
    view.setIsScrollingEnabled(value)
  }

  @ReactProp(name = "wrapperName")
  fun setWrapperName(view: WebviewFabricView, value: String?) {
    view.setWrapperName(value)
  }

  @ReactProp(name = "wrapperVersion")
  fun setWrapperVersion(view: WebviewFabricView, value: String?) {
    view.setWrapperVersion(value)
  }

  @ReactProp(name = "viewId")
  fun setViewId(view: WebviewFabricView, value: String?) {
    view.setViewId(value)
  }

  @ReactProp(name = "location")
  fun setLocation(view: WebviewFabricView, value: String?) {
    view.setLocationString(value)
  }

  /**
   * Events emitted under a top-prefixed name reach JS through the bubbled prop, so
   * topHeightChanged calls onHeightChanged.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
    return mapOf(
      "topHeightChanged" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onHeightChanged")),
      "topAdShow" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onAdShow")),
      "topInternalAdLaunched" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onInternalAdLaunched")),
      "topError" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onError"))
    )
  }

  /**
   * JS sends setParams by name, and this map turns it into id 1, which receiveCommand matches on.
   */
  override fun getCommandsMap(): Map<String, Int> {
    return mapOf("setParams" to COMMAND_SET_PARAMS)
  }

  override fun receiveCommand(view: WebviewFabricView, commandId: Int, args: ReadableArray?) {
    when (commandId) {
      COMMAND_SET_PARAMS -> {
        // Missing args give an empty string, which JSONObject rejects; the catch logs the error
        // and the view is left unchanged.
        val json = args?.getString(0) ?: ""
        Log.d(TAG, "receiveCommand() - setParams with json: $json")
        try {
          val obj = JSONObject(json)
          val params = mutableMapOf<String, String>()
          // getString coerces non-string values, so {"page":2} becomes page mapped to "2";
          // setParams runs only after every key has converted.
          obj.keys().forEach { key ->
            params[key] = obj.getString(key)
          }
          view.setParams(params)
        } catch (e: Exception) {
          Log.e(TAG, "Error parsing params JSON: ${e.message}")
        }
      }
    }
  }

  companion object {
    const val REACT_CLASS = "FluentAdFlowWidgetView"
    private const val TAG = "FluentAdFlowWidgetViewManager"
    private const val COMMAND_SET_PARAMS = 1
  }
}
