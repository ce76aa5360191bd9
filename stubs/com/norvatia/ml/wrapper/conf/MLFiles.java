// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.conf;

import java.io.File;

/**
 * Model paths. Everything lies under one base folder, the system property ml.home (default: folder
 * "models" in the working directory):
 * <pre>
 * base/id/                    model folder
 * base/id/model/              files of the model (the two caches)
 * base/id/model.zip           the zipped model/ folder
 * base/id/model.properties    algorithm that trained the model and its result
 * </pre>
 */
public class MLFiles {

    private static String getBaseFolderPath() {
        return new File(System.getProperty("ml.home", "models")).getAbsolutePath();
    }

    public static String getModelFolderPath(String modelId) {
        return getBaseFolderPath() + File.separator + modelId;
    }

    public static String getModelModelFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + "model";
    }

    public static String getModelZipPath(String modelId) {
        return getModelModelFolderPath(modelId) + ".zip";
    }

    public static String getModelPropertiesPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + "model.properties";
    }

    public static String getForecastCacheModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "forecast.cache";
    }

    public static String getForecastMultivariateCacheModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "data.cache";
    }
}
