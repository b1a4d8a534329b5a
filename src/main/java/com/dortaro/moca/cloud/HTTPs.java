/*
 * Maps raw HTTP status codes onto four outcomes, which Cloud uses to tell success from retryable
 * and permanent errors, and sets the request headers that cloud calls carry. Cloud calls
 * getStatusCode on each response and one of the setMOCAHeaders overloads before each request.
 */
package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Helpers for the HTTP calls to the MOCA cloud.
 * 
 */
public class HTTPs {

    /**
     * SuccessNotModified stands for 304, which Cloud's GET treats as no new data.
     */
    public static enum StatusCode {
        Success, ErrorAndRetry, ErrorAndNoRetry, SuccessNotModified
    };

    /**
     * Public and not final, so other code can change it at run time; Cloud reads it as the connect
     * timeout of each request.
     */
    public static int CONNECTION_TIMEOUT_MS = 5000; // 5sec
    
    /**
     * Checks run in order, so 408 is classed as retryable before the 400-499 range could class it
     * as permanent. Examples: 204 gives Success, 304 SuccessNotModified, 404 ErrorAndNoRetry, 503
     * and 0 ErrorAndRetry, while 1xx, 302 and codes of 600 or more fall through to
     * ErrorAndNoRetry.
     */
    public static StatusCode getStatusCode(int statusCode) {
        MLog.i("MOCA HTTP Status=" + statusCode);
        if (statusCode == 0) {
            return StatusCode.ErrorAndRetry;
        }
        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) { // 408
            return StatusCode.ErrorAndRetry;
        }
        if (statusCode >= HttpStatus.SC_OK
                && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) { // 200 - 299
            return StatusCode.Success;
        }
        if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            return StatusCode.SuccessNotModified;
        }
        if (statusCode >= HttpStatus.SC_BAD_REQUEST
                && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) { // 400 - 499
            return StatusCode.ErrorAndNoRetry;
        }
        if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR
                && statusCode < 600) { // 500 - 599
            return StatusCode.ErrorAndRetry;
        }
        return StatusCode.ErrorAndNoRetry;
    }

    /**
     * Sets the HTTP headers used by MOCA cloud.
     * 
     * @param request
     * @param token
     */
    public static void setMOCAHeaders(HttpUriRequest request, String token) {
        // set HTTP headers
        request
                .setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
        // The token comes from the Record whose payload is sent in the same request body.
        request.setHeader("X-MOCA-Payload-Token", token);
        request.setHeader("X-MOCA-Payload-Codec", "mp");
    }
    
    /**
     * Sets the HTTP headers for a GET request.
     * @param request
     */
    public static void setMOCAHeaders(HttpUriRequest request) {
        // GET requests carry no payload, so only the application key header is sent.
        request
                .setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
    }

}
