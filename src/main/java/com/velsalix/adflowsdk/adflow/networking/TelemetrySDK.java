/*
 * Records ad lifecycle events per placement location and posts each one as a JSON envelope through
 * an IApiClient. The static methods forward to a replaceable singleton held in an AtomicReference.
 * Each forwarded call looks up or creates the TelemetryStatefulInformation for its location, may
 * update it, builds a small event object and passes it to sendEvent. sendEvent adds timing fields
 * from the injected TimeProvider, stores the ad session id, appends device, app and SDK fields,
 * and wraps everything with the session id before handing it to the client. State set by one
 * event, such as IDs parsed from an ad URL or the displayed offer count, repeats in every later
 * event for that location until resetStatefulInformation clears it.
 */
package com.velsalix.adflowsdk.adflow.networking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.velsalix.adflowsdk.adflow.BuildConfig;
import com.velsalix.adflowsdk.adflow.Logger;
import com.velsalix.adflowsdk.adflow.ads.AdFlowConfig;
import com.velsalix.adflowsdk.adflow.ads.AdvertisingManager;
import com.velsalix.adflowsdk.adflow.utilities.TimeZoneUtils;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Public facade for telemetry.
 * Static calls are forwarded to a singleton instance, which is built with its dependencies:
 * - API client
 * - Time Provider
 */
public class TelemetrySDK {

    /**
     * Null unless assigned elsewhere; while it is null, every event reports timeSinceLaunch as 0.
     */
    public static Date sdkLaunchTime;

    /**
     * Global singleton instance. Initialized to the default configuration; can be replaced
     * via setInstanceForTests or resetInstanceToDefault.
     */
    private static final AtomicReference<TelemetrySDK> sInstance = new AtomicReference<>(createDefault());

    /**
     * Generated once when the class loads, so all events in one process share it; it is written
     * into every event's partnerData.
     */
    public static final String appSessionId = UUID.randomUUID().toString();
    /**
     * Public and non-final, so whatever value is present when an event is built is what gets sent,
     * while sdkVersion below stays fixed at the build constant.
     */
    public static String sdkWrapperVersion = BuildConfig.SDK_VERSION;
    public static String sdkWrapperName = "Android-Native";
    public final String sdkVersion = BuildConfig.SDK_VERSION;



    // ========================================================================

    // Public Facade methods
    public static TelemetrySDK getInstance() {return sInstance.get(); }

    /**
     * The static facade methods read the reference on every call, so the swap applies to the very
     * next event; the replaced instance's per-location state is not carried over.
     */
    public static void setInstanceForTests(TelemetrySDK testInstance) {
        sInstance.set(testInstance);
    }

    /**
     * Resets the instance to default state
     */
    public static void resetInstanceToDefault() {
        // The new default instance starts with an empty location map and a new API client.
        sInstance.set(createDefault());
    }

    /**
     * Creates a default Telemetry with default dependencies
     * @return Default Telemetry instance
     */
    private static TelemetrySDK createDefault() {
        // The default client receives both base URLs at construction, so its Retrofit instances
        // are ready before the first event.
        return new TelemetrySDK(
                new APIClient("https://api.ads-host.example/api/", "https://telemetry-host.example"),
                new DefaultTimeProvider()
        );
    } // createDefault

    // ------------------------------------------------------------------------
    // Event names sent to the telemetry API.
    // ------------------------------------------------------------------------
    static class telemetry_events {
        /**
         * Each constant is the literal value sent in an event's eventName field.
         */
        public static final String unit_launched = "unit-launched";
        public static final String partner_data_passed = "partner-data-passed";
        public static final String url_retrieved = "url-retrieved";
        public static final String unit_displayed = "unit-displayed";
        public static final String unit_timeout = "unit-timeout";
        public static final String unit_no_offers = "unit-no-offers";
        public static final String url_empty = "url-empty";
        public static final String sdk_initialized = "sdk_initialized";
    } // telemetry_events

    /**
     * Mutable per-location state: the device fields are filled from Build at creation, and the
     * rest start empty or zero. The Impl methods write these fields, and createStaticData and
     * createCommonData read them on every event.
     */
    public static class TelemetryStatefulInformation {
        public String modelName = Build.MODEL;
        /**
         * Holds the same value as modelName, so deviceModel is sent as "X - X" for a model X.
         */
        public String localizedModel = Build.MODEL;
        public String systemVersion = Build.VERSION.RELEASE;
        public String adSessionId = "";
        public long offersAvailable = 0;
        /**
         * Time of the previous event at this location; it is null before the first event, which
         * makes that event's timeOnPage 0.
         */
        public Date lastEventCalledTime = null;
        public String sourceId = "";
        public String configId = "";
        public String implementationType = "";
        public String appVersion = "";
        public String appName = "";
        public String location = "";
        public String apikey = "";
        public String referrer = "";

        public TelemetryStatefulInformation() {
        }

    } // TelemetryStatefulInformation

    /**
     * Injected so the time readings behind timeSinceLaunch and timeOnPage can be controlled; the
     * timestamp field does not use it.
     */
    public interface TimeProvider {
        Date now();
    } // interface

    public static class DefaultTimeProvider implements TimeProvider {
        @Override
        public Date now() { return new Date(); }
    }//DefaultTimeProvider

    /**
     * Clears the stateful information kept for all locations
     */
    public static void resetStatefulInformation() {
        // Dropping every entry means the next event at any location starts from defaults:
        // offersAvailable 0, timeOnPage 0, empty IDs and an empty stored session id.
        sInstance.get().resetStatefulInformationImpl();
    }

    /**
     * Set Ad URL IDs in telemetry
     */
    public static void setAdUrlIds(String sourceId, String configId, String implementationType, String location) {
        // The stored values replace those parsed from an ad URL and appear in later events as
        // sourceId, configId and partnerData.implementationType.
        sInstance.get().setAdUrlIdsImpl(sourceId, configId, implementationType, location);
    }

    /**
     * Sends an SDK initialized event for each config
     */
    public static void initMultiKeySdkEvent(String adSessionId, List<AdFlowConfig> configList) {
        // A null list sends nothing.
        sInstance.get().initMultiKeySdkEventImpl(adSessionId, configList);
    }

    /**
     * URL Retrieved Implementation
     */
    public static void urlRetrieved(String adSessionId, String location, String adUrl) {
        sInstance.get().urlRetrievedImpl(adSessionId, location, adUrl);
    }

    /**
     * Partner Data Passed Implementation
     */
    public static void partnerDataPassed(Context context, HashMap<String, String> partnerData, String adSessionId, String location) {
        sInstance.get().partnerDataPassedImpl(context, partnerData, adSessionId, location);
    }

    /**
     * URL Empty Implementation
     */
    public static void urlEmpty(String adSessionId, String location) {
        sInstance.get().urlEmptyImpl(adSessionId, location);
    }

    /**
     * Unit Launched Implementation
     */
    public static void unitLaunched(String adSessionId, String location) {
        sInstance.get().unitLaunchedImpl(adSessionId, location);
    }

    /**
     * Unit Displayed Implementation
     */
    public static void unitDisplayed(String adSessionId, long offersAvailable, String location) {
        sInstance.get().unitDisplayedImpl(adSessionId, offersAvailable, location);
    }

    /**
     * Unit No Offers Implementation
     */
    public static void unitNoOffers(String adSessionId, String location) {
        sInstance.get().unitNoOffersImpl(adSessionId, location);
    }

    /**
     * Unit Timeout Implementation
     */
    public static void unitTimeout(String adSessionId, String location) {
        sInstance.get().unitTimeoutImpl(adSessionId, location);
    }


    // ========================================================================
    // Configuration / Internal State
    // ========================================================================
    private final IApiClient apiClient;
    private final TimeProvider timeProvider;
    private final Map<String, TelemetryStatefulInformation> statefulTelemetryInfoMap;

    /**
     * A null time provider falls back to the wall clock; the API client is stored as given, and
     * any exception raised while using it is caught in telemetryApiCall.
     */
    public TelemetrySDK(IApiClient apiclient, TimeProvider timeprovider) {
        this.statefulTelemetryInfoMap = new ConcurrentHashMap<>();
        this.apiClient = apiclient;
        this.timeProvider = timeprovider == null ? new DefaultTimeProvider() : timeprovider;
    } // constructor

    // ------------------------------------------------------------------------
    // Internal Helpers
    // ------------------------------------------------------------------------
    /**
     * Retrieve or initialize state for a given location
     * @param location the location
     * @return the stateful information
     */
    private TelemetryStatefulInformation getStatefulInformation(String location) {
        // ConcurrentHashMap rejects null keys, so a null location shares the entry of the
        // empty-string location.
        String key = location != null ? location : "";
        // computeIfAbsent creates the entry at most once per key, even when two threads ask at the
        // same time, so concurrent events for a location share one object.
        return statefulTelemetryInfoMap.computeIfAbsent(key, k -> new TelemetryStatefulInformation());
    } // getStatefulInformation

    private void resetStatefulInformationImpl() {
        statefulTelemetryInfoMap.clear();
    }

    private void setAdUrlIdsImpl(String sourceId, String configId, String implementationType, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        statefulInfo.sourceId = sourceId;
        statefulInfo.configId = configId;
        statefulInfo.implementationType = implementationType;
    }

    private void initMultiKeySdkEventImpl(String adSessionId, List<AdFlowConfig> configList) {
        // Configs with the same location share one state entry, so the last one in the list leaves
        // its apiKey, referrer and location there; each config still sends its own sdk_initialized
        // event.
        if(configList==null) return;
        for (AdFlowConfig adFlowConfig : configList) {
            TelemetryStatefulInformation statefulInfo = getStatefulInformation(adFlowConfig.getLocation());
            statefulInfo.apikey = adFlowConfig.getApiKey();
            statefulInfo.referrer = adFlowConfig.getReferrer();
            statefulInfo.location = adFlowConfig.getLocation();

            JsonObject eventData = new JsonObject();
            eventData.addProperty("apiKey", adFlowConfig.getApiKey());
            eventData.addProperty("referrer", adFlowConfig.getReferrer());
            eventData.addProperty("location", adFlowConfig.getLocation());
            eventData.addProperty("eventName", telemetry_events.sdk_initialized);
            sendEvent(eventData, adSessionId, statefulInfo);
        }
    }

    private void urlRetrievedImpl(String adSessionId, String location, String adUrl) {
        try {
            // Runs before the event is built, so IDs from this URL already appear in the
            // url-retrieved event itself; a failure is only logged and the event is still sent.
            extractSourceIdFromAdUrl(adUrl, location);
        } catch (Exception e) {
            Logger.w("TelemetrySDK","extractSourceIdFromAdUrl failed" + e);
        }
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.url_retrieved);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    private void partnerDataPassedImpl(Context context, HashMap<String, String> partnerData, String adSessionId, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        // The app version and name are kept on the location's state, so every later event there
        // reports them, while events sent before this call report empty strings.
        statefulInfo.appVersion = getAppVersion(context);
        statefulInfo.appName = getAppName(context);

        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.partner_data_passed);
        JsonObject partnerDataObject = new JsonObject();
        if (partnerData != null) {
            for (Map.Entry<String, String> entry : partnerData.entrySet()) {
                partnerDataObject.addProperty(entry.getKey(), entry.getValue());
            }
        }
        // Written after the partner entries, so it replaces any partner key named appSessionId;
        // createCommonData later adds more keys to this same object.
        partnerDataObject.addProperty("appSessionId", appSessionId);
        eventData.add("partnerData", partnerDataObject);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    /**
     * Like the unit-launched, no-offers and timeout methods, this sends only its event name plus
     * the fields sendEvent adds, and changes state only through sendEvent.
     */
    private void urlEmptyImpl(String adSessionId, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.url_empty);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    private void unitLaunchedImpl(String adSessionId, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.unit_launched);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    private void unitDisplayedImpl(String adSessionId, long offersAvailable, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        // Kept on the state, so this unit-displayed event and every later event at this location
        // report this count until the next call or a reset.
        statefulInfo.offersAvailable = offersAvailable;
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.unit_displayed);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    private void unitNoOffersImpl(String adSessionId, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.unit_no_offers);
        sendEvent(eventData, adSessionId, statefulInfo);
    }

    private void unitTimeoutImpl(String adSessionId, String location) {
        TelemetryStatefulInformation statefulInfo = getStatefulInformation(location);
        JsonObject eventData = new JsonObject();
        eventData.addProperty("eventName", telemetry_events.unit_timeout);
        sendEvent(eventData, adSessionId, statefulInfo);
    }


    /**
     * Example: a URL ending "?sourceid=7&configid=3" stores "7", "3" and a null
     * implementationType. A missing parameter is stored as null, replacing any earlier value, and
     * Gson later writes it as JSON null.
     */
    private void extractSourceIdFromAdUrl(String adUrl, String location) {
        if (adUrl == null) return;
        try {
            // Uri.parse accepts any string, but getQueryParameter throws for opaque URIs that have
            // no hierarchical part; the catch below turns that into a warning.
            Uri urlObj = Uri.parse(adUrl);
            String sourceId = urlObj.getQueryParameter("sourceid");
            String configId = urlObj.getQueryParameter("configid");
            String implementationType = urlObj.getQueryParameter("implementationType");
            setAdUrlIdsImpl(sourceId, configId, implementationType, location);
        } catch (Exception e) {
            Logger.w("TelemetrySDK","Failed to extract source/config id from url" + e);
        }
    }

    /**
     * Adds static and common data to the event and sends it to the telemetry API.
     * Falls back to the stored ad session id when none is given.
     */
    private void sendEvent(JsonObject eventData,
                           String adSessionId,
                           TelemetryStatefulInformation statefulInfo) {
        // Must run first, because createStaticData reads the previous event time for timeOnPage
        // and then overwrites it with the current time.
        JsonObject staticData = createStaticData(eventData, statefulInfo);
        // A given id is stored for later events at this location. Only null falls back to the
        // stored id, which defaults to "". An empty string passed in is sent as it is.
        if (adSessionId != null) statefulInfo.adSessionId = adSessionId;
        // Example: an event with a null adSessionId, sent after one that passed "abc" at the same
        // location, goes out with telemetrySessionId "abc".
        JsonObject commonData = createCommonData(staticData, statefulInfo.adSessionId, statefulInfo);
        telemetryApiCall(commonData);
    }

    private void telemetryApiCall(JsonObject eventData) {
        try {
            // Catching everything here keeps any exception from the client from propagating out of
            // the public static methods.
            apiClient.telemetryApiCall(eventData);
        } catch (Exception e) {
            Logger.w("TelemetrySDK","telemetryApiCall failed" + e);
        }
    }


    /**
     * Retrieves the app version name from the package manager.
     *
     * @param context The context used to access the package manager.
     * @return The app version name, or an empty string if not found.
     */
    private String getAppVersion(Context context) {
        // A null context yields an empty string, which is then stored on the location's state.
        if (context == null) return "";
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.w("TelemetrySDK","getAppVersion failed" +  e);
            return "";
        }
    }

    /**
     * Retrieves the app name from the application info.
     *
     * @param context The context used to access the application info.
     * @return The app name, or an empty string if not found.
     */
    private String getAppName(Context context) {
        if (context == null) return "";
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is not a string resource, so the package manager
            // supplies it; otherwise the resource is resolved in the current locale.
            return stringId == 0
                    ? context.getPackageManager().getApplicationLabel(applicationInfo).toString()
                    : context.getString(stringId);
        } catch (Exception e) {
            Logger.w("TelemetrySDK", "getAppName failed" + e);
            return "";
        }
    }

    private JsonObject createStaticData(JsonObject eventData, TelemetryStatefulInformation statefulInfo) {

        Date currentDate = timeProvider.now();

        // Example: with sdkLaunchTime at 1,000 ms and the previous event at 4,000 ms, an event at
        // 6,500 ms reports timeSinceLaunch 5,500 and timeOnPage 2,500.
        long timeSinceLaunch = sdkLaunchTime != null ? currentDate.getTime() - sdkLaunchTime.getTime() : 0L;
        long timeOnPage = statefulInfo.lastEventCalledTime != null ? currentDate.getTime() - statefulInfo.lastEventCalledTime.getTime() : 0L;

        // Updated on every event, so timeOnPage is the gap since the previous event at this
        // location, not since any page-level start.
        statefulInfo.lastEventCalledTime = currentDate;

        // Mutates and returns the caller's object; no copy is made.
        eventData.addProperty("offersAvailable", statefulInfo.offersAvailable);
        eventData.addProperty("timeSinceLaunch", timeSinceLaunch);
        eventData.addProperty("timeOnPage", timeOnPage);

        return eventData;
    }

    private JsonObject createCommonData(JsonObject eventData, String adSessionId, TelemetryStatefulInformation statefulInfo) {
        // ISO 8601 UTC timestamp with milliseconds and a trailing "Z"
        Calendar calendar = Calendar.getInstance();
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across concurrent events. The pattern plus the appended "Z" yields year-month-day, then
        // "T", then hours:minutes:seconds.milliseconds, in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Uses the system clock through Calendar, not the injected TimeProvider.
        String formattedDate = sdf.format(calendar.getTime()) + "Z";

        eventData.addProperty("deviceModel", statefulInfo.modelName + " - " + statefulInfo.localizedModel);
        eventData.addProperty("deviceOsVersion", statefulInfo.systemVersion);
        eventData.addProperty("deviceOsName", "Android");
        eventData.addProperty("clientAppName", statefulInfo.appName);
        eventData.addProperty("clientAppVersion", statefulInfo.appVersion);
        eventData.addProperty("timestamp", formattedDate);

        // Reuses the object built by partnerDataPassed when present, so its keys are kept, and the
        // four fields below overwrite any partner keys with the same names.
        JsonObject partnerDataObject = eventData.has("partnerData")
                ? eventData.getAsJsonObject("partnerData")
                : new JsonObject();

        partnerDataObject.addProperty("implementationType", statefulInfo.implementationType);
        partnerDataObject.addProperty("deviceAdvertisingId", AdvertisingManager.getGAID());
        // The offset of the device's default time zone, as computed by TimeZoneUtils.
        partnerDataObject.addProperty("localTimeOffset", TimeZoneUtils.getOffsetToUTCInHours(TimeZone.getDefault()));
        partnerDataObject.addProperty("appSessionId", appSessionId);

        eventData.addProperty("origin", "fluent-adflow-android-sdk");
        eventData.add("partnerData", partnerDataObject);
        eventData.addProperty("sdkWrapperName", sdkWrapperName);
        eventData.addProperty("sdkWrapperVersion", sdkWrapperVersion);
        eventData.addProperty("sdkName", "fluent-adflow-android-sdk");
        eventData.addProperty("sdkVersion", sdkVersion);
        eventData.addProperty("sourceId", statefulInfo.sourceId);
        eventData.addProperty("configId", statefulInfo.configId);

        // The envelope sent to the client has the shape {"telemetrySessionId": id, "event":
        // {...}}; the id is the empty string when no session id has been given for this location.
        JsonObject finalData = new JsonObject();
        finalData.addProperty("telemetrySessionId", adSessionId);
        finalData.add("event", eventData);
        // Logs the full payload, including the advertising ID, at debug level.
        Logger.d("event Data", finalData.toString());

        return finalData;
    }

} // Telemetry
