/*
 * Drives ForecastTrainer through the platform Trainer interface for create, update and delete.
 * Each test checks the JSON reply, the multivariate row cache on disk and the files pushed to the
 * store. Rows are strings of a timestamp and values that rise by one per day, so their content is
 * predictable. Before each test ml.home and ml.store point into a temporary folder, so a STRATUS
 * run leaves model.zip and model.properties under store/u/m for the key used here. Update fails
 * with a numeric code for a wrong column count, rows older than the stored ones, an empty list or
 * a deleted model.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Platform train, update and delete (J5, J6, J11) through ForecastTrainer as the platform calls it. */
class PlatformTrainerTest {

    private static final long DAY = 86_400_000L;

    @TempDir
    Path folder;

    private final Trainer trainer = new ForecastTrainer();
    private final ModelKey key = new ModelKey("m", "u");

    @BeforeEach
    void homes() {
        System.setProperty("ml.home", folder.resolve("models").toString());
        System.setProperty("ml.store", folder.resolve("store").toString());
    }

    private static List<String> rows(int from, int to, int columns) {
        List<String> rows = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Timestamps start at 0, so day i is simply i * DAY, and column c on day i holds 10 +
            // i + c.
            StringBuilder row = new StringBuilder(String.valueOf(i * DAY));
            for (int c = 0; c < columns; c++) {
                row.append(',').append(10 + i + c);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private TrainerParameters data(List<String> rows) {
        return new TrainerParameters(key, new TimeSeriesData(rows));
    }

    private List<String> stored() {
        // Reads back the rows kept for model id "m".
        return ((TimeSeriesData) KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath("m"), TimeSeriesData.class)).getList();
    }

    @Test
    void createStoresRowsAndPushesToTheStoreForStratus() throws MLException {
        // A LOCAL create replies with the model id and its training time and writes nothing under
        // the store folder.
        JSONObject local = trainer.train(data(rows(0, 20, 2)), new ForecastParameters(), Storage.LOCAL);
        assertEquals("m", local.getString("modelId"));
        assertTrue(local.has("trainingTime"));
        assertEquals(20, stored().size());
        assertFalse(folder.resolve("store").toFile().exists());

        // The same rows created with STRATUS are pushed into the store as a zip plus a properties
        // file.
        trainer.train(data(rows(0, 20, 2)), new ForecastParameters(), Storage.STRATUS);
        assertTrue(folder.resolve("store/u/m/model.zip").toFile().isFile());
        assertTrue(folder.resolve("store/u/m/model.properties").toFile().isFile());

        // Timestamps 2 then 1 are out of order, so create fails.
        assertThrows(MLException.class, () -> trainer.train(data(List.of("2,1", "1,1")), new ForecastParameters(), Storage.LOCAL));
    }

    @Test
    void updateAppendsOrReplacesRowsAndRejectsBadRows() throws MLException {
        trainer.train(data(rows(0, 20, 2)), new ForecastParameters(), Storage.STRATUS);
        // Days 20 to 24 follow the stored days 0 to 19, so update appends them, giving 25 rows and
        // no message in the reply.
        JSONObject appended = trainer.update(data(rows(20, 25, 2)), new ForecastParameters(), null, Storage.STRATUS);
        assertFalse(appended.has("message"));
        assertEquals(25, stored().size());

        // With reTrain the stored rows are replaced by just the new ten, days 100 to 109, and the
        // reply reads ModelUpdated.
        JSONObject replaced = trainer.update(data(rows(100, 110, 2)), new ForecastParameters().setReTrain(true), null, Storage.STRATUS);
        assertEquals("ModelUpdated", replaced.getString("message"));
        assertEquals(10, stored().size());

        // Three value columns against a two-column model give 4019; days 0 to 4, older than the
        // stored 100 to 109, give 4134; an empty list gives 4147.
        assertTrue(message(data(rows(200, 205, 3))).startsWith("4019"));
        assertTrue(message(data(rows(0, 5, 2))).startsWith("4134"));
        assertTrue(message(data(new ArrayList<>())).startsWith("4147"));
        // Unordered rows do not replace the stored ones either.
        assertThrows(MLException.class, () -> trainer.update(data(List.of("2,1,1", "1,1,1")), new ForecastParameters().setReTrain(true), null, Storage.STRATUS));
        assertEquals(10, stored().size());
    }

    private String message(TrainerParameters update) {
        return assertThrows(MLException.class, () -> trainer.update(update, new ForecastParameters(), null, Storage.STRATUS)).getMessage();
    }

    @Test
    void deleteRemovesTheStoredAndTheLocalModel() throws MLException {
        trainer.train(data(rows(0, 20, 1)), new ForecastParameters(), Storage.STRATUS);
        // A STRATUS delete removes both store files and the local model folder.
        JSONObject deleted = trainer.delete(key, new ForecastParameters(), Storage.STRATUS);
        assertEquals("Model deleted", deleted.getString("message"));
        assertFalse(folder.resolve("store/u/m/model.zip").toFile().exists());
        assertFalse(folder.resolve("store/u/m/model.properties").toFile().exists());
        assertFalse(new File(MLFiles.getModelFolderPath("m")).exists());
        // Updating the deleted key afterwards fails with 4018.
        assertTrue(message(data(rows(30, 35, 1))).startsWith("4018"));
    }
}
