// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Base of a model trainer. The platform calls train, update and delete. The model's properties file
 * (MLFiles.getModelPropertiesPath) records which trainer trained the model ("trainer", its class name),
 * with which parameters ("algorithm", the AlgorithmParameters' class name) and the training result.
 */
public abstract class Trainer {

    private static final String TRAINER = "trainer";
    private static final String ALGORITHM = "algorithm";
    private static final String RESULT = "result";

    public abstract JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

    public abstract JSONObject update(TrainerParameters updateParameters, AlgorithmParameters algorithmParameters, UpdateType updateType, Storage storage) throws MLException;

    public abstract JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

    /**
     * Writes the model's properties file: this trainer, the parameters' class and the result.
     */
    protected void writeProperties(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters, JSONObject result) throws MLException {
        Properties properties = new Properties();
        properties.setProperty(TRAINER, getClass().getName());
        properties.setProperty(ALGORITHM, (algorithmParameters == null) ? "" : algorithmParameters.getClass().getName());
        properties.setProperty(RESULT, (result == null) ? "" : result.toString());
        File file = new File(MLFiles.getModelPropertiesPath(trainerParameters.getModelKey().getModelId()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not write " + file + " : " + e.getMessage() + " !", e);
        }
    }

    /**
     * Throws BAD_REQUEST when the model's properties name another trainer; no properties file, no
     * mismatch.
     */
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        File file = new File(MLFiles.getModelPropertiesPath(modelKey.getModelId()));
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not read " + file + " : " + e.getMessage() + " !", e);
        }
        String trainer = properties.getProperty(TRAINER);
        if (trainer != null && !trainer.equals(getClass().getName())) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model " + modelKey.getModelId() + " was trained by " + trainer
                    + ", not by " + getClass().getName() + " : algorithm mismatch !", null);
        }
    }
}
