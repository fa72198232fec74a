package com.velsalix.adflowsdk.adflow.ads;

/**
 * Mutable through setters, but AdUrlManager keys its map by the location read at init, so changing
 * location afterwards leaves the old key in place.
 */
public class AdFlowConfig {

    public static final String DEFAULT_LOCATION = "global";
    private String location; // | Optional | String | If not provided, defaults to "global"
    // It is strongly advised to provide this value though to avoid problems together with using the
    // view widget.
    private String apiKey; // | Required | String | (from your integration in AdFlow UI)
    private String referrer; // | Optional | String (URL) | (from your integration in AdFlow UI)

    private AdFlowConfig(Builder builder) {
        this.location = builder.location;
        this.apiKey = builder.apiKey;
        this.referrer = builder.referrer;
    }

    public String getLocation() {
        return location;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * location(null) overrides this default, and AdUrlManager validation then rejects the
         * config.
         */
        private String location = DEFAULT_LOCATION;
        private String apiKey;
        private String referrer;

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder referrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        /**
         * Builds without checks. The api key and location are validated only when passed to
         * AdUrlManager.init.
         */
        public AdFlowConfig build() {
            return new AdFlowConfig(this);
        }
    }
}
