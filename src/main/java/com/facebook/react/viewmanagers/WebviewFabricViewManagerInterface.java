/*
 * Declares one setter per prop and command of the web view component. The delegate calls these
 * after matching a name and casting the value, so implementers receive typed values.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface WebviewFabricViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setLocation(T view, String value);
    void setIsScrollingEnabled(T view, boolean value);
    void setWrapperName(T view, String value);
    void setWrapperVersion(T view, String value);
    void setViewId(T view, String value);
    void setParams(T view, String value);
}
