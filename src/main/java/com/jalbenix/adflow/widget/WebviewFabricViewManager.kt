/*
 * Registers WebviewFabricView with React Native under the name "WebviewFabricView" and defines how
 * its props and events map across. React creates each instance through createViewInstance, prop
 * updates reach the setters here through the delegate, and each setter passes the value to the
 * matching method on the view. The params prop arrives as a JSON string and is flattened into a
 * string map before the view sees it.
 */
package com.jalbenix.adflow.widget

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.WebviewFabricViewManagerDelegate
import com.facebook.react.viewmanagers.WebviewFabricViewManagerInterface
import org.json.JSONObject

class WebviewFabricViewManager : SimpleViewManager<WebviewFabricView>(),
  WebviewFabricViewManagerInterface<WebviewFabricView> {
  private val mDelegate: ViewManagerDelegate<WebviewFabricView>

  init {
    // The delegate wraps this manager and is returned from getDelegate, which routes prop updates
    // to the overridden setters.
    mDelegate = WebviewFabricViewManagerDelegate(this)
  }

  override fun getName(): String {
    return "WebviewFabricView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): WebviewFabricView {
    return WebviewFabricView(reactContext)
  }

  override fun getDelegate(): ViewManagerDelegate<WebviewFabricView> {
    return mDelegate
  }

  override fun setIsScrollingEnabled(view: WebviewFabricView, value: Boolean) {
    view.setIsScrollingEnabled(value)
  }

  override fun setWrapperName(view: WebviewFabricView, value: String?) {
    view.setWrapperName(value)
  }

  override fun setWrapperVersion(view: WebviewFabricView, value: String?) {
    view.setWrapperVersion(value)
  }

    override fun setViewId(view: WebviewFabricView, value: String?) {
        view.setViewId(value)
    }

    override fun setLocation(view: WebviewFabricView, value: String?) {
        view.setLocationString(value)
    }

    override fun setParams(view: WebviewFabricView, paramsJson: String) {
        // An empty string is ignored and leaves the view's current params unchanged.
        if (paramsJson.isEmpty()) return

        try {
            val jsonObject = JSONObject(paramsJson)
            val map = mutableMapOf<String, String>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-string values become text, so {"viewId":"a","count":3} gives viewId="a" and
                // count="3".
                val value = jsonObject.optString(key, "")
                map[key] = value
            }
            view.setParams(map)
        } catch (e: Exception) {
            // Malformed JSON is logged, and the view keeps its previous params.
            android.util.Log.e("WebviewFabricView", "Failed to parse paramsJson: $paramsJson", e)
        }
    }

  /**
   * Maps each native event name to the JavaScript prop that receives it; for example, a topAdShow
   * event from the view calls onAdShow.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
      // Any constants from the superclass are kept, and an empty map is used when it returns null.
      val baseMap: MutableMap<String, Any> = super.getExportedCustomDirectEventTypeConstants() ?: mutableMapOf()
      baseMap["topAdShow"] = mapOf("registrationName" to "onAdShow")
      baseMap["topHeightChanged"] = mapOf("registrationName" to "onHeightChanged")
      baseMap["topInternalAdLaunched"] = mapOf("registrationName" to "onInternalAdLaunched")
      return baseMap
  }
}
