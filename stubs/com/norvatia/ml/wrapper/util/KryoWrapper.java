// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Writes objects to files and reads them back with Kryo 5. Classes need no registration; classes
 * without a no-arg constructor are created through Objenesis; shared and cyclic references are kept.
 */
public class KryoWrapper {

    private static final Logger LOGGER = Logger.getLogger(KryoWrapper.class.getName());

    // Kryo is not thread safe: one instance per call.
    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }

    /**
     * Writes the object to the file (replaced), creating the parent folders.
     */
    public static void objectToFile(String path, Object object) throws MLException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not create the folder " + parent + " !", null);
        }
        try (Output output = new Output(new FileOutputStream(file))) {
            newKryo().writeClassAndObject(output, object);
        } catch (IOException | KryoException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not write " + path + " : " + e.getMessage() + " !", e);
        }
    }

    /**
     * Reads the object written by objectToFile; null when the file does not exist or cannot be read
     * as the given type.
     */
    public static Object fileToObject(String path, Class<?> type) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (Input input = new Input(new FileInputStream(file))) {
            Object object = newKryo().readClassAndObject(input);
            if (object != null && !type.isInstance(object)) {
                LOGGER.log(Level.WARNING, "{0} holds a {1}, not a {2}", new Object[]{path, object.getClass().getName(), type.getName()});
                return null;
            }
            return object;
        } catch (IOException | KryoException e) {
            LOGGER.log(Level.WARNING, "Could not read " + path, e);
            return null;
        }
    }
}
