/*
 * Runs FluentAdFlowPackage under Robolectric the way React Native would and prints each step. The
 * module's init calls settle promises that write into the shared outcomes list, and settle
 * consumes one outcome per call so each printed result stays paired with its call. Each of the two
 * view managers then creates a view and receives setParams. The page's JavaScript events are fed
 * to that view through its bridge. The service closes when the try block ends, after the telemetry
 * it received has been printed.
 */
package com.jalbenix.adflow.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.JsonObject;
import com.velsalix.adflowsdk.adflow.ads.StandIn;
import com.velsalix.adflowsdk.adflow.widget.JavascriptEventBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adservice.AdServiceStandIn;

/**
 * The README's example: the React Native package driven as React Native drives it, on the ad
 * service stand-in. ReactHost plays React Native's host part; the ad page's part is played through
 * the bridge the widget registers as "Android". It prints what happens and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FluentAdFlowExample {
    /**
     * setParams JSON template. String.format fills %s with the viewId, so each view's params name
     * that view.
     */
    private static final String PARAMS = "{\"viewId\":\"%s\",\"email\":\"user@mail.example\",\"partnerId\":\"p-7\"}";
    /**
     * Promise outcomes in arrival order. settle removes the head, so each settle must follow
     * exactly one call that settles a promise.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Only demo-key is accepted, so the unknown-key init below is rejected. The module test
        // expects code 1002 for such a key.
        try (AdServiceStandIn service = StandIn.start("demo-key")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Events the views dispatch are only printed, by name and view tag.
            ReactHost host = new ReactHost(activity,
                    event -> System.out.println("  EventDispatcher <- " + event.getEventName() + ", view tag " + event.getViewTag()));
            FluentAdFlowPackage adFlowPackage = new FluentAdFlowPackage();
            // getModule returns null for any other name, as the module test shows, so this cast
            // depends on the exact name.
            FluentAdFlowModule module = (FluentAdFlowModule) adFlowPackage.getModule("FluentAdFlowModule", host);

            module.init("demo-key", "https://publisher.example", ReactHost.promise(outcomes::add));
            settle("init(demo-key)");
            module.init("unknown-key", "https://publisher.example", ReactHost.promise(outcomes::add));
            settle("init(unknown-key)");
            // Two configs with distinct locations. The module test shows this resolves once each
            // location has its URL, after one ad URL request per config.
            module.initSdkWithConfigs(JavaOnlyArray.of(config("home"), config("cart")), ReactHost.promise(outcomes::add));
            settle("initSdkWithConfigs(home, cart)");

            // The list order is fixed: Fabric manager first, old-architecture manager second. The
            // module test checks this order, and both casts below rely on it.
            List<ViewManager<?, ?>> managers = adFlowPackage.createViewManagers(host);
            ThemedReactContext themed = host.themed(activity);

            WebviewFabricViewManager fabric = (WebviewFabricViewManager) managers.get(0);
            System.out.println(fabric.getName() + " (new architecture), view tag 11:");
            // Applying the props sets location and viewId and, as WebviewFabricViewTest shows, the
            // telemetry wrapper name and version.
            WebviewFabricView fabricView = fabric.createView(11, themed, props("fabric-view"), null, null);
            // setContentView gives the view layout params, whose height playAdPage prints at the
            // end.
            activity.setContentView(fabricView);
            // The new-architecture manager takes the command by its string name.
            fabric.receiveCommand(fabricView, "setParams", JavaOnlyArray.of(String.format(PARAMS, "fabric-view")));
            playAdPage(fabricView);

            FluentAdFlowWidgetViewManager old = (FluentAdFlowWidgetViewManager) managers.get(1);
            System.out.println(old.getName() + " (old architecture), view tag 12:");
            WebviewFabricView oldView = old.createView(12, themed, props("old-view"), null, null);
            activity.setContentView(oldView);
            // The old-architecture manager takes the command by integer id. getCommandsMap maps
            // setParams to 1.
            old.receiveCommand(oldView, 1, JavaOnlyArray.of(String.format(PARAMS, "old-view")));
            playAdPage(oldView);

            // Looks up the unit-displayed telemetry event before printing the full list. The
            // confirmed event with offers sent by playAdPage leads to it.
            StandIn.event(service, "unit-displayed");
            System.out.println("Telemetry the stand-in received:");
            // Each telemetry body nests the name under event.eventName and keeps
            // telemetrySessionId at the top level.
            for (JsonObject sent : service.telemetryEvents()) {
                System.out.println("  " + sent.getAsJsonObject("event").get("eventName").getAsString()
                        + ", telemetrySessionId " + sent.get("telemetrySessionId"));
            }
        }
    }

    /**
     * One config as the module reads it. The module test shows that a config lacking location is
     * rejected with code -1.
     */
    private static JavaOnlyMap config(String location) {
        return JavaOnlyMap.of("apiKey", "demo-key", "referrer", "https://publisher.example", "location", location);
    }

    /**
     * The props React Native would pass. isScrollingEnabled is false here, and both views share
     * location home.
     */
    private static ReactStylesDiffMap props(String viewId) {
        return new ReactStylesDiffMap(JavaOnlyMap.of("location", "home", "viewId", viewId, "isScrollingEnabled", false,
                "wrapperName", "react-native", "wrapperVersion", "1.0.0"));
    }

    /**
     * Blocks until some outcome arrives, then prints and removes the oldest. Calls are made one at
     * a time, so the label always matches its outcome.
     */
    private void settle(String call) {
        StandIn.await(() -> !outcomes.isEmpty());
        System.out.println(call + " -> promise " + outcomes.remove(0));
    }

    /**
     * The WebView is the view's first child. StandIn.launchUrl waits for the loaded launch data
     * before any page event is sent.
     */
    private static void playAdPage(WebviewFabricView view) {
        WebView webView = (WebView) view.getChildAt(0);
        System.out.println("  launch URL loaded: " + StandIn.launchUrl(webView));
        JavascriptEventBridge page = (JavascriptEventBridge) shadowOf(webView).getJavascriptInterface("Android");
        // Sent in order: height 240, confirmed with 3 offers, internal ad launched, exit.
        // WebviewFabricViewTest expects height, adShow true, internal launch, then height 0 and
        // adShow false.
        for (String data : new String[] {"data-ft-content-height,240", "data-ft-confirmed,3", "lm-internal-ad-launched", "data-ft-exit"}) {
            System.out.println("  page -> Android.handleEvent(\"" + data + "\")");
            page.handleEvent(data);
            // Runs the work each event posts to the main thread, so its effect lands before the
            // next event.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After data-ft-exit the height is 0, as WebviewFabricViewTest asserts.
        System.out.println("  container height now " + view.getLayoutParams().height);
    }
}
