/*
 * Reports ad-unit lifecycle per session: displayed with load time, launched, timed out, no offers.
 */
package com.velsalix.adflowsdk.adflow.widget;

public interface IJavascriptTelemetryCallback {
    void unitDisplay(String adSessionId, long timeToLoad);
    void unitLaunched(String adSessionId);
    void unitTimeout(String adSessionId);
    void unitNoOffers(String adSessionId);
}
