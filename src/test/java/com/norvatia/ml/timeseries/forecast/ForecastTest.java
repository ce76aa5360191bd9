package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastTest {

    private static PerformanceIndicators indicators(double[] actual, double[] estimates) {
        return new PerformanceIndicators(actual, estimates, false, 1);
    }

    @Test
    void forecastIsKeyedByLastTimestampPlusStepsAndThresholdsFollowTheKeys() throws MLException {
        Random random = new Random(7);
        double[] actual = new double[20];
        double[] estimates = new double[23];
        for (int index = 0; index < estimates.length; index++) {
            estimates[index] = 10 + 0.5 * index;
            if (index < actual.length) {
                actual[index] = estimates[index] + random.nextGaussian();
            }
        }
        Forecast forecast = new Forecast(-1, ForecastModel.REGRESSION_MODELS, indicators(actual, estimates), estimates)
                .setLastTimestamp(1000L).setInterval(60L).setHistoricalData(actual);
        ForecastParameters parameters = new ForecastParameters().setForecast(3);
        forecast.setForecast(parameters, new double[] {20.0, 20.5, 21.0});

        JSONObject keyed = forecast.getForecast();
        assertEquals(new TreeSet<>(Set.of("1060", "1120", "1180")), new TreeSet<>(keyed.keySet()));
        assertEquals(20.5, keyed.getDouble("1120"));
        // the handler looks every step up under the same key
        new ForecastHandler().frameAdaptiveThresholds(forecast, parameters);
        JSONObject json = forecast.toJSON();
        assertEquals(keyed.keySet(), json.getJSONObject("adaptiveThresholds").keySet());
        assertTrue(json.getJSONObject("adaptiveThresholds").getJSONObject("1180").has("70.0"));
        assertEquals(21.0, json.getJSONObject("forecast").getDouble("1180"));
    }

    @Test
    void componentsOfTheGivenModelFollowItsFitDetails() {
        double[] series = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        PerformanceIndicators pi = indicators(series, series);

        Forecast holtWinters = new Forecast(4, ForecastModel.ETS_MODELS, pi, series)
                .setETSFitDetails(new ETSFitDetails(series, pi, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES));
        assertTrue(holtWinters.hasTrendGivenModel() && holtWinters.isSeasonalGivenModel());
        Forecast seasonOnly = new Forecast(4, ForecastModel.ETS_MODELS, pi, series)
                .setETSFitDetails(new ETSFitDetails(series, pi, ETSModel.SIMPLE_ADDITIVE_SEASON_ES));
        assertFalse(seasonOnly.hasTrendGivenModel());
        assertTrue(seasonOnly.isSeasonalGivenModel());

        Forecast stl = new Forecast(4, ForecastModel.STL_MODELS, pi, series)
                .setSTLForecastFitDetails(new STLForecastFitDetails(5.5, 10, ForecastParameters.STLModel.ADDITIVE));
        assertTrue(stl.hasTrendGivenModel() && stl.isSeasonalGivenModel());
        // the reported frequency does not change what the model used
        stl.setFrequencyConfigured(-1);
        assertTrue(stl.isSeasonalGivenModel());

        // frequency 1 marks the flat (naive) result: no component, whatever model is reported
        Forecast naive = new Forecast(1, ForecastModel.STL_MODELS, pi, series)
                .setSTLForecastFitDetails(new STLForecastFitDetails(5.5, 10, ForecastParameters.STLModel.COMPETE));
        assertFalse(naive.hasTrendGivenModel() || naive.isSeasonalGivenModel());
    }
}
