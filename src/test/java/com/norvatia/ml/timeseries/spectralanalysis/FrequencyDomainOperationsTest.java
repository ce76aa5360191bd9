/*
 * Tests FrequencyDomainOperations and FrequencyValidation on seeded synthetic series. The cases
 * cover period detection for a spiky week, a sine between Fourier bins and a day with its half-day
 * harmonic. They also check that noise and constants show no season, that the inverse-FFT forecast
 * continues a season plus trend, and which given periods are accepted. Each test builds its data
 * from the noise helper and checks the detected frequency, the seasonality profile, the extended
 * estimates or the parameter count.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Period detection, the frequency-domain forecast and the validation of a given period. */
class FrequencyDomainOperationsTest {

    private static double[] noise(int n, long seed) {
        // Seeded, so every test sees the same values and the at-most-2-of-50 bound is repeatable.
        Random random = new Random(seed);
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = random.nextGaussian();
        }
        return values;
    }

    /** One spike a week: its harmonics (periods 3.5, 2.33) are as strong as the week itself. */
    private static double[] spikyWeek(int n, long seed) {
        double[] values = noise(n, seed);
        for (int i = 0; i < n; i++) {
            // The noise is halved and a spike of 10 is added at indices 6, 13, 20 and so on.
            values[i] = 0.5 * values[i] + ((i % 7 == 6) ? 10 : 0);
        }
        return values;
    }

    @Test
    void findsThePeriodOfASeason() {
        FrequencyDomainOperations weekly = new FrequencyDomainOperations(spikyWeek(140, 1), false);
        assertTrue(weekly.isSeasonal());
        assertEquals(7, weekly.getFundamentalFrequency());
        assertEquals(7, weekly.getSeasonalityProfile().get(0));
        assertEquals(7, weekly.getTopValidFrequency(7));
        // The same series yields 7 for argument 7 and 0 for argument 8.
        assertEquals(0, weekly.getTopValidFrequency(8));

        // Period 12 on 100 points falls between Fourier frequencies (bin 8 = period 12.5).
        double[] monthly = noise(100, 2);
        for (int i = 0; i < monthly.length; i++) {
            // A sine of period 12 and amplitude 5 over half-scale noise.
            monthly[i] = 0.5 * monthly[i] + 5 * Math.sin(2 * Math.PI * i / 12);
        }
        assertEquals(12, new FrequencyDomainOperations(monthly, false, -1).getTopValidFrequency(7));

        // A day and a half-day harmonic in hourly data: one season of 24.
        double[] hourly = noise(24 * 30, 3);
        for (int i = 0; i < hourly.length; i++) {
            // Periods 24 and 12, the second with phase 1; the profile must list only 24.
            hourly[i] += 5 * Math.sin(2 * Math.PI * i / 24) + 3 * Math.sin(4 * Math.PI * i / 24 + 1);
        }
        assertEquals(java.util.List.of(24), new FrequencyDomainOperations(hourly, false).getSeasonalityProfile());
    }

    @Test
    void noiseHasNoSeason() {
        int seasonal = 0;
        // Fifty seeds of pure noise; at most 2 may be flagged by either check.
        for (long seed = 0; seed < 50; seed++) {
            FrequencyDomainOperations operations = new FrequencyDomainOperations(noise(100, seed), false, -1);
            seasonal += (operations.isSeasonal() || operations.getTopValidFrequency(7) != 0) ? 1 : 0;
        }
        assertTrue(seasonal <= 2, seasonal + " of 50 noise series seasonal");
        // A series of 60 zeros.
        FrequencyDomainOperations constant = new FrequencyDomainOperations(new double[60], false);
        assertEquals(0, constant.getFundamentalFrequency());
        assertTrue(constant.getSeasonalityProfile().isEmpty());
    }

    @Test
    void ifftForecastContinuesSeasonAndTrend() {
        int n = 84;
        double[] series = new double[n];
        double[] week = {5, 3, 2, 2, 3, 8, 12};
        for (int i = 0; i < n; i++) {
            // An exact linear trend plus the week pattern with no noise, so the estimates, the 10
            // extra steps included, must match to 1e-6.
            series[i] = 20 + 0.5 * i + week[i % 7];
        }
        FrequencyDomainOperations operations = new FrequencyDomainOperations(series, true);
        double[] estimates = operations.ifftForecast(10);
        assertEquals(n + 10, estimates.length);
        for (int i = 0; i < estimates.length; i++) {
            assertEquals(20 + 0.5 * i + week[i % 7], estimates[i], 1e-6, "instant " + i);
        }
        // Mean, slope, and the week's three harmonics (cos and sin each).
        assertEquals(8, operations.getEstimatedParametersCount());

        // No season and no significant slope: the mean alone.
        FrequencyDomainOperations noise = new FrequencyDomainOperations(noise(50, 10), false);
        double[] flat = noise.ifftForecast(5);
        // The first and last of the 55 values are equal: a flat line.
        assertEquals(flat[0], flat[54], 1e-12);
        assertEquals(1, noise.getEstimatedParametersCount());
    }

    @Test
    void validatesAGivenPeriod() {
        double[] week = {5, 3, 2, 2, 3, 8, 12};
        double[] series = noise(100, 5);
        for (int i = 0; i < series.length; i++) {
            // The week pattern and a slope of 0.2 per step over unit noise.
            series[i] += week[i % 7] + 0.2 * i;
        }
        assertTrue(FrequencyValidation.isFrequencyValid(series, 7));
        // 14 is twice the week and is accepted too.
        assertTrue(FrequencyValidation.isFrequencyValid(series, 14));
        assertFalse(FrequencyValidation.isFrequencyValid(series, 5));
        assertFalse(FrequencyValidation.isFrequencyValid(series, 1));

        // Slow AR(1) wandering differs by phase by chance but does not repeat.
        Random random = new Random(6);
        double[] wandering = new double[400];
        for (int i = 1; i < wandering.length; i++) {
            // A persistent AR(1) with weight 0.9 starting from 0.
            wandering[i] = 0.9 * wandering[i - 1] + random.nextGaussian();
        }
        assertFalse(FrequencyValidation.isFrequencyValid(wandering, 50));
    }
}
