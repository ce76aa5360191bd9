/*
 * Runs the platform Query on ForecastQuery end to end: each test trains from CSV-style rows of a
 * timestamp and two values, then queries with later rows and reads the JSON response. The response
 * holds one object per column, keyed by the 1-based column number, and a further object at index 2
 * carries error lists and anomaly profiles. Trained and queried rows build up in a multivariate
 * cache file that stored() reads back, so windowing, smoothing and blank cells can be checked.
 * Errors are recognised by the numeric code opening the MLException message.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Platform query (J7) and anomaly profiles (J8) through the platform's Query call on ForecastQuery. */
class PlatformQueryTest {

    /**
     * One day in milliseconds; every timestamp here steps by whole days.
     */
    private static final long DAY = 86_400_000L;
    private static final long T0 = 1_700_006_400_000L;

    @TempDir
    Path folder;

    private final ModelKey key = new ModelKey("q", "u");
    /**
     * Held as the platform Query interface so ForecastQuery is called exactly as the platform
     * calls it.
     */
    private final Query query = new ForecastQuery();

    @BeforeEach
    void homes() {
        // Set before every test because each test gets its own temporary folder; models and the
        // store live in separate subfolders so LOCAL and STRATUS runs write only there.
        System.setProperty("ml.home", folder.resolve("models").toString());
        System.setProperty("ml.store", folder.resolve("store").toString());
    }

    private static long day(int day) {
        // The int day index times the long DAY is computed in long, so large day numbers cannot
        // overflow.
        return T0 + day * DAY;
    }

    /** Days [from, to): column 1 weekly around 150, column 2 falling below zero. */
    private static List<String> rows(int from, int to) {
        List<String> rows = new ArrayList<>();
        for (int d = from; d < to; d++) {
            // Seeding by the day makes each day's noise independent of the range it is generated
            // in, so rows(65, 66) equals the last row of rows(60, 66).
            Random random = new Random(d);
            // Column 1 is a period-7 sine of amplitude 10 around 150; column 2 starts at 5 and
            // falls 0.3 a day, crossing zero near day 17 and reaching about -13 by day 60.
            rows.add(day(d) + "," + (150 + 10 * Math.sin(2 * Math.PI * d / 7) + random.nextGaussian()) + "," + (5 - 0.3 * d + 0.5 * random.nextGaussian()));
        }
        return rows;
    }

    private static List<String> withCell(List<String> rows, int index, int column, String cell) {
        // The -1 limit keeps trailing empty fields, so a row ending in a blank cell still splits
        // into every column and rejoins unchanged.
        String[] fields = rows.get(index).split(",", -1);
        // Field 0 is the timestamp and fields 1 and 2 the values; the list is edited in place and
        // returned so calls can nest.
        fields[column] = cell;
        rows.set(index, String.join(",", fields));
        return rows;
    }

    private void create(List<String> rows, Storage storage) throws MLException {
        // Training always uses default parameters; only the storage target varies between tests.
        new ForecastTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows)), new ForecastParameters(), storage);
    }

    private JSONArray forecast(List<String> rows, ForecastParameters parameters, Storage storage) throws MLException {
        return query.query(new QueryParameters(key, new TimeSeriesData(rows)), parameters, storage).getResponse();
    }

    private static List<String> stored() {
        // Reads back, for model id "q", every row the model has kept so far, after any window
        // trim.
        return ((TimeSeriesData) KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath("q"), TimeSeriesData.class)).getList();
    }

    private static double[] values(JSONArray response, int column) {
        // Column c's result sits at index c-1 under the key "c", and its forecast object maps
        // timestamp strings to values.
        JSONObject forecast = response.getJSONObject(column - 1).getJSONObject(String.valueOf(column)).getJSONObject("forecast");
        return forecast.keySet().stream().mapToDouble(forecast::getDouble).toArray();
    }

    @Test
    void forecastsEachColumnOfStoredAndQueryRowsAndKeepsTheWindow() throws MLException {
        // Sixty training days are followed directly by six query days, so the query rows extend
        // the stored ones without overlap.
        create(rows(0, 60), Storage.LOCAL);
        // Window 50 caps what is kept: 60 trained plus 6 queried makes 66 rows, of which only the
        // newest 50 remain.
        JSONArray response = forecast(rows(60, 66), new ForecastParameters().setForecast(3).setWindow(50), Storage.LOCAL);

        assertEquals(2, response.length());
        for (int column = 1; column <= 2; column++) {
            JSONObject forecast = response.getJSONObject(column - 1).getJSONObject(String.valueOf(column)).getJSONObject("forecast");
            assertEquals(3, forecast.length());
            // The last query day is 65, so three steps ahead are days 66 to 68; the first and the
            // last key are checked.
            assertTrue(forecast.has(String.valueOf(day(66))) && forecast.has(String.valueOf(day(68))));
        }
        assertTrue(values(response, 1)[0] > 120 && values(response, 1)[0] < 180);
        // Column 2's trend gives about 5 - 0.3 * 66 ≈ -14.8 at day 66, so a forecast following it
        // lands below -10.
        assertTrue(values(response, 2)[0] < -10);
        List<String> stored = stored();
        assertEquals(50, stored.size());
        // The newest row, day 65, sits last in the window, showing the trim drops the oldest rows.
        assertEquals(rows(65, 66).get(0), stored.get(49));
    }

    @Test
    void stratusQueryFetchesTheStoredModelAndPushesItBack() throws MLException {
        create(rows(0, 60), Storage.STRATUS);
        // Removing the local model folder means the query can only succeed by fetching the model
        // back from the store.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath("q"));
        JSONArray response = forecast(rows(60, 66), new ForecastParameters().setForecast(3), Storage.STRATUS);
        assertEquals(3, values(response, 2).length);

        // The store now holds the query rows: asking with them again is out of order.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath("q"));
        // The local folder is cleared again, so the stored copy, which now holds days 60 to 65, is
        // what rejects the resent rows with 4134.
        String message = assertThrows(MLException.class, () -> forecast(rows(60, 66), new ForecastParameters(), Storage.STRATUS)).getMessage();
        assertTrue(message.startsWith("4134"), message);
    }

    @Test
    void aColumnThatCannotBeForecastIsReportedWithItsMessage() throws MLException {
        List<String> train = new ArrayList<>();
        // Each row is cut just after its last comma, leaving column 2 blank in every training and
        // query row, so that column has nothing to forecast.
        rows(0, 60).forEach(row -> train.add(row.substring(0, row.lastIndexOf(',') + 1)));
        create(train, Storage.LOCAL);
        List<String> next = new ArrayList<>();
        rows(60, 66).forEach(row -> next.add(row.substring(0, row.lastIndexOf(',') + 1)));

        // No forecast length is set here, yet column 1 still returns six points.
        JSONArray response = forecast(next, new ForecastParameters().setAnomalyProfile(true).setSmoothenAnomalies(true), Storage.LOCAL);
        assertEquals(6, values(response, 1).length);
        // Index 1 belongs to column 2, which holds an error message string coded 4011 in place of
        // a forecast object.
        assertTrue(response.getJSONObject(1).getString("2").startsWith("4011"));
        // The object at index 2 lists the numbers of the columns that failed, column 2 first.
        assertEquals(2, response.getJSONObject(2).getJSONArray("forecastErrorVariables").getInt(0));
        // the failed column's cells stay blank in the stored query rows
        assertEquals(next.get(5), stored().get(65));
    }

    @Test
    void postProcessingLimitsEachForecast() throws MLException {
        create(rows(0, 60), Storage.LOCAL);
        JSONArray suppressed = forecast(rows(60, 63), new ForecastParameters().setForecast(3).setSuppressNegatives(true), Storage.LOCAL);
        // Column 2 is already negative by day 60, so suppression turns its first value into 0,
        // while column 1, all positive, stays above 100.
        assertTrue(values(suppressed, 2)[0] == 0 && values(suppressed, 1)[0] > 100);
        // Each post-processing call asks about the next three unseen days, because rows already
        // stored would be refused as out of order.
        JSONArray count = forecast(rows(63, 66), new ForecastParameters().setForecast(3).setCount(true), Storage.LOCAL);
        // Reported as a count, column 2's negative forecast is also floored at 0.
        assertTrue(values(count, 2)[0] == 0);
        JSONArray percentage = forecast(rows(66, 69), new ForecastParameters().setForecast(3).setPercentage(true), Storage.LOCAL);
        // As a percentage, column 1 near 150 is capped at 100, while column 2 stays below -10, so
        // only the upper limit applies in this mode.
        assertEquals(100.0, values(percentage, 1)[0]);
        assertTrue(values(percentage, 2)[0] < -10);
        // Every value reported as an integer must equal its nearest whole number.
        JSONArray integer = forecast(rows(69, 72), new ForecastParameters().setForecast(3).setReportAsInteger(true), Storage.LOCAL);
        for (double value : values(integer, 1)) {
            assertEquals(Math.rint(value), value);
        }
        JSONArray bounded = forecast(rows(72, 75), new ForecastParameters().setForecast(3).setLowerBound(-3.0).setUpperBound(145.0), Storage.LOCAL);
        // Column 1 near 150 lies above the upper bound 145 and column 2 near -17 lies below the
        // lower bound -3, so each is clamped to the bound it crosses.
        assertEquals(145.0, values(bounded, 1)[0]);
        assertEquals(-3.0, values(bounded, 2)[0]);

        // An upper bound below the lower bound is refused with 4027, and count and percentage
        // together are refused with 4126.
        String upperBelowLower = assertThrows(MLException.class, () -> forecast(rows(75, 78), new ForecastParameters().setLowerBound(5.0).setUpperBound(1.0), Storage.LOCAL)).getMessage();
        assertTrue(upperBelowLower.startsWith("4027"));
        String both = assertThrows(MLException.class, () -> forecast(rows(78, 81), new ForecastParameters().setCount(true).setPercentage(true), Storage.LOCAL)).getMessage();
        assertTrue(both.startsWith("4126"));
    }

    /** The upper anomaly of column 1 on the given day, null when that day has none. */
    private static JSONObject entry(JSONArray profile, int day) {
        // Looks through every profile entry for the day's timestamp; if several carry it, the last
        // match wins.
        JSONObject found = null;
        for (int index = 0; index < profile.length(); index++) {
            JSONObject anomalies = profile.getJSONObject(index).optJSONObject(String.valueOf(day(day)));
            JSONObject upper = (anomalies == null) ? null : anomalies.optJSONObject("upperAnomalies");
            // Keeps the earlier match when this entry has no upper anomaly for column 1.
            found = (upper == null || !upper.has("1")) ? found : upper.getJSONObject("1");
        }
        return found;
    }

    @Test
    void anomalyProfileFlagsTheOutlierAndSmoothingReplacesItInTheStoredRows() throws MLException {
        // Training row 20 has a blank column-1 cell, a gap the model must tolerate.
        create(withCell(rows(0, 60), 20, 1, ""), Storage.LOCAL);
        // Query index 2 is day 62, set to an outlier of 400 against a norm near 150, and index 4
        // is day 64, left blank in column 1.
        List<String> next = withCell(withCell(rows(60, 66), 2, 1, "400"), 4, 1, "");

        JSONArray response = forecast(next, new ForecastParameters().setAnomalyProfile(true).setSmoothenAnomalies(true), Storage.LOCAL);
        assertEquals(6, values(response, 1).length);
        // The anomaly profile lives in the object at index 2; day 62 must show up as an upper
        // anomaly of column 1.
        JSONObject outlier = entry(response.getJSONObject(2).getJSONArray("anomalyProfile"), 62);
        // The blank cell on day 64 is not flagged as an anomaly.
        assertEquals(null, entry(response.getJSONObject(2).getJSONArray("anomalyProfile"), 64));
        double expected = outlier.getDouble("Expected");
        assertEquals(400.0, outlier.getDouble("Actual"));
        // The deviation is a percentage of the expected value; with an expected 150, the 400 gives
        // (400 - 150) / 150 * 100 ≈ 166.7.
        assertEquals((400 - expected) / expected * 100, outlier.getDouble("DeviationPercentage"), 1e-9);

        List<String> stored = stored();
        assertEquals(66, stored.size());
        // Smoothing stores the expected value in place of the outlier, while column 2 keeps the
        // value that was sent.
        assertEquals(day(62) + "," + expected + "," + next.get(2).split(",")[2], stored.get(62));
        // The blank cell is stored blank rather than filled with an estimate.
        assertEquals(day(64) + ",," + next.get(4).split(",")[2], stored.get(64));
    }

    @Test
    void anomalyProfileOnTrainFlagsTheOutlierAtItsOwnTimestamp() throws MLException {
        // After the outlier goes on day 30, row 20 is duplicated and days 10 to 14 are removed, so
        // day 30 ends up at list index 26 and the profile must place it by timestamp, not by
        // position.
        List<String> train = withCell(rows(0, 60), 30, 1, "400");
        train.add(20, train.get(20));
        train.subList(10, 15).clear();
        create(train, Storage.LOCAL);

        // anomalyProfileOnTrain reports anomalies found in the training rows rather than the query
        // rows.
        JSONArray response = forecast(rows(60, 66), new ForecastParameters().setForecast(3).setAnomalyProfileOnTrain(true), Storage.LOCAL);
        JSONObject outlier = entry(response.getJSONObject(2).getJSONArray("anomalyProfileOnTrain"), 30);
        assertEquals(400.0, outlier.getDouble("Actual"));
        assertTrue(outlier.getDouble("DeviationPercentage") > 100);
    }

    @Test
    void queryRowsAreChecked() throws MLException {
        // Training covers days 0 to 19, so valid query rows start at day 20.
        create(rows(0, 20), Storage.LOCAL);
        // An empty query is refused with 4149.
        assertTrue(message(new ArrayList<>(), new ForecastParameters()).startsWith("4149"));
        // A row with a single value for a two-column model is refused with 4074.
        assertTrue(message(List.of(day(30) + ",1"), new ForecastParameters()).startsWith("4074"));
        // Days 19 to 21 overlap the last trained day, 19, so they are refused as out of order.
        assertTrue(message(rows(19, 22), new ForecastParameters()).startsWith("4134"));
        // With an anomaly profile requested, this short query is refused with a message stating
        // how few points it had.
        assertTrue(message(rows(20, 31), new ForecastParameters().setAnomalyProfile(true)).contains("Only 10 points"));
    }

    private String message(List<String> rows, ForecastParameters parameters) {
        return assertThrows(MLException.class, () -> forecast(rows, parameters, Storage.LOCAL)).getMessage();
    }

    @Test
    void adaptiveThresholdBandsHoldTheClampedPoint() throws MLException {
        double[] actual = new double[20];
        // The estimates have two more entries than the actuals, the 20 fitted points plus 2
        // forecast steps, falling from -10 to -31.
        double[] estimates = new double[22];
        Random random = new Random(3);
        for (int index = 0; index < estimates.length; index++) {
            estimates[index] = -10 - index;
            actual[Math.min(index, 19)] = estimates[index] + 3 * random.nextGaussian();
        }
        // Count and percentage both change negative points, so the same negative forecast is run
        // through each of them.
        for (ForecastParameters parameters : new ForecastParameters[] {new ForecastParameters().setCount(true), new ForecastParameters().setPercentage(true)}) {
            Forecast forecast = new Forecast(-1, ForecastModel.REGRESSION_MODELS, new PerformanceIndicators(actual, estimates, false, 1), estimates)
                    .setLastTimestamp(1000L).setInterval(60L).setHistoricalData(actual);
            parameters.setForecast(2);
            // Both forecast points, -10 and -50, are negative, so they are altered, and the bands
            // framed afterwards must still hold the altered values.
            forecast.setForecast(parameters, new double[] {-10.0, -50.0});
            new ForecastHandler().frameAdaptiveThresholds(forecast, parameters);
            JSONObject json = forecast.toJSON();
            // An interval of 60 after last timestamp 1000 gives forecast times 1060 and 1120.
            for (String time : new String[] {"1060", "1120"}) {
                double point = json.getJSONObject("forecast").getDouble(time);
                JSONObject band = json.getJSONObject("adaptiveThresholds").getJSONObject(time).getJSONObject("70.0");
                // The band keyed "70.0" must contain the point and have a nonzero width.
                assertTrue(band.getDouble("l") <= point && point <= band.getDouble("u"), time + " " + point + " " + band);
                assertTrue(band.getDouble("u") > band.getDouble("l"));
            }
        }
    }
}
