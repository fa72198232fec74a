/*
 * Carries a named event with a JSON payload. On dispatch it turns the payload's top-level fields
 * into a React map for the view with the given tag.
 */
package com.jalbenix.adflow.widget

import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.json.JSONObject

class WebviewFabricEvent(viewTag: Int, private val _eventName: String, private val payload: String) : Event<WebviewFabricEvent>(viewTag) {
    override fun getEventName(): String = _eventName
    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        val map = Arguments.createMap()
        try {
            val obj = JSONObject(payload)
            obj.keys().forEach { key ->
                val value = obj.get(key)
                // Whole numbers that fit in an Int stay numbers; larger ones, nested objects and
                // arrays are sent as strings.
                when (value) {
                    is Boolean -> map.putBoolean(key, value)
                    is Int -> map.putInt(key, value)
                    is Double -> map.putDouble(key, value)
                    else -> map.putString(key, value.toString())
                }
            }
        } catch (_: Exception) {}
        // Invalid JSON leaves the map empty, and the event is still sent.
        rctEventEmitter.receiveEvent(viewTag, _eventName, map)
    }
}
