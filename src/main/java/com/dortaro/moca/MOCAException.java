package com.dortaro.moca;

/**
 * Base class for MOCA SDK exception.
 */
public class MOCAException extends RuntimeException {
    /**
     * Keeps serialized instances compatible as long as the class shape stays the same.
     */
    private static final long serialVersionUID = 3603433645805595685L;
    
    /**
     * Error code describing the reason of the exception.
     */
    public enum ErrorCode {
        /**
         * Error without any specific reason code
         */
        Unknown,

        /**
         * Initialization failed
         */
        InitException,

        /**
         * App configuration not provided
         */
        InvalidConfiguration,

        /**
         * Invalid data type
         */
        InvalidDataType,

        /**
         * JSON could not be parsed.
         */
        InvalidJSON,

        /**
         * JSON ({@link com.dortaro.moca.MOCAEvent}) expected.
         */
        InvalidJSONEventExpected,

        /**
         * JSON ({@link com.dortaro.moca.MOCAUser}) expected.
         */
        InvalidJSONUserExpected,

        /**
         * JSON ({@link com.dortaro.moca.MOCAInstance}) expected.
         */
        InvalidJSONInstanceExpected,

        /**
         * Invalid JSON ({@link com.dortaro.moca.MOCAEvent}) field.
         */
        InvalidJSONInvalidEventField,

        /**
         * Invalid JSON ({@link com.dortaro.moca.MOCAUser}) field.
         */
        InvalidJSONInvalidUserField,
        /**
         * Invalid JSON ({@link com.dortaro.moca.MOCAInstance}) field.
         */
        InvalidJSONInvalidInstanceField,

        /**
         * Data type of the JSON for event attribute cannot be recognized.
         */
        InvalidJSONUnexpectedDatatype,

        /**
         * Invalid location.
         */
        InvalidJSONInvalidLocation,

        /**
         * No internet connection.
         */
        NoInternetConnection,

        /**
         * HTTP error
         */
        HTTPError,

        /**
         * HTTP client error
         */
        HTTPClientError,

        /**
         * HTTP server error
         */
        HTTPServerError
    }

    public ErrorCode getErrorCode() {
        return _error;
    }

    /**
     * Creates a new instance of MOCAException and initializes with the given parameters.
     *
     * @param error ErrorCode
     * @param message Error message
     */
    public MOCAException(ErrorCode error, String message) {
        // The code is prefixed to the message, for example "[Error=InvalidConfiguration] ...", so
        // logs show it even when only getMessage is printed.
        super("[Error=" + error + "] " + message);
        _error = error;
    }

    /**
     * Creates a new instance of MOCAException and initializes with the given parameters.
     *
     * @param error ErrorCode
     * @param message Error message
     * @param cause Throwable that caused the error
     */
    public MOCAException(ErrorCode error, String message, Throwable cause) {
        // Same message format as the two-argument constructor, with the cause kept for stack
        // traces.
        super("[Error=" + error + "] " + message, cause);
        _error = error;
    }

    private ErrorCode _error;
}
