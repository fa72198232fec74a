/*
 * Keeps one process-wide entry per location holding a fetched ad URL, the config it came from and
 * the time it was stored. markInitialized writes entries, and getCachedPreviewUrl returns a URL
 * only while its entry is under half an hour old and not preview scoped.
 */
package com.velsalix.adflowsdk.adflow.ads;

import com.velsalix.adflowsdk.adflow.utilities.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdFlowCache {
    /**
     * In milliseconds, 1000 * 60 * 30 = 1,800,000.
     */
    private static final long CACHE_TTL = 1000 * 60 * 30; //half an hour

    private static final Map<String, AdFlowCacheEntry> adFlowCacheMap = new ConcurrentHashMap<>();

    public static synchronized void clearCache() {
        adFlowCacheMap.clear();
    }
    public static synchronized void removeCacheEntry(String location) {
        adFlowCacheMap.remove(location);
    }


    /**
     * Returns null for a missing, expired or preview-scoped entry, so every such case looks the
     * same to the caller.
     */
    public static String getCachedPreviewUrl(String location) {
        AdFlowCacheEntry entry = adFlowCacheMap.get(location);
        // Expired entries are not removed here; they stay in the map and read as misses until they
        // are overwritten or cleared.
        if (entry != null && !isExpired(entry.getLastInitTimestamp())) {
            if (entry.isPreviewScoped()) {
                return null;
            }
            return entry.getAdUrl();
        }
        return null;
    }

    public static boolean isExpired(long timestamp) {
        // An entry stored at time t counts as expired from t + 1,800,000 ms onward, because the
        // test is >= rather than >.
        return (System.currentTimeMillis() - timestamp) >= CACHE_TTL;
    }

    public synchronized static void markInitialized(AdFlowConfig config, String adUrl) {
        AdFlowCacheEntry entry;
        // Both branches store an identical new entry, so any existing entry for the location is
        // replaced and its timer restarted. ConcurrentHashMap rejects null keys, so a null
        // location throws NullPointerException at the put.
        if (!StringUtils.isNullOrWhitespace(config.getLocation()) && adFlowCacheMap.containsKey(config.getLocation())) {
            entry = AdFlowCacheEntry.builder()
                    .adUrl(adUrl)
                    .lastInitTimestamp(System.currentTimeMillis())
                    .adFlowConfig(config)
                    .build();
            adFlowCacheMap.put(config.getLocation(), entry);

        } else {
            entry = AdFlowCacheEntry.builder()
                    .adUrl(adUrl)
                    .adFlowConfig(config)
                    .lastInitTimestamp(System.currentTimeMillis())
                    .build();
            adFlowCacheMap.put(config.getLocation(), entry);
        }
    }



}
