// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.exception;

/**
 * Status of a failed request.
 */
public enum StatusCode {
    BAD_REQUEST,
    INTERNAL_SERVER_ERROR
}
