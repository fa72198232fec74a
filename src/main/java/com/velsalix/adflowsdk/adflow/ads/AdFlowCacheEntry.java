/*
 * Holds one cached result as an immutable value that is built through its nested Builder.
 * isPreviewScoped reads the stored URL's query string to decide whether the cache may serve it.
 */
package com.velsalix.adflowsdk.adflow.ads;

public class AdFlowCacheEntry {
    private final String adUrl;
    /**
     * Epoch milliseconds. An entry built without a timestamp keeps 0, which AdFlowCache.isExpired
     * treats as expired, because the current time minus 0 is far over the time limit.
     */
    private final long lastInitTimestamp;
    private final AdFlowConfig adflowConfig;

    private AdFlowCacheEntry(Builder builder) {
        this.adUrl = builder.adUrl;
        this.lastInitTimestamp = builder.lastInitTimestamp;
        this.adflowConfig = builder.adflowConfig;
    }

    /**
     * Returns true only when some query parameter is named ispreviewscoped and its value is true,
     * ignoring case in both. For example, a URL ending in ?a=1&IsPreviewScoped=TRUE gives true.
     */
    public boolean isPreviewScoped() {
        String adUrlStr = getAdUrl();
        if (adUrlStr == null || adUrlStr.isEmpty()) {
            return false;
        }
        try {
            // Only the first '?' starts the query. Anything after a '#' stays in the last value,
            // so a query ending in ispreviewscoped=true#top gives false.
            int qIndex = adUrlStr.indexOf('?');
            if (qIndex == -1) {
                return false;
            }
            String[] params = adUrlStr.substring(qIndex + 1).split("&");
            for (String param : params) {
                // The limit of 2 keeps any further '=' in the value, so a=b=c splits into a and
                // b=c. A parameter with no '=' gives one part and is skipped.
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    String key = kv[0] != null ? kv[0].toLowerCase() : "";
                    String val = kv[1] != null ? kv[1].toLowerCase() : "";
                    if ("ispreviewscoped".equals(key) && "true".equals(val)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public long getLastInitTimestamp() {
        return lastInitTimestamp;
    }

    public AdFlowConfig getAdFlowConfig(){
        return adflowConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String adUrl;
        private long lastInitTimestamp;
        private AdFlowConfig adflowConfig;

        public Builder adUrl(String adUrl) {
            this.adUrl = adUrl;
            return this;
        }

        public Builder lastInitTimestamp(long lastInitTimestamp) {
            this.lastInitTimestamp = lastInitTimestamp;
            return this;
        }

        public Builder adFlowConfig(AdFlowConfig adflowConfig) {
            this.adflowConfig = adflowConfig;
            return this;
        }

        public AdFlowCacheEntry build() {
            return new AdFlowCacheEntry(this);
        }
    }
}
