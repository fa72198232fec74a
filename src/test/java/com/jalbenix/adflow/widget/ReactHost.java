package com.jalbenix.adflow.widget;

import android.app.Activity;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Plays React Native's host part and no more: a bridgeless application context that hands out an
 * EventDispatcher, themed contexts over an Activity, and promises. Each event and each promise
 * outcome is handed to the given consumer.
 */
public class ReactHost extends BridgeReactContext implements EventDispatcherProvider {
    private final EventDispatcher eventDispatcher;

    public ReactHost(Activity activity, Consumer<Event<?>> events) {
        super(activity.getApplicationContext());
        eventDispatcher = (EventDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDispatcher.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchEvent")) events.accept((Event<?>) args[0]);
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                });
    }

    @Override
    public boolean isBridgeless() {
        return true;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public ThemedReactContext themed(Activity activity) {
        return new ThemedReactContext(this, activity);
    }

    /** A promise that hands on "resolve [value]" or "reject [code, message...]". */
    public static Promise promise(Consumer<String> outcomes) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    outcomes.accept(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }
}
