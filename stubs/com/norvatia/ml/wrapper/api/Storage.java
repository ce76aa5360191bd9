// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api;

/**
 * Where a model lives: only in the local model folder, or also in the remote model store.
 */
public enum Storage {
    LOCAL,
    STRATUS
}
