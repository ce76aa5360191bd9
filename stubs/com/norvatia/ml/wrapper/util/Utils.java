// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.util;

/**
 * String helper.
 */
public class Utils {

    /**
     * True when the value is neither null nor blank.
     */
    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
