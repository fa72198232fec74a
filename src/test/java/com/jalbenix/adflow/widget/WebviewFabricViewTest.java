/*
 * Tests WebviewFabricViewManager and FluentAdFlowWidgetViewManager against the service, with
 * key-1's home location set up first. Each view is created from the props map and sent setParams,
 * then fed page events through its Android bridge. Every dispatched event runs against a proxy
 * RCTEventEmitter and is recorded as tag, name and key-sorted payload, so the expected lists
 * compare stably. Arguments.createMap is mocked statically per test and closed afterwards, along
 * with the service.
 */
package com.jalbenix.adflow.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.velsalix.adflowsdk.adflow.ads.StandIn;
import com.velsalix.adflowsdk.adflow.networking.TelemetrySDK;
import com.velsalix.adflowsdk.adflow.widget.JavascriptEventBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import adservice.AdServiceStandIn;

/** Both view managers, as React Native drives them: props, the setParams command, events. */
@RunWith(RobolectricTestRunner.class)
public class WebviewFabricViewTest {
    /**
     * Tag passed to createView; every expected event carries it.
     */
    private static final int TAG = 41;
    /**
     * Has no partnerId; viewId view-1 must appear in every event payload.
     */
    private static final String PARAMS = "{\"viewId\":\"view-1\",\"email\":\"user@mail.example\"}";

    private AdServiceStandIn service;
    private Activity activity;
    private ThemedReactContext themed;
    private final List<String> events = new ArrayList<>();
    private MockedStatic<Arguments> arguments;

    @Before
    public void setUp() throws Exception {
        service = StandIn.start("key-1");
        // Sets up home for key-1 before any view asks for its ad.
        StandIn.initLocation("key-1", "home");

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every event a view dispatches is passed to record.
        themed = new ReactHost(activity, this::record).themed(activity);
        // A payload becomes a JS map only through RN's native Arguments.createMap().
        arguments = mockStatic(Arguments.class);
        // Each createMap call returns a fresh JavaOnlyMap, which record reads back through
        // toHashMap.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    }

    @After
    public void tearDown() {
        // A static mock must be closed, or the next setUp cannot register it again on this thread.
        arguments.close();
        service.close();
    }

    /** What reached the EventDispatcher: view tag, event name and payload. */
    private void record(Event<?> event) {
        // The proxy turns the emitter call's three arguments (tag, name, payload) into one line.
        // TreeMap sorts the payload keys, so height or shown comes before viewId.
        event.dispatch((RCTEventEmitter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RCTEventEmitter.class},
                (proxy, method, args) -> events.add(args[0] + " " + args[1] + " " + new TreeMap<>(((JavaOnlyMap) args[2]).toHashMap()))));
    }

    /**
     * wrapperVersion 1.4.0 is what the old-architecture test reads back from TelemetrySDK.
     */
    private static ReactStylesDiffMap props() {
        return new ReactStylesDiffMap(JavaOnlyMap.of("location", "home", "viewId", "view-1", "isScrollingEnabled", true,
                "wrapperName", "react-native", "wrapperVersion", "1.4.0"));
    }

    private static WebView webView(WebviewFabricView view) {
        return (WebView) view.getChildAt(0);
    }

    /**
     * Waits until loadDataWithBaseURL has been called, then returns its data, which holds the
     * launch URL with & written as &amp;.
     */
    private static String launchUrl(WebviewFabricView view) {
        StandIn.await(() -> shadowOf(webView(view)).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView(view)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Calls the bridge on the test thread, then idles the main looper so posted UI work and events
     * finish before the caller asserts.
     */
    private void pageSends(WebviewFabricView view, String data) {
        ((JavascriptEventBridge) shadowOf(webView(view)).getJavascriptInterface("Android")).handleEvent(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fabricViewLoadsTheAdAndSendsItsEventsForItsOwnViewId() {
        WebviewFabricViewManager manager = new WebviewFabricViewManager();
        WebviewFabricView view = manager.createView(TAG, themed, props(), null, null);
        activity.setContentView(view);
        // Applying props at creation already set the telemetry wrapper name, before any command.
        assertEquals("react-native", TelemetrySDK.sdkWrapperName);

        // setParams takes the JSON string as its only argument.
        manager.receiveCommand(view, "setParams", JavaOnlyArray.of(PARAMS));
        assertTrue(launchUrl(view).contains("apiKey=key-1"));

        pageSends(view, "data-ft-content-height,240");
        assertEquals(240, view.getLayoutParams().height);
        pageSends(view, "data-ft-confirmed,3");
        pageSends(view, "lm-internal-ad-launched");
        pageSends(view, "data-ft-exit");
        // An event for another viewId must be ignored: nothing follows the exit events in the
        // list.
        view.dispatchAdFlowContainerShow("another-view");

        // Exit yields two events, height 0 then adShow false. Heights arrive as floats in the
        // payload.
        assertEquals(List.of(
                TAG + " topHeightChanged {height=240.0, viewId=view-1}",
                TAG + " topAdShow {shown=true, viewId=view-1}",
                TAG + " topInternalAdLaunched {launched=true, viewId=view-1}",
                TAG + " topHeightChanged {height=0.0, viewId=view-1}",
                TAG + " topAdShow {shown=false, viewId=view-1}"), events);
        assertEquals(0, view.getLayoutParams().height);
        // Direct event constants must cover all three event names the view sends.
        assertTrue(manager.getExportedCustomDirectEventTypeConstants().keySet()
                .containsAll(List.of("topHeightChanged", "topAdShow", "topInternalAdLaunched")));
    }

    @Test
    public void withABridgeEventsGoToTheDispatcherOfTheViewsOwnTag() {
        // A bridge with Fabric: an even tag is Fabric's, whose UIManager hands out the dispatcher.
        ReactHost bridge = new ReactHost(activity, this::record) {
            @Override public boolean isBridgeless() { return false; }
            @Override public boolean hasCatalystInstance() { return true; }
            @Override public boolean hasActiveReactInstance() { return true; }
            @Override public CatalystInstance getCatalystInstance() { return mock(CatalystInstance.class); }
            @Override public UIManager getFabricUIManager() {
                UIManager fabric = mock(UIManager.class);
                when(fabric.getEventDispatcher()).thenReturn(getEventDispatcher());
                return fabric;
            }
        };
        WebviewFabricViewManager manager = new WebviewFabricViewManager();
        WebviewFabricView view = manager.createView(42, bridge.themed(activity), props(), null, null);
        manager.receiveCommand(view, "setParams", JavaOnlyArray.of(PARAMS));
        launchUrl(view);
        pageSends(view, "data-ft-confirmed,3");

        // The single event carries tag 42. That shows the dispatcher came from the Fabric
        // UIManager for this view's own tag.
        assertEquals(List.of("42 topAdShow {shown=true, viewId=view-1}"), events);
    }

    @Test
    public void anEmptyOrMalformedParamsJsonChangesNothing() {
        WebviewFabricViewManager manager = new WebviewFabricViewManager();
        WebviewFabricView view = manager.createView(TAG, themed, props(), null, null);
        // An empty string and truncated JSON are both dropped without throwing. Idling the looper
        // then shows that no load was posted.
        manager.receiveCommand(view, "setParams", JavaOnlyArray.of(""));
        manager.receiveCommand(view, "setParams", JavaOnlyArray.of("{viewId"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(webView(view)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void oldArchitectureViewTakesReactPropsAndCommandOne() {
        FluentAdFlowWidgetViewManager manager = new FluentAdFlowWidgetViewManager();
        WebviewFabricView view = manager.createView(TAG, themed, props(), null, null);
        // Props on the old manager set TelemetrySDK's wrapper version too.
        assertEquals("1.4.0", TelemetrySDK.sdkWrapperVersion);
        // The integer command 1 used below depends on this mapping.
        assertEquals(Integer.valueOf(1), manager.getCommandsMap().get("setParams"));

        manager.receiveCommand(view, 1, JavaOnlyArray.of(PARAMS));
        // The data escapes &, so the email parameter is matched as &amp;email.
        assertTrue(launchUrl(view).contains("&amp;email=user@mail.example"));
        pageSends(view, "data-ft-confirmed,3");
        assertEquals(List.of(TAG + " topAdShow {shown=true, viewId=view-1}"), events);

        // The exact string pins each top event's bubbled handler name, including topError, and
        // their order.
        assertEquals("{topHeightChanged={phasedRegistrationNames={bubbled=onHeightChanged}}, "
                + "topAdShow={phasedRegistrationNames={bubbled=onAdShow}}, "
                + "topInternalAdLaunched={phasedRegistrationNames={bubbled=onInternalAdLaunched}}, "
                + "topError={phasedRegistrationNames={bubbled=onError}}}",
                manager.getExportedCustomBubblingEventTypeConstants().toString());
    }
}
