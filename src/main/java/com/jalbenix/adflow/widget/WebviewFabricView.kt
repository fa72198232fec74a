/*
 * Hosts the ad widget's view inside a React Native Fabric component and reports the widget's state
 * back to JavaScript as events. Construction starts a setup that retries until the React context
 * is available, then creates the widget once and adds its view at full size. Props that arrive
 * before the widget exists are posted again until it does. The public dispatch methods drop any
 * view id that differs from the current viewId and send their events through the dispatcher bound
 * to this view's React tag. A display listener registered in init and removed on detach restores
 * full-size layout when the default display changes.
 */
package com.jalbenix.adflow.widget

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.AttributeSet
import android.util.Log
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.EventDispatcher
import com.velsalix.adflowsdk.adflow.FluentAdflowWidget
import com.velsalix.adflowsdk.adflow.networking.TelemetrySDK
import org.json.JSONObject
import java.util.UUID

class WebviewFabricView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  private var adView: View? = null
  private var adflowWidget: FluentAdflowWidget? = null
  private var eventDispatcher: EventDispatcher? = null
  /**
   * Counts consecutive failed context lookups and is reset to 0 once setup finds a context.
   */
  private var setupRetryCount = 0
  /**
   * Starts as a random UUID so events carry an id before JavaScript supplies one; setViewId and
   * setParams replace it.
   */
  private var viewId: String = UUID.randomUUID().toString()
  private val MAX_RETRY = 5
  private val displayManager: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

  /**
   * Only changes to the default display lead to a relayout; added and removed displays are
   * ignored.
   */
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}
    override fun onDisplayChanged(displayId: Int) {
      if (displayId == Display.DEFAULT_DISPLAY) {
        handleScreenRotation()
      }
    }
  }

  init {
    isEnabled = true
    isClickable = true
    setupAdflowWidget()
    // With a null handler, callbacks run on the calling thread's looper.
    displayManager.registerDisplayListener(displayListener, null)
  }

    private fun setupAdflowWidget() {
        val reactContext = UIManagerHelper.getReactContext(this)
        if (reactContext == null) {
            // The React context may not be available yet; retry a few times before giving up.
            if (setupRetryCount < MAX_RETRY) {
                // With a 50 ms delay and MAX_RETRY of 5, setup makes one first try plus at most
                // five retries, about 250 ms in all, before it logs the error and stops.
                setupRetryCount++
                postDelayed({ setupAdflowWidget() }, 50)
            } else {
                Log.e("WebviewFabricView", "Failed to initialize after $MAX_RETRY retries.")
            }
            return
        }

        setupRetryCount = 0

        // The id here may not be the final React tag yet; setId binds the dispatcher again once it
        // is.
        eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)

        // These null checks let repeated setup calls reuse the same widget and never add a second
        // copy of its view.
        if (adflowWidget == null) {
            adflowWidget = FluentAdflowWidget().init(reactContext)
        }

        if (adView == null) {
            // Clearing the children first leaves the widget's view as the only child.
            removeAllViews()
            adView = adflowWidget?.getView()
            adView?.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            adView?.isEnabled = true
            adView?.isClickable = true
            addView(adView)
            requestLayout()
            invalidate()
        }
    }

    /**
     * Until the widget exists, the call posts itself back onto the view's queue, with no limit on
     * how many times.
     */
    fun setIsScrollingEnabled(enabled: Boolean) {
        if (adflowWidget != null) {
            adflowWidget?.setScrollingEnabled(enabled)
        } else {
            post {
                setIsScrollingEnabled(enabled)
            }
        }
    }

    fun setWrapperName(name: String?) {
        TelemetrySDK.sdkWrapperName = name
    }

    fun setWrapperVersion(version: String?) {
        TelemetrySDK.sdkWrapperVersion = version
    }

    /**
     * Unlike the other setters, a location set before the widget exists is neither stored nor
     * retried.
     */
    fun setLocationString(location: String?) {
        if (adflowWidget != null) {
            adflowWidget?.setLocationString(location)
        }
    }

    fun setViewId(id: String?) {
        viewId = id ?: UUID.randomUUID().toString()
    }

    /**
     * A params map without "viewId" gets a fresh random id, which replaces any id set earlier
     * through setViewId.
     */
    fun setParams(params: Map<String, String>) {
        val incomingViewId = params["viewId"]
        viewId = incomingViewId ?: UUID.randomUUID().toString()

        if (adflowWidget != null) {
            // The old listener is cleared before a new one bound to the updated viewId is
            // installed.
            adflowWidget?.setAdFlowListener(null)

            adflowWidget?.setAdFlowListener(AdFlowListener(this@WebviewFabricView, viewId))
            adflowWidget?.setParams(HashMap(params))
        } else {
            post { setParams(params) }
        }
    }

    /**
     * For example, with viewId "a", a call with "a" sends topAdShow {"shown":true,"viewId":"a"},
     * while a call with "b" sends nothing; nothing is sent if no dispatcher is bound.
     */
    fun dispatchAdFlowContainerShow(viewId: String) {
        if (viewId != this.viewId) return
        eventDispatcher?.let {
            val payload = JSONObject().apply {
                put("shown", true)
                put("viewId", viewId)
            }.toString()
            it.dispatchEvent(WebviewFabricEvent(id, "topAdShow", payload))
        }
    }

    fun dispatchAdFlowContainerClosed(viewId: String) {
        if (viewId != this.viewId) return
        // Closing first collapses the container to height 0 and emits topHeightChanged, then sends
        // topAdShow with shown false.
        dispatchHeightChanged(viewId, 0)

        eventDispatcher?.let {
            val payload = JSONObject().apply {
                put("shown", false)
                put("viewId", viewId)
            }.toString()
            it.dispatchEvent(WebviewFabricEvent(id, "topAdShow", payload))
        }
    }

    /**
     * Sends topInternalAdLaunched with launched true; dispatchInternalAdClosed sends the same
     * event with launched false.
     */
    fun dispatchInternalAdShown(viewId: String) {
        if (viewId != this.viewId) return
        eventDispatcher?.let {
            val payload = JSONObject().apply {
                put("launched", true)
                put("viewId", viewId)
            }.toString()
            it.dispatchEvent(WebviewFabricEvent(id, "topInternalAdLaunched", payload))
        }
    }

    fun dispatchInternalAdClosed(viewId: String){
        if (viewId != this.viewId) return
        eventDispatcher?.let {
            val payload = JSONObject().apply {
                put("launched", false)
                put("viewId", viewId)
            }.toString()
            it.dispatchEvent(WebviewFabricEvent(id, "topInternalAdLaunched", payload))
        }
    }

    fun dispatchHeightChanged(viewId: String, height: Int) {
        if (viewId != this.viewId) return
        // The layout height is updated even when no dispatcher is bound, so only the event is
        // skipped.
        updateContainerHeight(height)
        val payload = JSONObject().apply {
            put("height", height)
            put("viewId", viewId)
        }
        eventDispatcher?.dispatchEvent(
            WebviewFabricEvent(
                id,
                "topHeightChanged",
                payload.toString()
            )
        )
    }

    /**
     * Both the widget view and this container are reset to MATCH_PARENT, which replaces any height
     * set earlier by updateContainerHeight.
     */
    private fun handleScreenRotation() {
        post {
            adView?.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            adView?.requestLayout()

            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            requestLayout()
            invalidate()
        }
    }

    /**
     * The work is posted, so it runs later on the view's queue; a view without layout params gets
     * new ones with MATCH_PARENT width.
     */
    fun updateContainerHeight(newHeight: Int) {
        post {
            val currentParams = layoutParams ?: LayoutParams(
                LayoutParams.MATCH_PARENT,
                newHeight
            )

            // On existing params only the height changes and the width is kept.
            currentParams.height = newHeight
            layoutParams = currentParams
            requestLayout()
            invalidate()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // The view is enabled again on every touch, so a disabled state never blocks touch
        // handling.
        isEnabled = true
        return super.dispatchTouchEvent(event)
    }

    /**
     * React assigns the view's tag after init, so the dispatcher is looked up again for that tag.
     */
    override fun setId(id: Int) {
        super.setId(id)
        UIManagerHelper.getReactContext(this)?.let { eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(it, id) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This removes the listener registered in init.
        displayManager.unregisterDisplayListener(displayListener)
    }
   }
