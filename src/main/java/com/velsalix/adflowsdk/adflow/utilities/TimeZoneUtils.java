/*
 * Converts a zone's current UTC offset to hours with the sign flipped, so UTC+2 yields -2.0.
 */
package com.velsalix.adflowsdk.adflow.utilities;

import java.util.TimeZone;

public class TimeZoneUtils {
    public static double getOffsetToUTCInHours(TimeZone timeZone) {
        return -timeZone.getOffset(System.currentTimeMillis()) / (60.0 * 60.0 * 1000.0);
    }
}
