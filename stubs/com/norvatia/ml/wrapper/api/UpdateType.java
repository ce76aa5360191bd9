// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api;

/**
 * Kind of a model update; the forecast trainer does not use it, so no kind is defined here.
 */
public enum UpdateType {
}
