package com.velsalix.adflowsdk.adflow.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AdFlowCacheTest {
    @Before
    public void setUp() {
        AdFlowCache.clearCache();
    }

    private static void store(String location, String url) {
        AdFlowCache.markInitialized(AdFlowConfig.builder().apiKey("key").location(location).build(), url);
    }

    @Test
    public void previewScopedUrlsAreNeverServedFromTheCache() {
        store("home", "https://ads.example/?a=1&IsPreviewScoped=TRUE");
        store("cart", "https://ads.example/?isPreviewScoped=false");
        store("feed", "https://ads.example/isPreviewScoped=true");

        assertNull(AdFlowCache.getCachedPreviewUrl("home"));
        assertEquals("https://ads.example/?isPreviewScoped=false", AdFlowCache.getCachedPreviewUrl("cart"));
        assertEquals("https://ads.example/isPreviewScoped=true", AdFlowCache.getCachedPreviewUrl("feed"));
        assertNull(AdFlowCache.getCachedPreviewUrl("unknown"));
    }

    @Test
    public void entriesExpireAfterHalfAnHour() {
        long now = System.currentTimeMillis();
        assertTrue(AdFlowCache.isExpired(0));
        assertTrue(AdFlowCache.isExpired(now - 30 * 60 * 1000));
        assertFalse(AdFlowCache.isExpired(now - 29 * 60 * 1000));
    }
}
