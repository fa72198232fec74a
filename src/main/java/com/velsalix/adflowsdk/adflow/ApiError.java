package com.velsalix.adflowsdk.adflow;

/**
 * Represents an error that occurred during an API request.
 */
public class ApiError {

    /**
     * Defines possible types of errors that can occur during an API request.
     */
    public enum ErrorType {
        /** The request parameters provided are invalid. */
        INVALID_REQUEST_PARAMETERS,
        /** The request could not be authorized or authenticated. */
        UNAUTHORIZED_REQUEST,
        /** The path requested does not exist on the server. */
        RESOURCE_NOT_FOUND,
        /** The request timed out before completing. */
        REQUEST_TIMEOUT,
        /** The rate limit has been exceeded. */
        RATE_LIMIT_EXCEEDED,
        /** A server error occurred. */
        SERVER_ERROR_OCCURRED,
        /** A network connectivity problem occurred. */
        NETWORK_CONNECTIVITY_ISSUE,
        /** The server's response was in an unexpected or invalid format. */
        INVALID_RESPONSE_FORMAT
    }

    private final int errorCode;
    private final String message;
    private final ErrorType errorType;

    /**
     * Constructs a new ApiError.
     * @param errorCode A unique code identifying the specific error.
     * @param message A human-readable description of the error.
     * @param errorType The general category of the error.
     */
    public ApiError(int errorCode, String message, ErrorType errorType) {
        this.errorCode = errorCode;
        this.message = message;
        this.errorType = errorType;
    }

    /**
     * @return The unique error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return The descriptive error message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return The category of the error.
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Creates a standard {@link ApiError} from a given HTTP status code.
     */
    public static ApiError fromHttpCode(int httpCode) {
        // Only 400, 401, 404, 408 and 429 get their own type. Every other code, including success
        // and redirect codes, maps to SERVER_ERROR_OCCURRED (2001).
        switch (httpCode) {
            case 400:
                return createError(ErrorType.INVALID_REQUEST_PARAMETERS);
            case 401:
                return createError(ErrorType.UNAUTHORIZED_REQUEST);
            case 404:
                return createError(ErrorType.RESOURCE_NOT_FOUND);
            case 408:
                return createError(ErrorType.REQUEST_TIMEOUT);
            case 429:
                return createError(ErrorType.RATE_LIMIT_EXCEEDED);
            default:
                return createError(ErrorType.SERVER_ERROR_OCCURRED);
        }
    }

    /**
     * Creates a standard {@link ApiError} from a given {@link ErrorType}.
     */
    public static ApiError fromErrorType(ErrorType errorType) {
        return createError(errorType);
    }

    /**
     * Internal helper to construct an ApiError with a predefined message.
     */
    private static ApiError createError(ErrorType errorType) {
        // Each type has one fixed code and message. 1001–1005 are the types reachable from HTTP
        // codes, 2001 is the server fallback, and 3001–3002 come only through fromErrorType. A
        // null errorType throws NullPointerException at this switch.
        switch (errorType) {
            case INVALID_REQUEST_PARAMETERS:
                return new ApiError(1001, "Invalid request parameters", errorType);
            case UNAUTHORIZED_REQUEST:
                return new ApiError(1002, "Unauthorized request", errorType);
            case RESOURCE_NOT_FOUND:
                return new ApiError(1003, "Resource not found", errorType);
            case REQUEST_TIMEOUT:
                return new ApiError(1004, "Request timeout", errorType);
            case RATE_LIMIT_EXCEEDED:
                return new ApiError(1005, "Rate limit exceeded", errorType);
            case SERVER_ERROR_OCCURRED:
                return new ApiError(2001, "Server error occurred", errorType);
            case NETWORK_CONNECTIVITY_ISSUE:
                return new ApiError(3001, "Network connectivity issue", errorType);
            case INVALID_RESPONSE_FORMAT:
                return new ApiError(3002, "Invalid response format", errorType);
            // Reached only by an enum constant that has no case above. Such a constant still
            // reports 2001 but keeps its own errorType.
            default:
                return new ApiError(2001, "Server error occurred", errorType);
        }
    }
}
