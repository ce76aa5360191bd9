// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.exception;

/**
 * Checked exception of the platform, with the status the request fails with.
 */
public class MLException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * Without a status the failure counts as an internal error.
     */
    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
