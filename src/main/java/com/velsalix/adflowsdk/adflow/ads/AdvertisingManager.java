package com.velsalix.adflowsdk.adflow.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the retrieval of the Advertising ID (GAID) for tracking purposes.
 */
public class AdvertisingManager {

    // TAG for logging purposes
    private static final String TAG = "AdvertisingManager";

    // Static variable to store the GAID (nullable if not retrieved)
    private static String gaid = null;

    /**
     * Null until a retrieval has stored a usable id, and reset to null by any retrieval that finds
     * none.
     */
    public static synchronized String getGAID() {
        Log.d(TAG, "Retrieving stored GAID: " + gaid);
        return gaid;
    }

    /**
     * Attempts to retrieve the Advertising ID (GAID) if it's available and stores it in a static variable.
     *
     * @param context  The application context used to access Google Play Services.
     * @param callback The callback to notify when the GAID is retrieved (or null if not available).
     */
    public static void retrieveGAIDIfAvailable(Context context, final GAIDCallback callback) {
        // With a null callback nothing is retrieved, and the stored GAID is left unchanged.
        if (callback == null) {
            // If the callback is null, log a warning and do nothing
            Log.w(TAG, "GAIDCallback is null, skipping GAID retrieval");

            return;
        }
        // If the GAID is already available in the static variable, return it
        String cachedGaid = gaid;
        // A stored id is returned synchronously on the caller's thread. A null id is not cached,
        // so each later call retries on a background thread and answers on the main thread.
        if (cachedGaid != null) {
            callback.onGAIDRetrieved(cachedGaid);
            return;
        }

        // Create an ExecutorService to run the GAID retrieval task in a background thread
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        // Execute the task asynchronously
        executorService.execute(() -> {
            // Each call gets its own single-thread executor, and shutdown() after execute still
            // lets this task run to completion. Only the three caught exception types produce a
            // null callback. Any other exception ends the task without calling back.
            try {
                // Attempt to retrieve the Advertising ID info from Google Play Services
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // Stays null unless an id is found and ad tracking is not limited.
                String retrievedGaid = null;
                if (adInfo != null) {
                    Log.d(TAG, "Advertising ID info retrieved successfully");


                    // If Limit Ad Tracking is not enabled, retrieve the GAID
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        // Convert GAID to lowercase
                        String id = adInfo.getId().toLowerCase();
                        Log.d(TAG, "GAID retrieved: " + id); // Log the GAID

                        // Ignore the default value (all zeros)
                        if (!"00000000-0000-0000-0000-000000000000".equals(id)) {
                            retrievedGaid = id;
                        }
                    } else {
                        Log.d(TAG, "Limit Ad Tracking is enabled; GAID retrieval aborted");
                    }
                } else {
                    // Log if the AdvertisingIdClient Info is null
                    Log.w(TAG, "Advertising ID info is null; GAID retrieval failed");
                }

                // Same lock as the synchronized getGAID, so readers see this write.
                synchronized (AdvertisingManager.class) {
                    // Store the retrieved GAID in the static variable
                    AdvertisingManager.gaid = retrievedGaid;
                    Log.d(TAG, "GAID stored in static variable: " + AdvertisingManager.gaid); // Log the stored GAID
                }

                // Post the result (GAID or null) to the callback on the main thread
                final String result = retrievedGaid;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "Returning GAID result to callback on main thread: " + result);
                    callback.onGAIDRetrieved(result);
                });

            } catch (IOException | GooglePlayServicesRepairableException |
                     GooglePlayServicesNotAvailableException e) {
                // Log the exception if an error occurred during GAID retrieval
                Log.e(TAG, "Exception occurred during GAID retrieval", e);

                // Post a null result to the callback on the main thread in case of an error
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "Returning null GAID to callback due to error");
                    callback.onGAIDRetrieved(null);
                });
            }
        });

        // Shutdown the executor after the task completes
        executorService.shutdown();
    }

    /**
     * Callback interface for notifying when the GAID has been retrieved.
     */
    public interface GAIDCallback {
        void onGAIDRetrieved(String gaid); // Called with the GAID if available, or null if not
    }
}
