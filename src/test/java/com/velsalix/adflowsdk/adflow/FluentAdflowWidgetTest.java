package com.velsalix.adflowsdk.adflow;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FluentAdflowWidgetTest {
    @Test
    public void initBuildsTheWebView() {
        FluentAdflowWidget widget = new FluentAdflowWidget().init(RuntimeEnvironment.getApplication(), "home");
        assertNotNull(widget.getView());
    }
}
