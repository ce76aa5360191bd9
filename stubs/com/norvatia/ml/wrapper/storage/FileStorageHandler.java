// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The remote model store, here a local folder: the system property ml.store (default: folder "store" in
 * the working directory). A model's zip and properties file are kept as
 * store/userId/modelId/model.zip and store/userId/modelId/model.properties.
 */
public class FileStorageHandler {

    private static final String ZIP_NAME = "model.zip";
    private static final String PROPERTIES_NAME = "model.properties";

    public static FileStorageHandler getImplementation() {
        return new FileStorageHandler();
    }

    private Path storedPath(String modelId, String userId, String name) {
        return Paths.get(System.getProperty("ml.store", "store"), userId, modelId, name).toAbsolutePath();
    }

    /**
     * Model zip (base/id/model.zip) to the store.
     */
    public void persistModel(String modelId, String userId) throws MLException {
        copy(Paths.get(MLFiles.getModelZipPath(modelId)), storedPath(modelId, userId, ZIP_NAME), true);
    }

    /**
     * Properties file (base/id/model.properties) to the store.
     */
    public void persistProperty(String modelId, String userId) throws MLException {
        copy(Paths.get(MLFiles.getModelPropertiesPath(modelId)), storedPath(modelId, userId, PROPERTIES_NAME), true);
    }

    /**
     * Stored zip back to base/id/model.zip; nothing happens when none is stored (a model kept locally).
     */
    public void fetchModel(String modelId, String userId) throws MLException {
        copy(storedPath(modelId, userId, ZIP_NAME), Paths.get(MLFiles.getModelZipPath(modelId)), false);
    }

    /**
     * Stored properties back to base/id/model.properties; nothing happens when none are stored.
     */
    public void fetchProperty(String modelId, String userId) throws MLException {
        copy(storedPath(modelId, userId, PROPERTIES_NAME), Paths.get(MLFiles.getModelPropertiesPath(modelId)), false);
    }

    public void deleteModel(String modelId, String userId) throws MLException {
        delete(storedPath(modelId, userId, ZIP_NAME));
    }

    public void deleteProperty(String modelId, String userId) throws MLException {
        delete(storedPath(modelId, userId, PROPERTIES_NAME));
    }

    private static void copy(Path from, Path to, boolean required) throws MLException {
        if (!Files.isRegularFile(from)) {
            if (required) {
                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "File to store not found : " + from + " !", null);
            }
            return;
        }
        try {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not copy " + from + " to " + to + " : " + e.getMessage() + " !", e);
        }
    }

    private static void delete(Path stored) throws MLException {
        try {
            Files.deleteIfExists(stored);
            // The model's folder in the store goes with its last file.
            File folder = stored.getParent().toFile();
            String[] left = folder.list();
            if (left != null && left.length == 0) {
                Files.deleteIfExists(folder.toPath());
            }
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not delete " + stored + " : " + e.getMessage() + " !", e);
        }
    }
}
