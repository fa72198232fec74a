/*
 * Dispatches prop updates and commands, received by name, to the typed setters of a view manager
 * that implements WebviewFabricViewManagerInterface. setProperty matches the prop name, casts the
 * raw value and calls one setter, while receiveCommand does the same for commands.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class WebviewFabricViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & WebviewFabricViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
    public WebviewFabricViewManagerDelegate(U viewManager) { super(viewManager); }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "location":
                ((WebviewFabricViewManagerInterface) mViewManager).setLocation(view, value == null ? null : (String) value);
                return;
            // A null value becomes false, because setIsScrollingEnabled takes a primitive boolean
            // and unboxing null would throw.
            case "isScrollingEnabled":
                ((WebviewFabricViewManagerInterface) mViewManager).setIsScrollingEnabled(view, value == null ? false : (boolean) value);
                return;
            case "wrapperName":
                ((WebviewFabricViewManagerInterface) mViewManager).setWrapperName(view, value == null ? null : (String) value);
                return;
            case "wrapperVersion":
                ((WebviewFabricViewManagerInterface) mViewManager).setWrapperVersion(view, value == null ? null : (String) value);
                return;
            case "viewId":
                ((WebviewFabricViewManagerInterface) mViewManager).setViewId(view, value == null ? null : (String) value);
                return;
            default:
                // Any prop name not matched above is passed to BaseViewManagerDelegate, so props
                // shared by all views still apply.
                super.setProperty(view, propName, value);
                return;
        }
    }

    @Override
    public void receiveCommand(T view, String commandName, ReadableArray args) {
        switch (commandName) {
            // Only setParams is handled. It reads the first argument as a string, so args must
            // hold at least one entry, and other command names are silently ignored.
            case "setParams":
                ((WebviewFabricViewManagerInterface) mViewManager).setParams(view, args.getString(0));
        }
    }
}
