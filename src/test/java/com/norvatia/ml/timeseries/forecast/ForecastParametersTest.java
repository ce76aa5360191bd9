/*
 * Exercises the per-column checks that ForecastParameters applies before a multi-column forecast.
 * preCheckAndPopulateConfigurations takes the column count, rejects arrays longer than it or
 * settings that contradict each other, and pads shorter arrays with per-column defaults. The first
 * test reaches the same checks through ForecastHandler.forecast on CSV-style rows and expects a
 * bad-request MLException whose message opens with a numeric code. Populating is expected to be
 * repeatable, so a configuration that was already filled passes the check again unchanged.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ForecastParametersTest {

    @Test
    void tableForecastRejectsModelConfigurationOfAnotherModel() {
        // Thirty rows of a timestamp and two value columns, with timestamps 60 apart starting at
        // 1000, give two forecastable columns.
        ArrayList<String> rows = new ArrayList<>();
        for (int row = 0; row < 30; row++) {
            rows.add((1000L + 60L * row) + "," + row + "," + (2 * row));
        }
        // Column 1 uses STL with a null ARIMA entry, while column 2 uses ETS but is handed an
        // ARIMAParameters object; only the second is a mismatch, and messages number columns from
        // 1.
        ForecastParameters parameters = new ForecastParameters().setForecast(3)
                .setForecastModels(new ForecastModel[] {ForecastModel.STL_MODELS, ForecastModel.ETS_MODELS})
                .setARIMAParameters(new ARIMAParameters[] {null, new ARIMAParameters()});
        MLException error = assertThrows(MLException.class, () -> new ForecastHandler().forecast(rows, parameters));
        assertTrue(error.getMessage().startsWith("4022, Model level configuration of column 2"), error.getMessage());
        assertEquals(StatusCode.BAD_REQUEST, error.getStatusCode());
    }

    @Test
    void preCheckRejectsInconsistentConfigurations() {
        // Three frequencies for two columns is rejected, whereas fewer entries than columns are
        // padded, as the last test shows.
        MLException tooMany = assertThrows(MLException.class, () -> new ForecastParameters()
                .setFrequencies(new int[] {7, 7, 7}).preCheckAndPopulateConfigurations(2));
        assertTrue(tooMany.getMessage().startsWith("4020, 3 frequencies given for 2 column(s)"), tooMany.getMessage());
        // Frequency validation is requested without any frequency given; only the code prefix is
        // matched.
        MLException noFrequency = assertThrows(MLException.class, () -> new ForecastParameters()
                .setValidateFrequencies(new boolean[] {true}).preCheckAndPopulateConfigurations(2));
        assertTrue(noFrequency.getMessage().startsWith("4032, "), noFrequency.getMessage());
        // Column 1's 12 passes, and it is column 2, with frequency 1, that gets reported.
        MLException badFrequency = assertThrows(MLException.class, () -> new ForecastParameters()
                .setFrequencies(new int[] {12, 1}).preCheckAndPopulateConfigurations(2));
        assertTrue(badFrequency.getMessage().startsWith("4021, Frequency of column 2"), badFrequency.getMessage());
    }

    @Test
    void preCheckFillsEveryColumnWithItsDefaults() throws MLException {
        ForecastParameters parameters = new ForecastParameters().setValidateFrequencies(new boolean[] {false})
                .setFrequencies(new int[] {12}).setForecastModels(new ForecastModel[] {ForecastModel.STL_MODELS})
                .setSTLModels(new STLModel[] {STLModel.ADDITIVE});
        // One configured entry is stretched over three columns: index 0 keeps what was set and
        // indices 1 and 2 get the defaults listed in the asserts below.
        parameters.preCheckAndPopulateConfigurations(3);
        assertArrayEquals(new boolean[] {false, true, true}, parameters.getValidateFrequencies());
        assertArrayEquals(new int[] {12, -1, -1}, parameters.getFrequencies());
        assertArrayEquals(new ForecastModel[] {ForecastModel.STL_MODELS, null, null}, parameters.getForecastModels());
        assertArrayEquals(new STLModel[] {STLModel.ADDITIVE, null, null}, parameters.getSTLModels());
        // ARIMA parameters that were never given stay null instead of being padded to three
        // entries.
        assertNull(parameters.getARIMAParameters());
        // filled once, the same configuration passes again
        parameters.preCheckAndPopulateConfigurations(3);
        assertEquals(3, parameters.getFrequencies().length);
    }
}
