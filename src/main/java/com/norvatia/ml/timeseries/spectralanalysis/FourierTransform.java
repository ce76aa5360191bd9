package com.norvatia.ml.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Periodogram of a series and the seasonal periods it shows.
 * <p>
 * The periodogram I(k) = |X(k)|^2 / n is taken at the Fourier frequencies k / n, k = 1..n/2, of the
 * mean-removed series (an exact DFT of any length, through Bluestein's chirp-z with power-of-two
 * FFTs). A frequency is a seasonal peak when it is a local maximum with period in [2, n/2] and its
 * power stands out of the noise around it: under white noise I(k) / sigma^2 is exponential, so the
 * peak must exceed ln(M / SIGNIFICANCE_LEVEL) times the local noise level (M tested frequencies, the
 * noise level being the median power of the neighbouring frequencies divided by ln 2), or, with the
 * leakage into its larger neighbour counted (a season between two Fourier frequencies), the
 * 1 - SIGNIFICANCE_LEVEL / (2 M) quantile of a gamma of shape 2 times it; a peak's power counts that
 * leakage. Each peak gets the integer period of highest power near it. A peak at a whole multiple of
 * a stronger-enough peak of lower frequency is a harmonic of that season (the non-sinusoidal shape
 * of the season) and is grouped under it; a peak whose period is not confirmed, at twice the
 * frequency of a fundamental that stands out tested alone, is the second harmonic of that season. A
 * season is kept when FrequencyValidation confirms its period in the series (which rules out the
 * slow wandering of red noise). The seasonality profile lists the
 * seasons, strongest group (power of the season and its harmonics) first.
 */
public class FourierTransform
{
    /** Chance that white noise shows a peak somewhere in the periodogram. */
    private static final double SIGNIFICANCE_LEVEL = 0.01;

    /** Neighbouring frequencies on each side used for the local noise level (at least). */
    private static final int MINIMUM_NOISE_WINDOW = 8;

    /** Highest multiple of a season still grouped as its harmonic. */
    private static final int MAXIMUM_HARMONIC = 12;

    /** A season absorbs a harmonic only when it holds at least this share of the harmonic's power. */
    private static final double HARMONIC_POWER_SHARE = 0.25;

    /** Most peaks examined. */
    private static final int MAXIMUM_PEAKS = 24;

    /** Steps of the frequency refinement within one Fourier bin. */
    private static final int REFINEMENT_STEPS = 20;

    /** Total power below this share of the sum of squares counts as none (constant series). */
    private static final double RELATIVE_POWER_FLOOR = 1e-10;

    private final int instants;

    /** The mean-removed (and, with detrend, line-removed) series. */
    private final double[] signal;

    /** Periods of the seasons, strongest first. */
    private final List<Integer> seasonalityProfile = new ArrayList<>();

    /** For each season of the profile: the frequencies (cycles per instant) of its fundamental and harmonics found. */
    private final List<double[]> seasonFrequencies = new ArrayList<>();

    private final int minimumPeriod;

    /**
     * @param series
     *            the series, at least 4 values for any season to be found
     * @param detrend
     *            whether a least-squares line is removed before the transform (callers that
     *            detrend themselves pass false)
     */
    public FourierTransform(double[] series, boolean detrend)
    {
        this(series, detrend, 2);
    }

    /**
     * As above, with seasons counted only from minimumPeriod on (isSeasonal and
     * getFundamentalFrequency); the profile still holds every period in [2, n/2].
     */
    FourierTransform(double[] series, boolean detrend, int minimumPeriod)
    {
        this.instants = series.length;
        this.minimumPeriod = Math.max(2, minimumPeriod);
        this.signal = centre(series, detrend);
        if(instants >= 4)
            findSeasons();
    }

    public boolean isSeasonal()
    {
        return getFundamentalFrequency() != 0;
    }

    /**
     * The period of the strongest season of at least the minimum period; 0 when none.
     */
    public int getFundamentalFrequency()
    {
        return getTopPeriod(minimumPeriod);
    }

    /**
     * Periods in [2, n/2], strongest season first.
     */
    public List<Integer> getSeasonalityProfile()
    {
        return new ArrayList<>(seasonalityProfile);
    }

    /**
     * The strongest season of at least the given period; 0 when none.
     */
    int getTopPeriod(int minimum)
    {
        for(Integer eachPeriod : seasonalityProfile)
        {
            if(eachPeriod >= minimum)
                return eachPeriod;
        }
        return 0;
    }

    /**
     * Frequencies (cycles per instant) of the seasons, strongest season first: for each, its
     * fundamental 1 / period and the harmonics found.
     */
    List<double[]> getSeasonFrequencies()
    {
        List<double[]> frequencies = new ArrayList<>();
        for(double[] eachSeason : seasonFrequencies)
        {
            frequencies.add(eachSeason.clone());
        }
        return frequencies;
    }

    /**
     * Power of the mean-removed series at frequency f (cycles per instant): |sum x(t) e^(-2 pi i f
     * t)|^2 / n.
     */
    private static double power(double[] signal, double frequency)
    {
        double real = 0;
        double imaginary = 0;
        for(int eachInstant = 0; eachInstant < signal.length; eachInstant++)
        {
            double angle = 2 * Math.PI * frequency * eachInstant;
            real += signal[eachInstant] * Math.cos(angle);
            imaginary -= signal[eachInstant] * Math.sin(angle);
        }
        return (real * real + imaginary * imaginary) / signal.length;
    }

    /**
     * Periodogram at the Fourier frequencies k / n, k = 0..n/2.
     */
    private static double[] periodogram(double[] signal)
    {
        Complex[] spectrum = dft(signal);
        double[] power = new double[signal.length / 2 + 1];
        for(int eachFrequency = 0; eachFrequency < power.length; eachFrequency++)
        {
            double magnitude = spectrum[eachFrequency].abs();
            power[eachFrequency] = magnitude * magnitude / signal.length;
        }
        return power;
    }

    /**
     * Exact DFT X(k) = sum x(t) e^(-2 pi i k t / n) of any length n: Bluestein's chirp-z turns it into
     * a convolution done with power-of-two FFTs.
     */
    private static Complex[] dft(double[] signal)
    {
        int length = signal.length;
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        if(length > 0 && (length & (length - 1)) == 0)
            return transformer.transform(signal, TransformType.FORWARD);
        int size = Integer.highestOneBit(Math.max(1, 2 * length - 1));
        if(size < 2 * length - 1)
            size <<= 1;
        Complex[] chirp = new Complex[length];
        for(int eachIndex = 0; eachIndex < length; eachIndex++)
        {
            // k^2 mod 2n keeps the angle exact for long series.
            long square = ((long) eachIndex * eachIndex) % (2L * length);
            double angle = Math.PI * square / length;
            chirp[eachIndex] = new Complex(Math.cos(angle), -Math.sin(angle));
        }
        Complex[] first = new Complex[size];
        Complex[] second = new Complex[size];
        Arrays.fill(first, Complex.ZERO);
        Arrays.fill(second, Complex.ZERO);
        for(int eachIndex = 0; eachIndex < length; eachIndex++)
        {
            first[eachIndex] = chirp[eachIndex].multiply(signal[eachIndex]);
            second[eachIndex] = chirp[eachIndex].conjugate();
            if(eachIndex > 0)
                second[size - eachIndex] = chirp[eachIndex].conjugate();
        }
        Complex[] firstSpectrum = transformer.transform(first, TransformType.FORWARD);
        Complex[] secondSpectrum = transformer.transform(second, TransformType.FORWARD);
        Complex[] product = new Complex[size];
        for(int eachIndex = 0; eachIndex < size; eachIndex++)
        {
            product[eachIndex] = firstSpectrum[eachIndex].multiply(secondSpectrum[eachIndex]);
        }
        Complex[] convolution = transformer.transform(product, TransformType.INVERSE);
        Complex[] spectrum = new Complex[length];
        for(int eachIndex = 0; eachIndex < length; eachIndex++)
        {
            spectrum[eachIndex] = convolution[eachIndex].multiply(chirp[eachIndex]);
        }
        return spectrum;
    }

    private static double[] centre(double[] series, boolean detrend)
    {
        double[] centred = new double[series.length];
        if(series.length == 0)
            return centred;
        SimpleRegression line = new SimpleRegression(true);
        if(detrend && series.length > 2)
        {
            for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
            {
                line.addData(eachInstant, series[eachInstant]);
            }
        }
        double mean = StatUtils.mean(series);
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            centred[eachInstant] = series[eachInstant] - ((line.getN() > 2) ? line.predict(eachInstant) : mean);
        }
        return centred;
    }

    /**
     * Finds the peaks, groups harmonics under their season and keeps the confirmed seasons,
     * strongest first.
     */
    private void findSeasons()
    {
        double[] power = periodogram(signal);
        int highest = instants / 2;
        double sumOfSquares = 0;
        for(double eachValue : signal)
        {
            sumOfSquares += eachValue * eachValue;
        }
        double powerFloor = RELATIVE_POWER_FLOOR * sumOfSquares;
        if(!(sumOfSquares > 0) || !Double.isFinite(sumOfSquares))
            return;

        // Frequencies 1..n/2 are the noise sample; seasons need k >= 2 (period <= n/2).
        int tested = highest - 1;
        double threshold = Math.log(Math.max(1, tested) / SIGNIFICANCE_LEVEL);
        // A season between two Fourier frequencies leaks its power over both, so a peak also stands
        // out when its power with its larger neighbour's does: under white noise a sum of two
        // exponentials (gamma of shape 2; the larger of two neighbours at most doubles the chance).
        double leakedThreshold = new GammaDistribution(2, 1).inverseCumulativeProbability(1 - SIGNIFICANCE_LEVEL / (2.0 * Math.max(1, tested)));
        double aloneThreshold = new GammaDistribution(2, 1).inverseCumulativeProbability(1 - SIGNIFICANCE_LEVEL);
        int window = Math.max(MINIMUM_NOISE_WINDOW, highest / 8);
        List<Integer> peaks = new ArrayList<>();
        double[] leaked = new double[highest + 1];
        for(int eachFrequency = 2; eachFrequency <= highest; eachFrequency++)
        {
            double peakPower = power[eachFrequency];
            boolean localMaximum = peakPower >= power[eachFrequency - 1] && (eachFrequency == highest || peakPower > power[eachFrequency + 1]);
            if(!localMaximum || peakPower <= powerFloor)
                continue;
            double noise = Math.max(localNoise(power, eachFrequency, window, highest), powerFloor);
            leaked[eachFrequency] = peakPower + Math.max(power[eachFrequency - 1], (eachFrequency == highest) ? 0 : power[eachFrequency + 1]);
            if(peakPower > threshold * noise || leaked[eachFrequency] > leakedThreshold * noise)
                peaks.add(eachFrequency);
        }
        peaks.sort((first, second) -> Double.compare(leaked[second], leaked[first]));
        if(peaks.size() > MAXIMUM_PEAKS)
            peaks = peaks.subList(0, MAXIMUM_PEAKS);

        // Refined frequency and integer period of each peak, in order of frequency.
        int count = peaks.size();
        double[][] refined = new double[count][];
        for(int eachPeak = 0; eachPeak < count; eachPeak++)
        {
            int bin = peaks.get(eachPeak);
            double frequency = refineFrequency(bin);
            refined[eachPeak] = new double[] {frequency, bestPeriod(frequency), leaked[bin]};
        }
        Arrays.sort(refined, (first, second) -> Double.compare(first[0], second[0]));

        // Group harmonics under their season, lowest frequency first.
        List<Integer> periods = new ArrayList<>();
        List<List<Double>> harmonics = new ArrayList<>();
        List<double[]> groupPower = new ArrayList<>();
        for(double[] eachPeak : refined)
        {
            int season = -1;
            for(int eachGroup = 0; eachGroup < periods.size() && season < 0; eachGroup++)
            {
                int period = periods.get(eachGroup);
                long multiple = Math.round(eachPeak[0] * period);
                boolean harmonic = multiple >= 1 && multiple <= MAXIMUM_HARMONIC && Math.abs(eachPeak[0] - (double) multiple / period) <= 1.0 / instants;
                if(harmonic && (multiple == 1 || groupPower.get(eachGroup)[1] >= HARMONIC_POWER_SHARE * eachPeak[2]))
                    season = eachGroup;
            }
            if(season < 0)
            {
                // A second harmonic whose period FrequencyValidation does not confirm founds the
                // season of twice its period when that is confirmed and its fundamental stands out
                // tested alone (its power leaked over two frequencies, the noise level raised by the
                // season's own leakage when the series is not a whole number of cycles long).
                int period = (int) Math.round(2 / eachPeak[0]);
                int fundamental = (int) Math.round(instants / (double) period);
                boolean second = !FrequencyValidation.isFrequencyValid(signal, (int) eachPeak[1]) && fundamental >= 2 && fundamental < highest
                        && power[fundamental] + Math.max(power[fundamental - 1], power[fundamental + 1]) > aloneThreshold * localNoise(power, fundamental, window, highest)
                        && FrequencyValidation.isFrequencyValid(signal, period);
                periods.add(second ? period : (int) eachPeak[1]);
                harmonics.add(new ArrayList<>(second ? Arrays.asList(1.0 / period, 2.0 / period) : Collections.singletonList(1.0 / eachPeak[1])));
                groupPower.add(new double[] {eachPeak[2], eachPeak[2]});
            }
            else
            {
                int period = periods.get(season);
                double frequency = (double) Math.round(eachPeak[0] * period) / period;
                if(!harmonics.get(season).contains(frequency))
                    harmonics.get(season).add(frequency);
                groupPower.get(season)[0] += eachPeak[2];
            }
        }
        Integer[] order = new Integer[periods.size()];
        for(int eachGroup = 0; eachGroup < order.length; eachGroup++)
        {
            order[eachGroup] = eachGroup;
        }
        Arrays.sort(order, (first, second) -> Double.compare(groupPower.get(second)[0], groupPower.get(first)[0]));
        for(Integer eachGroup : order)
        {
            if(seasonalityProfile.contains(periods.get(eachGroup)) || !FrequencyValidation.isFrequencyValid(signal, periods.get(eachGroup)))
                continue;
            seasonalityProfile.add(periods.get(eachGroup));
            seasonFrequencies.add(harmonics.get(eachGroup).stream().mapToDouble(Double::doubleValue).toArray());
        }
    }

    /**
     * Median power of the frequencies within the window around k (k and its direct neighbours
     * left out), divided by ln 2: the noise level, the median of an exponential being ln 2 times
     * its mean.
     */
    private static double localNoise(double[] power, int frequency, int window, int highest)
    {
        int from = Math.max(1, frequency - window);
        int to = Math.min(highest, frequency + window);
        // Keep the window width at the edges.
        if(from == 1)
            to = Math.min(highest, 1 + 2 * window);
        if(to == highest)
            from = Math.max(1, highest - 2 * window);
        double[] neighbours = new double[to - from + 1];
        int size = 0;
        for(int eachFrequency = from; eachFrequency <= to; eachFrequency++)
        {
            if(Math.abs(eachFrequency - frequency) > 1)
                neighbours[size++] = power[eachFrequency];
        }
        if(size == 0)
            return 0;
        return StatUtils.percentile(neighbours, 0, size, 50) / Math.log(2);
    }

    /**
     * Frequency of highest power within half a Fourier bin of bin k.
     */
    private double refineFrequency(int bin)
    {
        double best = (double) bin / instants;
        double bestPower = power(signal, best);
        for(int eachStep = 0; eachStep <= REFINEMENT_STEPS; eachStep++)
        {
            double frequency = (bin - 0.5 + (double) eachStep / REFINEMENT_STEPS) / instants;
            if(frequency <= 0 || frequency > 0.5)
                continue;
            double candidatePower = power(signal, frequency);
            if(candidatePower > bestPower)
            {
                best = frequency;
                bestPower = candidatePower;
            }
        }
        return best;
    }

    /**
     * The integer period in [2, n/2] next to 1 / frequency with the higher power.
     */
    private int bestPeriod(double frequency)
    {
        int highestPeriod = Math.max(2, instants / 2);
        int lower = Math.min(highestPeriod, Math.max(2, (int) Math.floor(1 / frequency)));
        int upper = Math.min(highestPeriod, Math.max(2, (int) Math.ceil(1 / frequency)));
        if(lower == upper)
            return lower;
        return (power(signal, 1.0 / lower) >= power(signal, 1.0 / upper)) ? lower : upper;
    }
}
