/*
 * Checks how ApiError maps HTTP statuses to SDK error codes, and the codes of error types built
 * directly from a type.
 */
package com.velsalix.adflowsdk.adflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiErrorTest {
    @Test
    public void httpCodesMapToTheirErrors() {
        // Statuses 400, 401, 404, 408 and 429 map to 1001 through 1005, in that order.
        assertEquals(1001, ApiError.fromHttpCode(400).getErrorCode());
        assertEquals(1002, ApiError.fromHttpCode(401).getErrorCode());
        assertEquals(1003, ApiError.fromHttpCode(404).getErrorCode());
        assertEquals(1004, ApiError.fromHttpCode(408).getErrorCode());
        assertEquals(1005, ApiError.fromHttpCode(429).getErrorCode());
        // A 5xx status gives SERVER_ERROR_OCCURRED; its code is not pinned here.
        assertEquals(ApiError.ErrorType.SERVER_ERROR_OCCURRED, ApiError.fromHttpCode(503).getErrorType());
        // A status with no error of its own, such as 200, still maps to an error, code 2001.
        assertEquals(2001, ApiError.fromHttpCode(200).getErrorCode());
    }

    @Test
    public void typesThatNoHttpCodeReachKeepTheirOwnCodes() {
        // fromErrorType builds errors no status reaches, keeping codes such as 3001 and their
        // messages.
        assertEquals(3001, ApiError.fromErrorType(ApiError.ErrorType.NETWORK_CONNECTIVITY_ISSUE).getErrorCode());
        assertEquals("Invalid response format", ApiError.fromErrorType(ApiError.ErrorType.INVALID_RESPONSE_FORMAT).getMessage());
    }
}
