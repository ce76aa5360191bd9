package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Forecasts by seasonal-trend decomposition (STL, with stl-java's defaults: periodic season; below 8
 * cycles the seasonal loess is widened to span 4 points of each padded cycle-subseries). The
 * history is estimated by trend + season; the forecast continues the last season and extrapolates
 * the trend along the line through the last half of the seasonally adjusted series. The multiplicative model decomposes the logarithm of a strictly
 * positive series, so trend and season multiply.
 */
public class STLDecomposition
{
    /**
     * The decomposition takes its sizes from each call.
     */
    public STLDecomposition()
    {
    }

    /**
     * The decomposition takes its sizes from each call; the arguments describe the series it is
     * built for.
     */
    public STLDecomposition(int instants, int frequency)
    {
    }

    /**
     * Series = trend + season + remainder.
     */
    public Forecast additiveModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException
    {
        checkSeasons(series.length, frequency);
        StlResult stlResult = decompose(dummyTime, series, frequency);
        double[] estimates = forecastComponents(stlResult, frequency, forecastPoints);
        return stlForecast(series, estimates, frequency, lastTimestamp, interval, ForecastParameters.STLModel.ADDITIVE);
    }

    /**
     * Series = trend * season * remainder, by decomposing the logarithm; the series must be
     * strictly positive.
     */
    public Forecast multiplicativeModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException
    {
        checkSeasons(series.length, frequency);
        double[] logSeries = new double[series.length];
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            if(!(series[eachInstant] > 0))
                throw new MLException(StatusCode.BAD_REQUEST, "4015, Multiplicative STL model requires a strictly positive series !", null);
            logSeries[eachInstant] = Math.log(series[eachInstant]);
        }
        StlResult stlResult = decompose(dummyTime, logSeries, frequency);
        double[] estimates = Arrays.stream(forecastComponents(stlResult, frequency, forecastPoints)).map(Math::exp).toArray();
        return stlForecast(series, estimates, frequency, lastTimestamp, interval, ForecastParameters.STLModel.MULTIPLICATIVE);
    }

    /**
     * The additive and the multiplicative model (when the series allows it); the lower comparison
     * RMSE wins, the additive one on a tie.
     */
    public Forecast bestSTLModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException
    {
        Forecast additive = additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
        for(double eachValue : series)
        {
            if(!(eachValue > 0))
                return additive;
        }
        Forecast multiplicative = multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
        return (multiplicative.getPerformanceIndicators().getRMSEForComparison() < additive.getPerformanceIndicators().getRMSEForComparison()) ? multiplicative : additive;
    }

    /**
     * 1 - var(remainder) / var(season + remainder), within [0, 1]: near 1 when the season dominates
     * what the trend leaves, near 0 for noise; 0 when nothing is left beside the trend.
     */
    public static double ComputeSeasonalityStrength(StlResult stlResult)
    {
        double[] seasonal = stlResult.getSeasonal();
        double[] remainder = stlResult.getRemainder();
        double[] detrended = new double[remainder.length];
        for(int eachInstant = 0; eachInstant < remainder.length; eachInstant++)
        {
            detrended[eachInstant] = seasonal[eachInstant] + remainder[eachInstant];
        }
        double detrendedVariance = StatUtils.variance(detrended);
        if(!(detrendedVariance > 0) || !Double.isFinite(detrendedVariance))
            return 0;
        double strength = 1 - StatUtils.variance(remainder) / detrendedVariance;
        return Math.min(1, Math.max(0, strength));
    }

    /**
     * The season (n values), then forecastPoints values continuing its last full cycle.
     */
    public double[] forecastSeasonalComponent(double[] seasonal, int forecastPoints, int frequency)
    {
        int instants = seasonal.length;
        double[] seasonalForecast = Arrays.copyOf(seasonal, instants + Math.max(0, forecastPoints));
        int period = Math.max(1, Math.min(frequency, instants));
        for(int eachPoint = 0; eachPoint < forecastPoints && instants > 0; eachPoint++)
        {
            seasonalForecast[instants + eachPoint] = seasonal[instants - period + (eachPoint % period)];
        }
        return seasonalForecast;
    }

    /**
     * The trend (n values), then forecastPoints values on the least-squares line (against
     * dummyTime) through its last half, one time step per point.
     */
    public double[] forecastTrendComponent(double[] dummyTime, double[] trend, int forecastPoints)
    {
        int instants = trend.length;
        double[] trendForecast = Arrays.copyOf(trend, instants + Math.max(0, forecastPoints));
        if(instants == 0)
            return trendForecast;
        double[] time = (dummyTime != null && dummyTime.length == instants) ? dummyTime : defaultTime(instants);
        double step = (instants > 1) ? time[instants - 1] - time[instants - 2] : 1;
        SimpleRegression regression = new SimpleRegression(true);
        for(int eachInstant = instants - Math.max(1, instants / 2); eachInstant < instants; eachInstant++)
        {
            regression.addData(time[eachInstant], trend[eachInstant]);
        }
        double slope = (regression.getN() > 1 && Double.isFinite(regression.getSlope())) ? regression.getSlope() : 0;
        double level = (regression.getN() > 1 && Double.isFinite(regression.getSlope())) ? regression.predict(time[instants - 1]) : trend[instants - 1];
        for(int eachPoint = 0; eachPoint < forecastPoints; eachPoint++)
        {
            trendForecast[instants + eachPoint] = level + slope * step * (eachPoint + 1);
        }
        return trendForecast;
    }

    /**
     * stl-java needs a period of at least 2 and two full periods of data; it would throw an
     * unchecked exception, which the callers could not fall back from.
     */
    private static void checkSeasons(int instants, int frequency) throws MLException
    {
        if(frequency < 2)
            throw new MLException(StatusCode.BAD_REQUEST, "4060, STL model inappropriate when series is non-seasonal ! ", null);
        if(instants < 2 * frequency)
            throw new MLException(StatusCode.BAD_REQUEST, "4062, STL model needs at least two seasons of " + frequency + " instants, " + instants + " given !", null);
    }

    private static StlResult decompose(double[] dummyTime, double[] series, int frequency) throws MLException
    {
        double[] time = (dummyTime != null && dummyTime.length == series.length) ? dummyTime : defaultTime(series.length);
        try
        {
            StlDecomposition stl = new StlDecomposition(frequency);
            // stl-java smooths each cycle-subseries, padded with a zero at both ends, by a loess over
            // bandwidth * (cycles + 2) of its points: below 8 cycles its 0.4 spans 3 or fewer and the
            // decomposition diverges, so there it spans 4 (4.5 against rounding down).
            int padded = series.length / frequency + 2;
            if(stl.getConfig().getSeasonalComponentBandwidth() * padded < 4)
                stl.getConfig().setSeasonalComponentBandwidth(Math.min(1, 4.5 / padded));
            return stl.decompose(time, series);
        }
        catch(IllegalArgumentException e)
        {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5019, STL decomposition failed : " + e.getMessage() + " !", e);
        }
    }

    /**
     * Trend + season for the n instants and the forecastPoints after them. The trend is
     * extrapolated from the seasonally adjusted series (trend + remainder) rather than from the
     * trend alone, whose ends bend with the local fit.
     */
    private double[] forecastComponents(StlResult stlResult, int frequency, int forecastPoints)
    {
        double[] series = stlResult.getSeries();
        double[] seasonal = forecastSeasonalComponent(stlResult.getSeasonal(), forecastPoints, frequency);
        double[] seasonallyAdjusted = new double[series.length];
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            seasonallyAdjusted[eachInstant] = series[eachInstant] - seasonal[eachInstant];
        }
        double[] trend = forecastTrendComponent(stlResult.getTimes(), seasonallyAdjusted, forecastPoints);
        System.arraycopy(stlResult.getTrend(), 0, trend, 0, series.length);
        double[] estimates = new double[seasonal.length];
        for(int eachInstant = 0; eachInstant < estimates.length; eachInstant++)
        {
            estimates[eachInstant] = trend[eachInstant] + seasonal[eachInstant];
        }
        return estimates;
    }

    /**
     * The result: parameters counted as the season's free values (frequency - 1) plus the level
     * and slope of the trend.
     */
    private static Forecast stlForecast(double[] series, double[] estimates, int frequency, long lastTimestamp, long interval, ForecastParameters.STLModel stlModel)
    {
        PerformanceIndicators performanceIndicators = new PerformanceIndicators(series, estimates, false, frequency + 1);
        return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS, performanceIndicators, estimates).setLastTimestamp(lastTimestamp).setInterval(interval)
                                                                                                                     .setSTLForecastFitDetails(new STLForecastFitDetails(StatUtils.mean(series), series.length, stlModel));
    }

    private static double[] defaultTime(int instants)
    {
        double[] time = new double[instants];
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            time[eachInstant] = eachInstant + 1;
        }
        return time;
    }
}
