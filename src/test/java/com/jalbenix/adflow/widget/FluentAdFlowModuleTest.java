/*
 * Tests FluentAdFlowModule and FluentAdFlowPackage against a service that accepts two keys. Each
 * test builds the module through the package, using a ReactHost that drops events. Promise
 * outcomes are captured as strings in a list. outcome() waits for and consumes the oldest one, so
 * each call is checked before the next starts. The service is closed after every test.
 */
package com.jalbenix.adflow.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ViewManager;
import com.velsalix.adflowsdk.adflow.ads.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adservice.AdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FluentAdFlowModuleTest {
    private AdServiceStandIn service;
    private ReactHost host;
    private FluentAdFlowModule module;
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only key-1 and key-2 are accepted; any other key is rejected.
        service = StandIn.start("key-1", "key-2");
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get(), event -> {});
        module = (FluentAdFlowModule) new FluentAdFlowPackage().getModule(FluentAdFlowModule.NAME, host);
    }

    @After
    public void tearDown() {
        service.close();
    }

    /**
     * Blocks until an outcome exists, then removes and returns the oldest.
     */
    private String outcome() {
        StandIn.await(() -> !outcomes.isEmpty());
        return outcomes.remove(0);
    }

    private static JavaOnlyMap config(String apiKey, String location) {
        return JavaOnlyMap.of("apiKey", apiKey, "referrer", "https://publisher.example", "location", location);
    }

    @Test
    public void thePackageHandsReactNativeItsModuleAndBothViewManagers() {
        FluentAdFlowPackage adFlowPackage = new FluentAdFlowPackage();
        // Unknown module names give null.
        assertNull(adFlowPackage.getModule("OtherModule", host));

        ReactModuleInfo info = adFlowPackage.getReactModuleInfoProvider().getReactModuleInfos().get(FluentAdFlowModule.NAME);
        // The module must be declared a TurboModule under FluentAdFlowModule's class name.
        assertTrue(info.isTurboModule());
        assertEquals(FluentAdFlowModule.class.getName(), info.className());

        List<String> names = new ArrayList<>();
        for (ViewManager<?, ?> manager : adFlowPackage.createViewManagers(host)) names.add(manager.getName());
        // Order matters: the Fabric manager comes before the old-architecture one.
        assertEquals(List.of("WebviewFabricView", "FluentAdFlowWidgetView"), names);
    }

    @Test
    public void initResolvesOrRejectsWithTheSdkCode() {
        module.init("key-1", "https://publisher.example", ReactHost.promise(outcomes::add));
        // ReactHost.promise records the method and its arguments, so "resolve [null]" means
        // resolve was called with null.
        assertEquals("resolve [null]", outcome());

        module.init("unknown-key", "https://publisher.example", ReactHost.promise(outcomes::add));
        // An unknown key rejects with the SDK code 1002 and its message, the same code ApiError
        // gives HTTP 401.
        assertEquals("reject [1002, Unauthorized request]", outcome());
    }

    @Test
    public void initSdkWithConfigsResolvesOnceEveryLocationHasItsUrl() {
        module.initSdkWithConfigs(JavaOnlyArray.of(config("key-1", "home"), config("key-2", "cart")), ReactHost.promise(outcomes::add));
        assertEquals("resolve [null]", outcome());
        // One ad URL request per location.
        assertEquals(2, service.adUrlRequests());

        module.initSdkWithConfigs(JavaOnlyArray.of(JavaOnlyMap.of("apiKey", "key-1")), ReactHost.promise(outcomes::add));
        // A config lacking location rejects with code -1 and a message naming the missing field.
        assertTrue(outcome().startsWith("reject [-1, location has not been set"));
    }
}
