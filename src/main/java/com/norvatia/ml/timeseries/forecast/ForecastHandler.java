/*
 * Turns rows of a timestamp followed by one or more numeric columns into per-column forecasts,
 * optional anomaly profiles and JSON results. The row-based entry parses and splits the rows, then
 * calls the per-series forecast once per column with one shared ForecastParameters object, which
 * it changes along the way (column index, horizon, interval). The per-series forecast checks the
 * model settings, may take a level-shift route, then calls singleSeriesForecast, which refines the
 * series, detects trend and frequency, and hands off to model. model either fits one model family
 * or runs several fits and keeps the one with the lowest comparison RMSE. postProcess then applies
 * bounds, count, percentage and negative rules to the forecast.
 */
package com.norvatia.ml.timeseries.forecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMA;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecast;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecastHandler;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastHandler
{

    private static final Logger LOGGER = Logger.getLogger(ForecastHandler.class.getName());

    public ForecastHandler()
    {
    }

    /**
     * Copies the list out of the TimeSeriesData into a new ArrayList. The row-based overload
     * reassigns and splits data, and the copy keeps that work off the caller's list.
     */
    public QueryResult forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException
    {
        return forecast(new ArrayList<String>(data.getList()), parameters);
    }

    /**
     * Parses rows of the form timestamp,value1,...,valueN and forecasts each value column
     * separately, or all columns together when they are interdependent. Returns a QueryResult
     * whose JSON array holds one object per column, keyed by its 1-based number. Optional
     * forecastErrorVariables, anomalyProfile and anomalyProfileOnTrain objects follow. A failed
     * column gets its error message in place of a forecast. The call throws only when every column
     * failed and either there is one column or all the messages are equal.
     */
    public QueryResult forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException
    {
        ArrayList<String> queryData = null;
        // With anomaly profiling the last rows are held back as query rows, and the forecast is
        // fitted only on the rows before them, so each query row can be compared with a forecast
        // value at the same step. Asking for a profile on the training rows at the same time is
        // refused before any parsing happens.
        if(parameters.isAnomalyProfile())
        {
            if(parameters.isAnomalyProfileOnTrain())
                throw new MLException(StatusCode.BAD_REQUEST, "Anomaly profile cannot be processed !", null);
            int querySize = -1;
            int dataSize = data.size();
            // An unset horizon (-1) becomes a third of the rows and is written back into
            // parameters, so the forecast length matches the number of query rows. Example: 30
            // rows give 10 query rows and 20 training rows. Asking for 12 with 30 rows fails,
            // because only 10 are allowed.
            if(parameters.getForecast() == -1)
            {
                parameters.setForecast((dataSize / 3));
                querySize = (dataSize / 3);
            }
            else
            {
                querySize = parameters.getForecast();
                if(querySize > (dataSize / 3))
                    throw new MLException(StatusCode.BAD_REQUEST, "Data insufficient - Only " + (dataSize / 3) + " points can be anomaly profiled for the given data ! ", null);
            }
            // Both sublists are copied into new lists. The query rows therefore stay independent
            // of data after data is reassigned to the training part.
            queryData = new ArrayList<>(data.subList(dataSize - querySize, dataSize));
            data = new ArrayList<>(data.subList(0, dataSize - querySize));
            LOGGER.log(Level.INFO, "Forecast : AnomalyProfile - True : TrainPoints : {0} ; QueryPoints : {1} ", new Object[] {data.size(), queryData.size()});
        }
        // The minimum of 7 applies to the rows left after the holdout. With the default third held
        // back, anomaly profiling therefore needs at least 10 rows: 10 rows leave 7 for training,
        // but 9 rows leave only 6.
        int instants = data.size();
        if(instants < 7)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4025, Atleast 7 past instants are required to forecast ! ", null);
        }
        // Marks the parameters as checked. The per-series forecast then reads the frequency, the
        // validation flag and the model at the current column index, instead of treating those
        // arrays as one-entry lists given by a direct caller.
        parameters.setPreChecked(true);
        // The column count comes from the first row only. split with limit -1 keeps trailing empty
        // fields, so "100,5," counts as two value columns, and a row with only a timestamp is
        // refused.
        int columnsToForecast = data.get(0).split(",", -1).length - 1;
        if(columnsToForecast < 1)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4026, Invalid format ! Timestamp followed by series is accepted !", null);
        }
        if(parameters.getUpperBound() != null && parameters.getLowerBound() != null && parameters.getUpperBound() < parameters.getLowerBound())
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4027, UpperBound can't be less than lowerBound !", null);
        }
        parameters.preCheckAndPopulateConfigurations(columnsToForecast);
        long currentInterval = 0l;
        String[] eachDataPoint = null;
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();
        // Counts how often each gap between consecutive timestamps occurs. The counts decide the
        // one interval shared by all columns' fits.
        HashMap<Long, Integer> intervalFrequencies = new HashMap<>();
        for(int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++)
            separateColumns.add(new ArrayList<Double>());
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            // A row whose field count differs from the first row's gets null in every value
            // column, and a blank or unparsable cell also becomes null. Every column list
            // therefore stays as long as timestamps. A non-numeric timestamp throws
            // NumberFormatException out of the method.
            eachDataPoint = data.get(eachInstant).split(",", -1);
            timestamps.add(Long.parseLong(eachDataPoint[0]));

            if(eachInstant != 0)
            {
                // Example: timestamps 0, 60, 120 and 300 record the gap 60 twice and the gap 180
                // once. Rows are taken in the given order, so unsorted input can record negative
                // gaps.
                currentInterval = (timestamps.get(eachInstant)) - (timestamps.get(eachInstant - 1));
                if(intervalFrequencies.containsKey(currentInterval))
                {
                    intervalFrequencies.put(currentInterval, intervalFrequencies.get(currentInterval) + 1);
                }
                else
                {
                    intervalFrequencies.put(currentInterval, 1);
                }
            }

            for(int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++)
            {
                Double value = null;
                if(eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn]))
                {
                    try
                    {
                        value = Double.parseDouble(eachDataPoint[eachColumn]);
                    }
                    catch(NumberFormatException ex)
                    {

                    }
                }
                separateColumns.get(eachColumn - 1).add(value);
            }
        }
        // Zero gaps come from repeated timestamps and are removed, so they cannot be chosen as the
        // interval. The chosen interval is stored on parameters and later preferred over a
        // per-series interval in the per-series forecast.
        intervalFrequencies.remove(0l);
        parameters.setInterval(RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies));
        JSONArray forecastResults = new JSONArray();
        ArrayList<Forecast> forecastCache = null;
        ArrayList<BasicStatistics> statistics = new ArrayList<>();
        // The interdependent route forecasts all columns together and returns at once. Neither
        // per-column error collection nor anomaly profiling runs for it, and an unset horizon
        // becomes half the row count instead of failing.
        if(parameters.isInterdependent())
        {
            MultivariateForecast prediction = new MultivariateForecastHandler().forecast(timestamps, separateColumns, parameters.setForecast((parameters.getForecast() == -1) ? (instants / 2) : parameters.getForecast()));
            return new QueryResult().setForecasts(prediction.toJSON());
        }
        Forecast predictions = null;
        JSONArray forecastErrorVariables = null;
        List<Integer> forecastValidVariables = new ArrayList<>();
        ArrayList<String> errorMessageList = null;
        String localizedErrorMessage = null;
        // Each column gets its own copies of the timestamp and value lists. The same parameters
        // object is reused with its column index switched, so a value a fit writes into
        // parameters, such as the horizon, is seen by the columns after it.
        for(int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++)
        {
            try
            {
                predictions = forecast(new ArrayList<Long>(timestamps), new ArrayList<Double>(separateColumns.get(eachColumn)), parameters.setColumn(eachColumn));
                // The key is the 1-based column number as a string, matching the numbering used in
                // forecastErrorVariables and in the anomaly entries.
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1), predictions.toJSON()));
                forecastValidVariables.add(eachColumn);
                LOGGER.log(Level.INFO, "Forecast Variable {0} : IsSeasonal: {1}; HasTrend: {2}; Frequency: {3}; ForecastModel: {4}", new Object[] {eachColumn + 1, predictions.isSeasonalGivenModel(), predictions.hasTrendGivenModel(), predictions.getFrequency(), predictions.getForecastModel()});
            }
            catch(MLException exception)
            {
                // A failed column does not stop the loop. Its message takes the place of its
                // forecast in the results, and its 1-based number is added to
                // forecastErrorVariables, both created on the first failure.
                localizedErrorMessage = exception.getLocalizedMessage();
                if(forecastErrorVariables == null)
                {
                    forecastErrorVariables = new JSONArray();
                    errorMessageList = new ArrayList<>();
                }
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1), localizedErrorMessage));
                errorMessageList.add(localizedErrorMessage);
                forecastErrorVariables.put(eachColumn + 1);
                LOGGER.log(Level.INFO, "Forecast Variable {0} : Error Message : {1}", new Object[] {eachColumn + 1, localizedErrorMessage});
            }
            // forecastCache and statistics get one entry per column whether or not the column
            // failed, so their positions match column indexes. The anomaly profiles look entries
            // up by column index and visit only the columns in forecastValidVariables.
            if(parameters.isAnomalyProfile() || parameters.isAnomalyProfileOnTrain())
            {
                if(forecastCache == null)
                {
                    forecastCache = new ArrayList<Forecast>();
                }
                forecastCache.add(predictions);
                // Blank cells (null) are left out; a failed column is never profiled and gets none.
                statistics.add(forecastValidVariables.contains(eachColumn) ? new BasicStatistics(separateColumns.get(eachColumn).stream().filter(value -> value != null).mapToDouble(Double::doubleValue).toArray()) : null);
            }
        }
        // When every column failed, the first column's message is thrown if there is just one
        // column or all messages are equal. When the messages differ, the partial result with
        // forecastErrorVariables is returned instead of an exception.
        if(forecastErrorVariables != null)
        {
            if(forecastErrorVariables.length() == columnsToForecast)
            {
                String errorMessage = forecastResults.getJSONObject(0).getString("1");
                if(columnsToForecast == 1)
                    throw new MLException(StatusCode.BAD_REQUEST, errorMessage, null);
                if(errorMessageList.stream().distinct().count() == 1)
                {
                    throw new MLException(StatusCode.BAD_REQUEST, errorMessage, null);
                }
            }
            forecastResults.put(new JSONObject().put("forecastErrorVariables", forecastErrorVariables));
        }
        // Any exception in anomaly profiling is logged and turned into a one-element array holding
        // a fixed message, so the forecasts already computed are still returned. With no
        // successful column the profile is an empty array and no profiling runs.
        if(parameters.isAnomalyProfile())
        {
            JSONArray anomalyProfile = null;
            try
            {
                if(forecastValidVariables.size() > 0)
                    anomalyProfile = getAnomalyProfile(forecastCache, statistics, queryData, parameters, forecastValidVariables);
                else
                    anomalyProfile = new JSONArray();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.INFO, "AnomalyProfile : Error Message : {0}", e.getLocalizedMessage());
                anomalyProfile = new JSONArray().put("4144, Could not perform anomaly profile !");
            }
            forecastResults.put(new JSONObject().put("anomalyProfile", anomalyProfile));
        }
        if(parameters.isAnomalyProfileOnTrain())
        {
            JSONArray anomalyProfileOnTrain = null;
            try
            {
                if(forecastValidVariables.size() > 0)
                    anomalyProfileOnTrain = getAnomalyProfileOnTrain(separateColumns, forecastCache, statistics, timestamps, parameters, forecastValidVariables);
                else
                    anomalyProfileOnTrain = new JSONArray();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.INFO, "AnomalyProfileOnTrain : Error Message : {0}", e.getLocalizedMessage());
                anomalyProfileOnTrain = new JSONArray().put("4143, Could not perform anomaly profile on train !");
            }
            forecastResults.put(new JSONObject().put("anomalyProfileOnTrain", anomalyProfileOnTrain));
        }
        return new QueryResult().setForecasts(forecastResults);
    }

    /**
     * Forecasts one series: checks the horizon, frequency and model settings, may take the
     * level-shift route, then fits through singleSeriesForecast and post-processes the forecast
     * tail of the estimates. The row-based path calls it once per column with checked parameters.
     * A direct caller's parameter arrays must hold at most one entry each.
     */
    public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters) throws MLException
    {

        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 7);

        boolean[] validateFrequency = null;
        int[] frequency = null;
        boolean prechecked = parameters.isPreChecked();
        int column = parameters.getColumn();
        // With checked parameters the column's entries are wrapped as one-entry arrays, so the
        // length checks below always pass for them.
        if(prechecked)
        {
            validateFrequency = new boolean[]
            {
                parameters.getValidateFrequencies()[column]
            };
            frequency = new int[]
            {
                parameters.getFrequencies()[column]
            };
        }
        else
        {
            validateFrequency = parameters.getValidateFrequencies();
            frequency = parameters.getFrequencies();
        }

        int instants = timestamps.size();

        // The horizon is capped at half the number of timestamps unless unlimited forecasting is
        // allowed, and an unset horizon (-1) becomes that half. Example: 21 timestamps allow 10
        // points, and -1 becomes 10. The value is written into the shared parameters, so later
        // columns in the row-based path reuse it instead of -1.
        if(!parameters.isUnlimitedForecastAllowed() && parameters.getForecast() > (instants / 2))
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4009,  Only " + (instants / 2) + " points can be forecasted for given dataset !", null);
        }
        if(parameters.getForecast() == -1)
            parameters.setForecast(instants / 2);

        // Direct callers may give at most one frequency and one validation flag. A validation flag
        // is accepted only together with exactly one frequency.
        if(frequency != null && frequency.length > 1)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4030, Only one major frequency is accepted !", null);
        }
        if(validateFrequency != null)
        {
            if(validateFrequency.length > 1)
            {
                throw new MLException(StatusCode.BAD_REQUEST, "4031, Only one permission is accepted !", null);
            }
            if(frequency == null || frequency.length != 1)
            {
                throw new MLException(StatusCode.BAD_REQUEST, "4032, Validate permission cannot be given when frequency is not specified !", null);
            }
        }

        ForecastParameters.ForecastModel forecastModel = null;
        ForecastParameters.STLModel[] stlModel = null;
        OLSRegressionParameters[] regressionParameters = null;
        ETSParameters[] etsParameters = null;
        ARIMAParameters[] arimaParameters = null;

        // With checked parameters only the model is read here. stlModel, regressionParameters,
        // etsParameters and arimaParameters stay null, so the consistency checks below effectively
        // apply to direct callers. The column's own settings are picked up later from the
        // parameter arrays.
        if(prechecked)
        {
            forecastModel = parameters.getForecastModels()[column];
        }
        else
        {
            ForecastParameters.ForecastModel[] forecastModels = parameters.getForecastModels();
            if(forecastModels != null)
            {
                if(forecastModels.length > 1)
                    throw new MLException(StatusCode.BAD_REQUEST, "4033, Only one forecast model can be specified !", null);
                forecastModel = forecastModels[0];
            }
            stlModel = parameters.getSTLModels();
            regressionParameters = parameters.getRegressionParameters();
            etsParameters = parameters.getETSParameters();
            arimaParameters = parameters.getARIMAParameters();
        }
        /* current prechecks only does basic validations : not perfect */
        if(forecastModel != null)
            switch (forecastModel)
            {
                // A single-model choice refuses settings meant for other models. A settings array
                // counts as given only when it has exactly one non-null entry. The STL model array
                // is the exception: it counts whenever it is non-null.
                case STL_MODELS :
                    {
                        if(stlModel != null && stlModel.length > 1)
                            throw new MLException(StatusCode.BAD_REQUEST, "4034, Only one STL model can be specified !", null);
                        if(regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4035, Regression parameters specified for STL model !", null);
                        if(etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4036, ETS parameters specified for STL model !", null);
                        if(arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4037, ARIMA parameters specified for STL model !", null);
                        break;
                    }
                case ETS_MODELS :
                    {
                        if(etsParameters != null && etsParameters.length > 1)
                            throw new MLException(StatusCode.BAD_REQUEST, "4038, Only one set of ETS parameters can be specified !", null);
                        if(stlModel != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4039, STL model specified for ETS model !", null);
                        if(regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4040, Regression parameters specified for ETS model !", null);
                        if(arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4041, ARIMA parameters specified for ETS model !", null);
                        break;
                    }
                case ARIMA_MODELS :
                    {
                        if(arimaParameters != null && arimaParameters.length > 1)
                            throw new MLException(StatusCode.BAD_REQUEST, "4042, Only one set of ARIMA parameters can be specified !", null);
                        if(stlModel != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4043, STL model specified for ARIMA model !", null);
                        if(regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4044, Regression parameters specified for ARIMA model !", null);
                        if(etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4045, ETS parameters specified for ARIMA model !", null);
                        break;
                    }
                case FREQUENCY_DOMAIN_MODEL :
                    {
                        if(stlModel != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4046, STL model specified for Frequency domain model !", null);
                        if(regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4047, Regression parameters specified for Frequency domain model !", null);
                        if(etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4048, ETS parameters specified Frequency domain model !", null);
                        if(arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4049, ARIMA parameters specified for Frequency domain model !", null);
                        break;
                    }
                case REGRESSION_MODELS :
                    {
                        if(regressionParameters != null && regressionParameters.length > 1)
                            throw new MLException(StatusCode.BAD_REQUEST, "4050, Only one set of regression parameters can be specified !", null);
                        // A regression fit takes no season, so any given frequency other than -1
                        // is refused.
                        if(frequency != null && frequency[0] != -1)
                            throw new MLException(StatusCode.BAD_REQUEST, "4051, Cannot specify frequency for Regression model !", null);
                        if(stlModel != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4052, STL model specified for Regression model !", null);
                        if(etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4053, ETS parameters specified for Regression model !", null);
                        if(arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4054, ARIMA parameters specified for Regression model !", null);
                        break;
                    }
                // The remaining models are combination flows that choose their own settings. Any
                // non-null settings array is refused, even one holding only nulls.
                default :
                    {
                        if(stlModel != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                        if(etsParameters != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                        if(arimaParameters != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                        if(regressionParameters != null)
                            throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                        break;
                    }
            }
        else
        {
            // Without a model, settings for one model family are refused, with a message asking to
            // name that family explicitly.
            if(stlModel != null)
                throw new MLException(StatusCode.BAD_REQUEST, "4055, Confirm forecast model as STL_MODELS !", null);
            if(etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null)
                throw new MLException(StatusCode.BAD_REQUEST, "4056, Confirm forecast model as ETS_MODELS !", null);
            if(regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null)
                throw new MLException(StatusCode.BAD_REQUEST, "4057, Confirm forecast model as REGRESSION_MODELS !", null);
            if(arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null)
                throw new MLException(StatusCode.BAD_REQUEST, "4058, Confirm forecast model as ARIMA_MODELS !", null);
        }
        Forecast predictions = null;

        // The later fit works on copies taken here, before the level-shift step. Whatever that
        // step does to timestamps and timeSeries does not reach the fallback fit.
        ArrayList<Long> time = (ArrayList<Long>) timestamps.clone();
        ArrayList<Double> series = (ArrayList<Double>) timeSeries.clone();

        // With level-shift detection the series is first tested for seasonality, and only a
        // non-seasonal series is fitted by the level-shift route, which returns early. A seasonal
        // series falls through to the ordinary fit below. So does a failure that alternate models
        // are allowed to absorb.
        if(parameters.isDetectLevelShift())
        {
            try
            {

                boolean isDataSeasonal = false;
                // The length of the refined grid, which the level-shift arrays are aligned to.
                int originalSeriesLength = new RefineTimeSeries(timestamps, timeSeries, RefineTimeSeries.mostRecurrentLeastInterval(timestamps), false, false).getSeries().length;
                FrequencyDomainOperations fDomain = null;
                // Without a chosen model the level-shift model is used, and the series counts as
                // non-seasonal without any test.
                if(forecastModel == null)
                {
                    forecastModel = ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL;
                    isDataSeasonal = false;
                }
                else if(forecastModel != ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)
                {

                    RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, (ArrayList<Double>) timeSeries.clone(), RefineTimeSeries.mostRecurrentLeastInterval(timestamps), parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo());

                    int[] stlFrequency = {-1};
                    boolean isSeasonal = false;
                    // Without a usable frequency one is detected from the refined series,
                    // detrended when a trend is found. The detected value is kept in frequency and
                    // validation is switched off, so a fall-through fit uses that frequency as
                    // given.
                    if(frequency == null || frequency.length == 0 || frequency[0] == -1)
                    {

                        TrendHandler trendHandler = new TrendHandler(refinedTimeSeries.getSeries());
                        boolean hasTrend = trendHandler.isTrendDetected();
                        fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false) : new FrequencyDomainOperations(refinedTimeSeries.getSeries(), false);
                        isSeasonal = fDomain.isSeasonal();
                        // An unset minimum frequency (-1) means the FrequencyDomainOperations
                        // default is used when picking the top valid frequency.
                        stlFrequency[0] = fDomain.getTopValidFrequency((parameters.getMinimumFrequency() == -1) ? FrequencyDomainOperations.DEFAULT_MINIMUM_FREQUENCY : parameters.getMinimumFrequency());
                        frequency = stlFrequency;
                        if(validateFrequency != null && validateFrequency.length == 1)
                            validateFrequency[0] = false;
                        else
                            validateFrequency = new boolean[]
                            {
                                false
                            };
                    }
                    else
                    {

                        // A given frequency is taken as seasonal here, and only its strength is
                        // tested.
                        stlFrequency = frequency;
                        isSeasonal = true;
                    }

                    // STL runs only with a frequency of at least 2 and a series longer than two
                    // seasons; frequency 12 needs at least 25 refined points. The strength is
                    // rounded to three decimals, and 0.525 or more marks the data as seasonal,
                    // which skips the level-shift route.
                    if(isSeasonal && stlFrequency[0] >= 2 && 2 * stlFrequency[0] < refinedTimeSeries.getSeries().length)
                    {
                        StlDecomposition stl = new StlDecomposition(stlFrequency[0]);
                        StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
                        double seasonalityStrength = MathUtils.threeDecimalFormat(STLDecomposition.ComputeSeasonalityStrength(stlComponents));
                        if(seasonalityStrength < 0.525)
                        {
                            isDataSeasonal = false;
                        }
                        else
                            isDataSeasonal = true;

                    }
                    else
                        isDataSeasonal = false;

                }
                // The level-shift model takes no frequency. A missing frequency becomes -1 with
                // validation off, a positive one is refused, and -1 or 0 pass unchanged.
                if(forecastModel == ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)
                    if(frequency == null || frequency.length == 0)
                    {
                        frequency = new int[]
                        {
                            -1
                        };
                        validateFrequency = new boolean[]
                        {
                            false
                        };
                    }
                    else if(frequency[0] > 0)
                    {
                        throw new MLException(StatusCode.BAD_REQUEST, "4140, Level Shift Forecast Model does not accept frequency", null);
                    }
                if(!isDataSeasonal)
                {
                    // The same timestamp and value lists given to the change-point step are passed
                    // to singleSeriesForecast, with frequency -1 and validation on. The
                    // level-shift fit therefore searches for its own frequency. Model settings are
                    // chosen by the same order as the ordinary fit.
                    ChangePointsDetection changePointsDetection = new ChangePointsDetection();
                    changePointsDetection.levelShiftSmoothenedSeries(timestamps, timeSeries);
                    predictions = singleSeriesForecast(timestamps, timeSeries, RefineTimeSeries.mostRecurrentLeastInterval(timestamps), true, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(), parameters.getForecast(), -1, parameters.getMinimumFrequency(), parameters.isDetectLevelShift(), forecastModel, ((stlModel != null && stlModel.length != 0) ? stlModel[0] : ((parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null) ? parameters.getSTLModels()[column] : ForecastParameters.STLModel.COMPETE)), ((regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null) ? regressionParameters[0] : ((parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null) ? parameters.getRegressionParameters()[column] : new OLSRegressionParameters())), ((etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null) ? etsParameters[0] : ((parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null) ? parameters.getETSParameters()[column] : new ETSParameters())), ((arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null) ? arimaParameters[0] : ((parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null) ? parameters.getARIMAParameters()[column] : new ARIMAParameters())));
                    double[] estimates = predictions.getEstimates();
                    // The forecast is the last getForecast() values of the estimates.
                    // Post-processing runs only when one of the output rules (non-negative, count,
                    // percentage, integer, upper or lower bound) is set.
                    double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
                    if((parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound() != null || parameters.getLowerBound() != null))
                    {
                        double[] postprocessedForecast = postProcess(forecasts, new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(), forecastModel, parameters);
                        predictions.setForecast(parameters, postprocessedForecast);
                    }
                    else
                        predictions.setForecast(parameters, forecasts);
                    double[] levelSmoothenedRefinedSeries = predictions.getRefinedSeries();
                    double[] levelSmoothenedEstimates = predictions.getEstimates();
                    // History and estimates are right-aligned into arrays sized by the unsmoothed
                    // refined length, with zeros at the front when the level-shift fit returned
                    // fewer points. Example: 100 original points, 95 refined points and 10
                    // forecasts place the 105 estimates at positions 5 to 109 of a 110-slot array.
                    double[] refinedSeries = new double[originalSeriesLength];
                    double[] finalEstimates = new double[originalSeriesLength + predictions.getForecast().length()];
                    System.arraycopy(levelSmoothenedEstimates, 0, finalEstimates, finalEstimates.length - levelSmoothenedEstimates.length, levelSmoothenedEstimates.length);
                    System.arraycopy(levelSmoothenedRefinedSeries, 0, refinedSeries, refinedSeries.length - levelSmoothenedRefinedSeries.length, levelSmoothenedRefinedSeries.length);
                    predictions.setHistoricalData(refinedSeries);
                    predictions.setEstimates(finalEstimates);
                    return predictions;
                }
            }
            catch(MLException e)
            {
                // An MLException from the level-shift route is rethrown as INTERNAL_SERVER_ERROR
                // unless alternate models are allowed. If they are, it is dropped and the ordinary
                // fit runs with whatever model, frequency and validation flag the route had set by
                // then, which can be the level-shift model itself.
                if(!parameters.isAllowAlternateModel())
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getLocalizedMessage(), e);
            }
        }

        // An unset model falls back to the default combination.
        forecastModel = (forecastModel == null) ? ForecastParameters.DEFAULT_MODEL_COMBO : forecastModel;

        // Each model setting is chosen in order: the direct caller's single entry, then this
        // column's entry in the parameter arrays, then a new default object (COMPETE for STL). The
        // interval comes from parameters when the row-based path set it, otherwise from these
        // timestamps.
        predictions = singleSeriesForecast(time, series, (parameters.getInterval() == null) ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(), (validateFrequency != null && validateFrequency.length == 1) ? validateFrequency[0] : true, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(), parameters.getForecast(),
            ((frequency != null && frequency.length != 0) ? frequency[0] : -1), parameters.getMinimumFrequency(), parameters.isDetectLevelShift(), forecastModel, ((stlModel != null && stlModel.length != 0) ? stlModel[0] : ((parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null) ? parameters.getSTLModels()[column] : ForecastParameters.STLModel.COMPETE)),
            ((regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null) ? regressionParameters[0] : ((parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null) ? parameters.getRegressionParameters()[column] : new OLSRegressionParameters())), ((etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null) ? etsParameters[0] : ((parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null) ? parameters.getETSParameters()[column] : new ETSParameters())), ((arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null) ? arimaParameters[0] : ((parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null) ? parameters.getARIMAParameters()[column] : new ARIMAParameters())));

        double[] estimates = predictions.getEstimates();
        double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);

        if((parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound() != null || parameters.getLowerBound() != null))
        {
            double[] postprocessedForecast = postProcess(forecasts, new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(), forecastModel, parameters);
            predictions.setForecast(parameters, postprocessedForecast);
        }
        else
            predictions.setForecast(parameters, forecasts);

        // Performance indicators are adjusted with the same parameters once the forecast is set.
        // The level-shift return above skips this step.
        predictions.setPerformanceIndicators(PostProcess.postProcessPerformanceIndicators(predictions.getPerformanceIndicators(), parameters));
        return predictions;
    }

    /**
     * Fits one series on an even grid. RefineTimeSeries supplies spaced time, dummy time and
     * values. TrendHandler decides whether there is a trend. The frequency is then validated or
     * detected, a constant series is handled, and model fits. The result is marked with trend,
     * season, last timestamp, interval and history rounded to four decimals.
     */
    public Forecast singleSeriesForecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, boolean validateFrequency, boolean smoothenAnomalies, boolean missingDataInfo, int forecastPoints, int frequency, int minimumFrequency, boolean isDetectLevelShift, ForecastParameters.ForecastModel forecastModel, ForecastParameters.STLModel stlModel, OLSRegressionParameters regressionParameters, ETSParameters etsParameters, ARIMAParameters arimaParameters) throws MLException
    {
        // Refining series
        RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval, smoothenAnomalies, missingDataInfo);
        long[] time = refinedTimeSeries.getTime();
        double[] dummyTime = refinedTimeSeries.getDummyTime();
        double[] series = refinedTimeSeries.getSeries();

        // to fetch last available timestamp from history
        long lastTimestamp = time[time.length - 1];
        int instants = series.length;

        TrendHandler trendHandler = new TrendHandler(series);
        boolean hasTrend = trendHandler.isTrendDetected();
        FrequencyDomainOperations fDomain = null;

        // Frequency validation
        boolean isSeasonal = frequency != -1;
        // A given frequency (anything but -1) starts the series as seasonal and external. With
        // level-shift detection and no validation it is passed on as not external. The
        // zero-variance handling and the ETS and ARIMA applicability checks read that flag.
        boolean externalFrequency = isSeasonal;
        boolean findFrequency = false;
        if(externalFrequency && isDetectLevelShift && !validateFrequency)
        {
            externalFrequency = false;
        }
        int configuredFrequency = frequency;
        // With validation a frequency is detected again when none is given, when two seasons do
        // not fit (frequency 10 with 20 points), or when FrequencyValidation rejects it. Otherwise
        // the given frequency stands and the series stays seasonal.
        if(validateFrequency)
        {
            if(frequency == -1)
            {
                findFrequency = true;
            }
            else
            {
                if((frequency * 2) >= instants)
                {
                    findFrequency = true;
                }
                else if(!FrequencyValidation.isFrequencyValid(series, frequency))
                {
                    findFrequency = true;
                }
                else
                {
                    isSeasonal = true;
                }
            }
            if(findFrequency)
            {
                // Detection runs on the detrended series when a trend was found. A detected 0
                // means no season. For an external frequency that is an error; otherwise the
                // series becomes non-seasonal with frequency -1, which is also what gets reported
                // as configured.
                fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false, minimumFrequency) : new FrequencyDomainOperations(series, false, minimumFrequency);
                isSeasonal = fDomain.isSeasonal();
                frequency = fDomain.getTopValidFrequency((minimumFrequency == -1) ? FrequencyDomainOperations.DEFAULT_MINIMUM_FREQUENCY : minimumFrequency);
                if(frequency == 0)
                {
                    if(externalFrequency)
                    {
                        throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
                    }
                    else
                    {
                        frequency = -1;
                        isSeasonal = false;
                    }
                }
                configuredFrequency = frequency;
            }
        }
        else if((frequency * 2) >= instants)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4059, Incompatible frequency - more than 2 seasons must be available !", null);
        }
        // A constant series gets no trend. Unless the frequency came from outside, it is fitted as
        // non-seasonal with frequency 1. The result is always reported as non-seasonal and flagged
        // as zero-variance.
        boolean isZeroVariance = new BasicStatistics(series).isZeroVariance();
        if(isZeroVariance)
        {
            if(!externalFrequency)
            {
                configuredFrequency = 1;
                frequency = 1;
                isSeasonal = false;
            }
            hasTrend = false;
        }

        boolean isFutureExogForecasted = false;
        double[][] forecastedFutureExogSeries = null;

        // When past exogenous variables are given without future values, each regressor is
        // forecast over the horizon and installed as future values for the ARIMA fit, then removed.
        if(arimaParameters != null && arimaParameters.getPastExogenousVariables() != null && arimaParameters.getPastExogenousVariables().length > 0 && arimaParameters.getFutureExogenousVariables() == null && forecastPoints > 0)
        {
            forecastedFutureExogSeries = forecastFutureExogenousVariables(arimaParameters.getPastExogenousVariables(), forecastPoints, timestamps);

            arimaParameters.setFutureExogenousVariables(forecastedFutureExogSeries);
            isFutureExogForecasted = true;
        }

        // model function call
        Forecast forecastResult = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp, interval, forecastModel, stlModel, regressionParameters, etsParameters, arimaParameters, fDomain).setHasTrend(hasTrend).setTrendDirection(trendHandler.getTrendDirection()).setTrendStrength(trendHandler.getTrendStrength())
                                                                                                                                                                            .setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(series));
        // The configured frequency is reported only when the chosen model is seasonal, and -1
        // otherwise. Seasonality is set again so that a constant series never reports as seasonal,
        // even with a given frequency.
        forecastResult.setFrequencyConfigured(forecastResult.isSeasonalGivenModel() ? configuredFrequency : -1).setIsSeasonal(!isZeroVariance && isSeasonal).setZeroVariance(isZeroVariance);
        // The forecast regressors served this fit only; a refit with the same parameters forecasts them anew.
        if(isFutureExogForecasted)
            arimaParameters.setFutureExogenousVariables(null);

        // The forecast regressor values are also kept on the ARIMA fit details and marked as
        // forecast, so the result shows which future regressors the fit used.
        if(isFutureExogForecasted && forecastResult.getArimaFitDetails() != null)
        {
            forecastResult.getArimaFitDetails().setIsFutureExogForecasted(true).setForecastedExogSeries(forecastedFutureExogSeries);
        }
        return forecastResult;
    }

    /**
     * Fits the chosen model family on the refined series. Single families report their failures as
     * INTERNAL_SERVER_ERROR. Combination flows run several fits, ignore individual failures and
     * keep the lowest comparison RMSE, failing with a generic message when none succeeds. Several
     * branches change the passed parameter objects, and the caller sees those changes afterwards.
     */
    protected Forecast model(double[] dummyTime, double[] series, boolean hasTrend, boolean isSeasonal, int forecastPoints, boolean externalFrequency, int frequency, long lastTimestamp, long interval, ForecastParameters.ForecastModel forecastModel, ForecastParameters.STLModel stlModel, OLSRegressionParameters regressionParameters, ETSParameters etsParameters, ARIMAParameters arimaParameters, FrequencyDomainOperations fDomain)
                                                                                                                  throws MLException
    {
        int instants = series.length;
        switch (forecastModel)
        {
            case STL_MODELS :
                {
                    BasicStatistics basicStatisticsSTL = new BasicStatistics(series);
                    // A constant series skips STL and gets a flat forecast at its mean.
                    if(basicStatisticsSTL.isZeroVariance())
                        return naiveForecast(basicStatisticsSTL.getMean(), series.length, forecastPoints, externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters);
                    // Frequency 12 needs at least 24 points here, and frequency 0 is refused
                    // outright.
                    if(frequency == 0 || (frequency * 2) > instants)
                        throw new MLException(StatusCode.BAD_REQUEST, "4060, STL model inappropriate when series is non-seasonal ! ", null);
                    STLDecomposition stl = new STLDecomposition(instants, frequency);
                    // ADDITIVE and MULTIPLICATIVE fit only that variant. Any other STL choice,
                    // such as COMPETE, lets bestSTLModel pick between them.
                    switch (stlModel)
                    {
                        case ADDITIVE :
                            try
                            {
                                return stl.additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                            }
                            catch(MLException aE)
                            {
                                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, aE.getLocalizedMessage(), aE);
                            }
                        case MULTIPLICATIVE :
                            try
                            {
                                return stl.multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                            }
                            catch(MLException mE)
                            {
                                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, mE.getLocalizedMessage(), mE);
                            }
                        default :
                            try
                            {
                                return stl.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                            }
                            catch(MLException cE)
                            {
                                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, cE.getLocalizedMessage(), cE);
                            }
                    }
                }
            case ETS_MODELS :
                try
                {
                    BasicStatistics basicStatisticsETS = new BasicStatistics(series);
                    if(basicStatisticsETS.isZeroVariance())
                        return naiveForecast(basicStatisticsETS.getMean(), series.length, forecastPoints, externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters);
                    return etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters);
                }
                catch(MLException etsE)
                {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, etsE.getLocalizedMessage(), etsE);
                }
            case ARIMA_MODELS :
                try
                {
                    // Both checks run inside the try, so their BAD_REQUEST errors leave the method
                    // as INTERNAL_SERVER_ERROR with the same message.
                    if(arimaParameters.getSimpleARIMAControls() != null)
                    {
                        if(arimaParameters.getSimpleARIMAControls().getOrderForDifferencing() != null && arimaParameters.isTrendDifferencing())
                            throw new MLException(StatusCode.BAD_REQUEST, "4141, Should not provide order for Differencing(d), when trendDifferencing is set to True !", null);
                        if(arimaParameters.getOptimizationStrategy().equals(ARIMAParameters.OptimizationStrategy.HK_Algorithm) && (arimaParameters.getSimpleARIMAControls().getOrderForAutoRegression() != null || arimaParameters.getSimpleARIMAControls().getOrderForMovingAverage() != null))
                            throw new MLException(StatusCode.BAD_REQUEST, "4142, Should not provide orders for AR and MA, when optimization strategy is HK_Algorithm", null);
                    }
                    return arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters);
                }
                catch(MLException arimaE)
                {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, arimaE.getLocalizedMessage(), arimaE);
                }
            case FREQUENCY_DOMAIN_MODEL :
                try
                {
                    return fDomainForecast(series, fDomain, frequency, forecastPoints, lastTimestamp, interval);
                }
                catch(MLException fE)
                {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, fE.getLocalizedMessage(), fE);
                }
            case REGRESSION_MODELS :
                try
                {
                    LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
                    // A constant series with no regression model named is fitted with a linear
                    // model, set on the caller's regressionParameters.
                    if(new BasicStatistics(series).isZeroVariance() && (regressionModels == null || regressionModels.isEmpty()))
                    {
                        regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR);
                    }
                    return regressionForecast(dummyTime, series, regressionParameters, false, frequency, forecastPoints, lastTimestamp, interval);
                }
                catch(MLException regressionE)
                {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, regressionE.getLocalizedMessage(), regressionE);
                }
            // double blend
            case BLEND_1 :
                {
                    // Blend 1 pits a linear regression against additive STL. The regression model
                    // list and the STL model are overwritten before the fits. Each call also sets
                    // trend differencing off and the HK_Algorithm strategy on the caller's
                    // arimaParameters.
                    ForecastParameters.ForecastModel[] competeModels = new ForecastParameters.ForecastModel[2];
                    competeModels[0] = ForecastParameters.ForecastModel.REGRESSION_MODELS;
                    competeModels[1] = ForecastParameters.ForecastModel.STL_MODELS;
                    regressionParameters.setRegressionModels(OLSRegressionParameters.LINEAR_MODEL);
                    stlModel = ForecastParameters.STLModel.ADDITIVE;
                    Forecast modelForecast = null;
                    Forecast bestModelForecast = null;
                    try
                    {
                        // The regression fit is the baseline. STL replaces it only with a strictly
                        // lower comparison RMSE, or when the regression fit failed.
                        bestModelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp, interval, competeModels[0], stlModel, regressionParameters, etsParameters,
                            arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                    }
                    catch(MLException e)
                    {
                    }
                    for(int eachModel = 1; eachModel < competeModels.length; eachModel++)
                    {
                        try
                        {
                            modelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp, interval, competeModels[eachModel], stlModel, regressionParameters, etsParameters,
                                arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                            // Strict less-than keeps the regression fit when the RMSEs are equal.
                            // STL wins outright when the regression fit failed.
                            if(bestModelForecast == null || modelForecast.getPerformanceIndicators().getRMSEForComparison() < bestModelForecast.getPerformanceIndicators().getRMSEForComparison())
                            {
                                bestModelForecast = modelForecast;
                            }
                        }
                        catch(MLException e)
                        {

                        }
                    }
                    if(bestModelForecast == null)
                        throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                    return bestModelForecast;
                }
            case BLEND_2 :
                {
                    // Blend 2 fits STL with the caller's STL model and ARIMA with trend
                    // differencing off and the HK_Algorithm strategy. A failed fit leaves its slot
                    // null, and a lone survivor wins.
                    ForecastParameters.ForecastModel[] competeModelsBlendTwo = new ForecastParameters.ForecastModel[2];
                    competeModelsBlendTwo[0] = ForecastParameters.ForecastModel.STL_MODELS;
                    competeModelsBlendTwo[1] = ForecastParameters.ForecastModel.ARIMA_MODELS;
                    Forecast[] blendTwo = new Forecast[2];
                    Forecast bestForecastModelBlendTwo = null;
                    for(int eachModel = 0; eachModel < competeModelsBlendTwo.length; eachModel++)
                    {
                        try
                        {
                            blendTwo[eachModel] = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp, interval, competeModelsBlendTwo[eachModel], stlModel, regressionParameters, etsParameters,
                                arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                        }
                        catch(MLException e)
                        {

                        }
                    }
                    if((blendTwo[0] == null) && (blendTwo[1] == null))
                        throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);

                    if(blendTwo[0] == null && blendTwo[1] != null)
                    {
                        bestForecastModelBlendTwo = blendTwo[1];
                    }
                    else if(blendTwo[1] == null && blendTwo[0] != null)
                    {
                        bestForecastModelBlendTwo = blendTwo[0];
                    }
                    else
                    {
                        // Each forecast is the forecastPoints values that follow the first
                        // series.length estimates of its fit.
                        double[] stlForecast = Arrays.copyOfRange(blendTwo[0].getEstimates(), series.length, series.length + forecastPoints);
                        double[] arimaForecast = Arrays.copyOfRange(blendTwo[1].getEstimates(), series.length, series.length + forecastPoints);

                        double trainMean = StatUtils.sum(series) / series.length;
                        double stlMean = StatUtils.sum(stlForecast) / stlForecast.length;
                        double arimaMean = StatUtils.sum(arimaForecast) / arimaForecast.length;

                        double trainVariance = variance(series, trainMean);
                        double stlVariance = variance(stlForecast, stlMean);
                        double arimaVariance = variance(arimaForecast, arimaMean);

                        // A forecast whose sample variance exceeds 1.9 times the training
                        // variance, or is not finite, counts as exploding. Example: training
                        // variance 10 gives a threshold of 19, so an STL variance of 25 against an
                        // ARIMA variance of 5 selects ARIMA. With one forecast point both
                        // variances are NaN, both count as exploding, and RMSE decides.
                        double seriesVarianceThreshold = 1.9 * trainVariance;

                        boolean isSTLExponential = !Double.isFinite(stlVariance) || stlVariance > seriesVarianceThreshold;
                        boolean isARIMAExponential = !Double.isFinite(arimaVariance) || arimaVariance > seriesVarianceThreshold;

                        // Compare by RMSE unless exactly one of the forecasts explodes
                        if(isSTLExponential == isARIMAExponential)
                        {
                            // ARIMA is kept when the RMSEs are equal.
                            bestForecastModelBlendTwo = blendTwo[0].getPerformanceIndicators().getRMSEForComparison() < blendTwo[1].getPerformanceIndicators().getRMSEForComparison() ? blendTwo[0] : blendTwo[1];
                        }
                        else if(!isSTLExponential && isARIMAExponential)
                        {
                            bestForecastModelBlendTwo = blendTwo[0];
                        }
                        else if(isSTLExponential && !isARIMAExponential)
                        {
                            bestForecastModelBlendTwo = blendTwo[1];
                        }

                    }
                    return bestForecastModelBlendTwo;
                }
            // doubleBlend ends
            case LEVEL_SHIFT_FORECAST_MODEL :
                try
                {
                    // The level-shift model is a non-seasonal ARIMA with the HK_Algorithm strategy
                    // and no trend differencing. These settings are made on the caller's
                    // arimaParameters before the fit.
                    arimaParameters.setDoSeasonalARIMA(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm).setTrendDifferencing(false);
                    return arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters);
                }
                catch(MLException lsfmE)
                {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, lsfmE.getLocalizedMessage(), lsfmE);
                }
            // doubleBlend 3 start
            case BLEND_3 :

                {
                    // STL and Exponential Smoothing

                    ForecastParameters.ForecastModel[] competeModelsBlendThree = new ForecastParameters.ForecastModel[2];
                    // Blend 3 pits additive STL against ETS restricted to the listed additive
                    // models. The model list is written into etsParameters on each call, and ETS
                    // wins when the RMSEs are equal.
                    competeModelsBlendThree[0] = ForecastParameters.ForecastModel.STL_MODELS;
                    competeModelsBlendThree[1] = ForecastParameters.ForecastModel.ETS_MODELS;
                    stlModel = ForecastParameters.STLModel.ADDITIVE;
                    Forecast[] blendThree = new Forecast[2];


                    Forecast bestForecastModelBlendThree = null;
                    for(int eachModel = 0; eachModel < competeModelsBlendThree.length; eachModel++)
                    {
                        try
                        {
                            blendThree[eachModel] = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp, interval, competeModelsBlendThree[eachModel], stlModel, regressionParameters,
                                etsParameters.setModels(new ETSModel[]
                                {
                                    ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
                                    ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES
                                }), arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                        }
                        catch(MLException e)
                        {

                        }
                    }
                    if((blendThree[0] == null) && (blendThree[1] == null))
                    {
                        throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                    }

                    else if(blendThree[0] == null && blendThree[1] != null)
                    {
                        bestForecastModelBlendThree = blendThree[1];
                    }
                    else if(blendThree[1] == null && blendThree[0] != null)
                    {
                        bestForecastModelBlendThree = blendThree[0];
                    }
                    else
                        bestForecastModelBlendThree = blendThree[0].getPerformanceIndicators().getRMSEForComparison() < blendThree[1].getPerformanceIndicators().getRMSEForComparison() ? blendThree[0] : blendThree[1];


                    return bestForecastModelBlendThree;

                }


            // doubleBlend 3 stop


            case ANALYTICS_ENSEMBLE_MODEL :
                {

                    // The ensemble chooses up to three candidates by trend and season. Any value
                    // at or below zero restricts ETS to additive forms. Only a strictly positive
                    // series is tested for variance that grows with the level, which decides
                    // between multiplicative and additive STL.
                    boolean ensHasZeroOrNeg = false;
                    for(double eachDouble : series)
                    {
                        if(eachDouble <= 0.0)
                        {
                            ensHasZeroOrNeg = true;
                            break;
                        }
                    }
                    boolean ensUseMultiplicative = !ensHasZeroOrNeg && isMultiplicativeVariance(series);
                    // Seasonal ARIMA is switched on only with at least two full cycles. At
                    // frequency 12, 50 points give 4 cycles, while 20 points give 1 and turn it
                    // off.
                    int frequencyCycles = (isSeasonal && frequency > 0) ? (instants / frequency) : 0;
                    Forecast analyticsModelForecast1 = null;
                    Forecast analyticsModelForecast2 = null;
                    Forecast analyticsModelForecast3 = null;
                    // Each candidate sits in its own try that catches every Exception. A failure
                    // only leaves its slot null, and the other candidates still run.
                    if(hasTrend && isSeasonal)
                    {
                        ETSModel[] hwModels = ensHasZeroOrNeg
                            ? new ETSModel[] {ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES}
                            : ETSParameters.getCombinedModels();
                        try
                        {
                            analyticsModelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(hwModels));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            STLDecomposition stlEns = new STLDecomposition(instants, frequency);
                            analyticsModelForecast2 = ensUseMultiplicative ? stlEns.multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval) : stlEns.additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast3 = arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters.setDoSeasonalARIMA(frequencyCycles >= 2).setTrendDifferencing(false));
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    else if(hasTrend && !isSeasonal)
                    {
                        ETSModel[] trendModels = ensHasZeroOrNeg
                            ? new ETSModel[] {ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.BROWNS_LINEAR_ES}
                            : ETSParameters.getPureTrendModels();
                        try
                        {
                            analyticsModelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(trendModels));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast2 = arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, false, frequency, arimaParameters.setDoSeasonalARIMA(false).setTrendDifferencing(false));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast3 = regressionForecast(dummyTime, series, regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR), false, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    else if(!hasTrend && isSeasonal)
                    {
                        ETSModel[] seasonModels = ensHasZeroOrNeg
                            ? new ETSModel[] {ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES}
                            : new ETSModel[] {
                                ETSModel.SIMPLE_ADDITIVE_SEASON_ES,
                                ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
                            };
                        try
                        {
                            analyticsModelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(seasonModels));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            STLDecomposition stlEns2 = new STLDecomposition(instants, frequency);
                            analyticsModelForecast2 = ensUseMultiplicative ? stlEns2.multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval) : stlEns2.additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast3 = arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters.setDoSeasonalARIMA(frequencyCycles >= 2).setTrendDifferencing(false));
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            analyticsModelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(new ETSModel[] {ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES}));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast2 = arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, false, frequency, arimaParameters.setDoSeasonalARIMA(false).setTrendDifferencing(false));
                        }
                        catch(Exception e)
                        {
                        }
                        try
                        {
                            analyticsModelForecast3 = regressionForecast(dummyTime, series, regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR), false, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        catch(Exception e)
                        {
                        }
                    }

                    // The lowest non-null RMSE wins under strict comparisons, so on equal values
                    // the later candidate is preferred. Example: RMSEs 2.0, 2.0 and 3.0 pick the
                    // second, and 1.0, 2.0 and 0.5 pick the third.
                    final Double analyticsRmse1 = (analyticsModelForecast1 != null) ? analyticsModelForecast1.getPerformanceIndicators().getRMSEForComparison() : null;
                    final Double analyticsRmse2 = (analyticsModelForecast2 != null) ? analyticsModelForecast2.getPerformanceIndicators().getRMSEForComparison() : null;
                    final Double analyticsRmse3 = (analyticsModelForecast3 != null) ? analyticsModelForecast3.getPerformanceIndicators().getRMSEForComparison() : null;

                    if(analyticsRmse1 != null)
                    {
                        if(analyticsRmse2 != null)
                        {
                            if(analyticsRmse3 != null)
                            {
                                return (analyticsRmse1 < (analyticsRmse2 < analyticsRmse3 ? analyticsRmse2 : analyticsRmse3)) ? analyticsModelForecast1 : (analyticsRmse2 < analyticsRmse3 ? analyticsModelForecast2 : analyticsModelForecast3);
                            }
                            return analyticsRmse1 < analyticsRmse2 ? analyticsModelForecast1 : analyticsModelForecast2;
                        }
                        return analyticsModelForecast1;
                    }
                    if(analyticsRmse2 != null)
                    {
                        if(analyticsRmse3 != null)
                        {
                            return analyticsRmse2 < analyticsRmse3 ? analyticsModelForecast2 : analyticsModelForecast3;
                        }
                        return analyticsModelForecast2;
                    }
                    if(analyticsRmse3 != null)
                    {
                        return analyticsModelForecast3;
                    }
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                }
            default :
                {
                    // The default combination runs up to three fits chosen by trend and season.
                    // ETS goes first. If it fails, STL, or a regression when STL fails, takes its
                    // place. The null check after that block keeps the second fit from running
                    // twice when ETS already failed.
                    Forecast modelForecast1 = null;
                    Forecast modelForecast2 = null;
                    Forecast modelForecast3 = null;
                    if(hasTrend)
                    {
                        if(isSeasonal)
                        {
                            try
                            {
                                modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getCombinedModels()));
                            }
                            catch(Exception etsE1)
                            {
                                try
                                {
                                    modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                                }
                                catch(Exception stlE1)
                                {
                                    modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                                }
                            }
                            if(modelForecast2 == null)
                                try
                                {
                                    modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                                }
                                catch(Exception stlE2)
                                {
                                    modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                                }

                            // This regression fit sits outside any try, so its MLException leaves
                            // model instead of being ignored.
                            modelForecast3 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        else
                        {
                            // With a trend and no season only two candidates exist, so the third
                            // slot stays null for the selection below.
                            try
                            {
                                modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(ETSParameters.getPureTrendModels()));
                            }
                            catch(Exception etsE2)
                            {
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                            }
                            if(modelForecast2 == null)
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);

                        }
                    }
                    else
                    {
                        if(isSeasonal)
                        {
                            try
                            {
                                modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getPureSeasonalModels()));
                            }
                            catch(Exception etsE3)
                            {
                                try
                                {
                                    modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                                }
                                catch(Exception stlE3)
                                {
                                    modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                                }
                            }
                            if(modelForecast2 == null)
                                try
                                {
                                    modelForecast2 = new STLDecomposition(instants, frequency).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                                }
                                catch(Exception stlE4)
                                {
                                    modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                                }

                            // The seasonal, trend-free path forces a polynomial regression as the
                            // third candidate. That setting stays on regressionParameters
                            // afterwards.
                            modelForecast3 = regressionForecast(dummyTime, series, regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.POLYNOMIAL), true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        else
                        {

                            try
                            {
                                modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(new ETSModel[] {ETSModel.SIMPLE_ES}));
                            }
                            catch(Exception etsE4)
                            {
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                            }
                            if(modelForecast2 == null)
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);

                            // The ARIMA candidate is not wrapped in a try, so an ARIMA failure
                            // leaves model even when ETS or regression succeeded.
                            modelForecast3 = arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm));
                        }
                    }

                    // Same lowest-RMSE choice as the ensemble, with equal values going to the
                    // later candidate.
                    final Double rmse1 = (modelForecast1 != null) ? modelForecast1.getPerformanceIndicators().getRMSEForComparison() : null;
                    final Double rmse2 = (modelForecast2 != null) ? modelForecast2.getPerformanceIndicators().getRMSEForComparison() : null;
                    final Double rmse3 = (modelForecast3 != null) ? modelForecast3.getPerformanceIndicators().getRMSEForComparison() : null;

                    if(rmse1 != null)
                    {
                        if(rmse2 != null)
                        {
                            if(rmse3 != null)
                            {
                                return (rmse1 < (rmse2 < rmse3 ? rmse2 : rmse3)) ? modelForecast1 : (rmse2 < rmse3 ? modelForecast2 : modelForecast3);
                            }
                            return rmse1 < rmse2 ? modelForecast1 : modelForecast2;
                        }
                        return modelForecast1;
                    }
                    if(rmse2 != null)
                    {
                        if(rmse3 != null)
                        {
                            return rmse2 < rmse3 ? modelForecast2 : modelForecast3;
                        }
                        return modelForecast2;
                    }
                    if(rmse3 != null)
                    {
                        return modelForecast3;
                    }
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                }
        }

    }

    /**
     * Builds a flat forecast in which every past and future value is the mean. The performance
     * indicators therefore compare the flat history with itself. ENSEMBLE_MODEL is reported as
     * REGRESSION_MODELS. STL and ETS results get fit details that match their model.
     */
    private Forecast naiveForecast(double mean, int historicalPoints, int forecastPoints, boolean externalFrequency, long lastTimestamp, long interval, ForecastParameters.ForecastModel forecastModel, ForecastParameters.STLModel stlModel, ETSParameters etsParameters) throws MLException
    {
        int totalDimension = historicalPoints + forecastPoints;
        double[] naiveForecast = new double[totalDimension];
        Arrays.fill(naiveForecast, mean);
        if(forecastModel.equals(ForecastParameters.ForecastModel.ENSEMBLE_MODEL))
            forecastModel = ForecastParameters.ForecastModel.REGRESSION_MODELS;
        Forecast forecastResult = new Forecast(1, forecastModel, new PerformanceIndicators(Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, false, 0), naiveForecast);

        switch (forecastModel)
        {
            case REGRESSION_MODELS :
                break;
            case STL_MODELS :
                return forecastResult.setSTLForecastFitDetails(new STLForecastFitDetails(mean, historicalPoints, stlModel));
            case ETS_MODELS :
                // The reported ETS model is the first configured one, or SIMPLE_ES when none is
                // set, and an external frequency requires it to be seasonal. The fit itself always
                // uses SIMPLE_ES on the flat history, and that model list is written back into
                // etsParameters.
                ETSModel[] etsConfiguredModels = etsParameters.getModels();
                ETSModel etsModelConfigured = ETSParameters.ETSModel.SIMPLE_ES;

                if(etsConfiguredModels != null && etsConfiguredModels.length > 0)
                {
                    etsModelConfigured = etsConfiguredModels[0];
                }
                if(externalFrequency && !ETSParameters.SEASONAL_MODELS.contains(etsModelConfigured))
                {
                    throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                }
                return forecastResult.setETSFitDetails(
                    new ExponentialSmoothing().bestFitETS(Arrays.copyOf(naiveForecast, historicalPoints), etsParameters.setModels(new ETSModel[] {ETSModel.SIMPLE_ES}), forecastPoints).setETSModel(etsModelConfigured));
        }
        return forecastResult;
    }

    /**
     * Fits OLS with time as the only regressor and predicts the next forecastPoints positions.
     * Returns estimates for the rows the fit kept, followed by the forecast. A degree without a
     * regression model is refused. For ensemble use, series shorter than 18 points are limited to
     * non-polynomial models, which is written into regressionParameters.
     */
    private Forecast regressionForecast(double time[], double series[], OLSRegressionParameters regressionParameters, boolean isEnsembleModel, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException
    {
        LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
        if(regressionParameters.getDegree() != null && (regressionModels == null || regressionModels.isEmpty()))
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4061, Confirm regressionModel as Polynomial - degree is specified !", null);
        }

        int instants = time.length;
        if(isEnsembleModel && instants < 18)
        {
            regressionParameters.setRegressionModels(OLSRegressionParameters.NON_POLYNOMIAL_MODELS);
        }
        double independentVariables[][] = new double[instants][1];
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            independentVariables[eachInstant][0] = time[eachInstant];
        }
        com.norvatia.ml.algo.regression.ols.QueryResult regressionFit = new FitRegressionModel().fit(series, independentVariables, regressionParameters);

        // Forecast positions continue after the last row: 20 instants and 3 points give 21, 22 and
        // 23.
        double predictFor[] = new double[forecastPoints];
        for(int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++)
        {
            predictFor[eachForecastPoint] = ((instants + eachForecastPoint) + 1);
        }
        double regressionForecast[] = MathUtils.fourDecimalFormat(new ComputePredictions().predict(predictFor, regressionFit));
        double pastPredictions[] = regressionFit.getPredictions();
        // Rows the fit dropped are listed in removals and left out of the actuals used for the
        // indicators. The loop walks the list in step with the rows, so the list must be
        // ascending. Example: 5 rows with removals [1, 3] keep rows 0, 2 and 4.
        int removals[] = regressionFit.getRemovals();
        int removalsDimension = removals.length;
        int workingDimension = instants - removalsDimension;
        double seriesAfterRemovals[] = new double[workingDimension];

        double finalPredictions[] = new double[workingDimension + forecastPoints];

        if(workingDimension == instants)
        {
            System.arraycopy(series, 0, seriesAfterRemovals, 0, instants);
        }
        else
        {
            int eachRemoval = 0;
            int afterRemovalIndex = 0;

            for(int eachInstant = 0; eachInstant < instants; eachInstant++)
            {
                if(eachRemoval < removalsDimension && removals[eachRemoval] == eachInstant)
                {
                    eachRemoval++;
                }
                else
                {
                    seriesAfterRemovals[afterRemovalIndex] = series[eachInstant];
                    afterRemovalIndex++;
                }
            }
        }

        for(int eachInstant = 0; eachInstant < workingDimension; eachInstant++)
        {
            finalPredictions[eachInstant] = MathUtils.fourDecimalFormat(pastPredictions[eachInstant]);
        }

        System.arraycopy(regressionForecast, 0, finalPredictions, workingDimension, forecastPoints);

        // The coefficient count goes to PerformanceIndicators in the same position where the
        // frequency-domain fit passes its estimated parameter count.
        return new Forecast(frequency, ForecastParameters.ForecastModel.REGRESSION_MODELS, new PerformanceIndicators(seriesAfterRemovals, finalPredictions, false, regressionFit.getCoefficients().length),
            finalPredictions).setRegressionFitDetails(regressionFit);
    }

    private Forecast fDomainForecast(double series[], FrequencyDomainOperations fDomain, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException
    {
        // The fDomain handed in is null for a given frequency and holds the detrended series
        // when a trend was found, so the forecast is rebuilt on the series itself.
        fDomain = new FrequencyDomainOperations(series, true);
        // The inverse-FFT output is rounded to two decimals and serves both as the estimates and,
        // against the series, as the input for the performance indicators.
        double ifftForecast[] = DoubleStream.of(fDomain.ifftForecast(forecastPoints)).map(value -> MathUtils.twoDecimalFormat(value)).toArray();
        return new Forecast(frequency, ForecastParameters.ForecastModel.FREQUENCY_DOMAIN_MODEL, new PerformanceIndicators(series, ifftForecast, true, fDomain.getEstimatedParametersCount()), ifftForecast);
    }

    /**
     * Aligns the ETS model list and frequency with the season found, then runs bestFitETS and
     * wraps its estimate and indicators. With frequency -1, a single seasonal model and exactly
     * the pure seasonal list are refused. The full model list is narrowed to pure trend models.
     */
    private Forecast etsForecast(double series[], int forecastPoints, long lastTimestamp, long interval, boolean externalFrequency, int frequency, ETSParameters etsParameters) throws MLException
    {
        ETSModel[] etsModels = etsParameters.getModels();
        boolean multipleModels = etsParameters.getModels().length > 1;

        if(frequency == -1)
        {
            if((etsModels.length == 1) && ETSParameters.SEASONAL_MODELS.contains(etsModels[0]))
            {
                throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
            }
            if(Arrays.equals(etsModels, ETSParameters.getPureSeasonalModelsWithoutSimpleES()))
            {
                throw new MLException(StatusCode.BAD_REQUEST, "4017, Series validated as non-seasonal, pure seasonal models not applicable !", null);
            }
            if(Arrays.equals(etsModels, ETSParameters.ETSModel.values()))
            {
                etsParameters.setModels(ETSParameters.getPureTrendModels());
            }

        }
        else
        {
            // With a frequency, the season length goes to ETS when several models are tried, when
            // one model was given an external frequency, or when the single model is seasonal.
            // Several models with an external frequency need at least one seasonal model among
            // them. Otherwise the call fails as not applicable.
            if(multipleModels)
            {
                boolean applicable = false;
                for(ETSModel eachModel : etsModels)
                {
                    if(ETSParameters.SEASONAL_MODELS.contains(eachModel))
                    {
                        applicable = true;
                    }
                }
                if(!applicable && externalFrequency)
                {
                    throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
                }
                etsParameters.setFrequency(frequency);
            }
            else if((etsModels.length == 1) && externalFrequency)
            {
                etsParameters.setFrequency(frequency);
            }
            else if(ETSParameters.SEASONAL_MODELS.contains(etsModels[0]))
            {
                etsParameters.setFrequency(frequency);
            }
        }

        ETSFitDetails etsFitDetails = new ExponentialSmoothing().bestFitETS(series, etsParameters, forecastPoints);
        double etsEstimate[] = etsFitDetails.getEstimate();
        return new Forecast(frequency, ForecastParameters.ForecastModel.ETS_MODELS, etsFitDetails.getPerformanceIndicators(), etsEstimate).setETSFitDetails(etsFitDetails);
    }

    private Forecast arimaForecast(double series[], int forecastPoints, long lastTimestamp, long interval, boolean externalFrequency, boolean isSeasonal, int frequency, ARIMAParameters arimaParameters) throws MLException
    {

        // An external positive frequency is refused when seasonal ARIMA is off, because the fit
        // would ignore it.
        if(!arimaParameters.isDoSeasonalARIMA() && externalFrequency && frequency > 0)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
        }
        ARIMAControls[] seasonalARIMAControls = arimaParameters.getSeasonalARIMAControls();
        ARIMAControls[] maxSeasonalARIMAControls = arimaParameters.getMaxSeasonalARIMAControls();
        if(arimaParameters.isDoSeasonalARIMA())
        {
            // A single seasonal control with lag 1 has its lag replaced by the frequency, so with
            // frequency 12 it becomes 12. A non-seasonal series is refused, with a message asking
            // for an explicit lag. The maximum controls follow the same rule.
            if((seasonalARIMAControls != null && seasonalARIMAControls.length == 1 && seasonalARIMAControls[0].getLag() == 1))
            {
                if(!isSeasonal)
                    throw new MLException(StatusCode.BAD_REQUEST, "4129, Series does not exhibit any proper frequency. Set intended lag in seasonalARIMAControls !", null);
                seasonalARIMAControls[0].setLag(frequency);
            }
            if((maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length == 1 && maxSeasonalARIMAControls[0].getLag() == 1))
            {
                if(!isSeasonal)
                    throw new MLException(StatusCode.BAD_REQUEST, "4130, Series does not exhibit any proper freqeuncy. Set intended lag in maxSeasonalARIMAControls !", null);
                maxSeasonalARIMAControls[0].setLag(frequency);
            }
            // Default seasonal controls are created only when none were given, a season exists
            // (detected or given) and the frequency is above 1.
            if(arimaParameters.getSeasonalARIMAControls() == null && arimaParameters.getMaxSeasonalARIMAControls() == null && (externalFrequency || isSeasonal) && frequency > 1)
            {
                arimaParameters.setSeasonalARIMAControls(new ARIMAControls[]
                {
                    new ARIMAControls().setLag(frequency)
                });
            }
        }

        // fitARIMA receives the parameters as updated above. Its forecasts array is used as the
        // full estimate series of the result.
        ARIMAFitDetails arimaFitDetails = new ARIMA().fitARIMA(series, arimaParameters, forecastPoints);
        double arimaEstimate[] = arimaFitDetails.getForecasts();
        return new Forecast(frequency, ForecastParameters.ForecastModel.ARIMA_MODELS, arimaFitDetails.getPerformanceIndicators(), arimaEstimate).setArimaFitDetails(arimaFitDetails);
    }

    /**
     * Rewrites the forecast points under the output rules and builds per-timestamp bands from the
     * flat prediction margins for every confidence level. Forecast keys are lastTimestamp plus
     * interval times the step: last 1000 with interval 60 gives 1060, 1120 and so on. Margin index
     * eachPoint minus 1 belongs to step eachPoint. A count and a percentage together are refused.
     */
    protected void frameAdaptiveThresholds(Forecast forecastResult, ForecastParameters parameters) throws MLException
    {
        boolean suppressNegatives = parameters.isSuppressNegatives();
        boolean isCount = parameters.isCount();
        boolean isPercentage = parameters.isPercentage();
        boolean reportAsInteger = parameters.reportAsInteger();
        long lastTimestamp = forecastResult.getLastTimestamp();
        long interval = forecastResult.getInterval();
        if(isCount && isPercentage)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
        }
        JSONObject forecasts = forecastResult.getForecast();
        JSONObject predictionMargins = forecastResult.getPerformanceIndicators().getFlatPredictionMargins();
        JSONObject adaptiveThresholds = new JSONObject();
        JSONObject eachInstantThresholds = null;
        int forecastDimension = forecasts.length();
        String eachResultantTimestamp = null;
        double eachPrediction = 0.0;
        double eachFlatMargin = 0.0;
        double processedPrediction = 0.0;
        double lower = 0.0;
        double upper = 0.0;
        for(int eachPoint = 1; eachPoint <= forecastDimension; eachPoint++)
        {
            eachResultantTimestamp = String.valueOf((lastTimestamp + (interval * eachPoint)));
            // eachPrediction keeps the raw value; the bands below are built around the clamped
            // point, so the point always lies within them.
            eachPrediction = processedPrediction = forecasts.getDouble(eachResultantTimestamp);
            if(suppressNegatives && processedPrediction < 0.0)
            {
                processedPrediction = 0.0;
            }
            // A count clamps the point at zero even without suppressNegatives. A percentage clamps
            // it to the range -100 to 100.
            if(isCount)
            {
                processedPrediction = ((processedPrediction < 0.0) ? 0.0 : processedPrediction);
            }
            if(isPercentage)
            {
                processedPrediction = ((processedPrediction > 100.0) ? 100.0 : ((processedPrediction < -100.0) ? -100.0 : processedPrediction));
            }

            // Integer output uses Math.round; otherwise the point is rounded to two decimals.
            processedPrediction = reportAsInteger ? Math.round(processedPrediction) : MathUtils.twoDecimalFormat(processedPrediction);
            forecasts.put(eachResultantTimestamp, processedPrediction);
            eachInstantThresholds = new JSONObject();
            for(String eachConfidenceLevel : predictionMargins.keySet())
            {
                eachFlatMargin = predictionMargins.getJSONArray(eachConfidenceLevel).getDouble(eachPoint - 1);
                lower = processedPrediction - eachFlatMargin;
                upper = processedPrediction + eachFlatMargin;
                // Example: a prediction of -3 with margin 5 and suppressNegatives gives a point of
                // 0 and a band of [0, 5].
                if(suppressNegatives)
                {
                    lower = ((lower < 0.0) ? 0.0 : lower);
                    upper = ((upper < 0.0) ? 0.0 : upper);
                }
                if(isCount)
                {
                    lower = ((lower < 0.0) ? 0.0 : lower);
                }
                // For percentages the lower edge is clamped to the range -100 to 100, but the
                // upper edge only from above.
                if(isPercentage)
                {
                    lower = ((lower > 100.0) ? 100.0 : ((lower < -100.0) ? -100.0 : lower));
                    upper = ((upper > 100.0) ? 100.0 : upper);
                }
                // Integer bands widen outward with floor and ceiling, so rounding never narrows
                // them: 2.3 to 7.6 becomes 2 to 8.
                if(reportAsInteger)
                {
                    lower = Math.floor(lower);
                    upper = Math.ceil(upper);
                }
                else
                {
                    lower = MathUtils.twoDecimalFormat(lower);
                    upper = MathUtils.twoDecimalFormat(upper);
                }
                eachInstantThresholds.put(eachConfidenceLevel, new JSONObject().put("l", lower).put("u", upper));
            }
            adaptiveThresholds.put(eachResultantTimestamp, eachInstantThresholds);
        }
        forecastResult.setForecast(forecasts).setAdaptiveThresholds(adaptiveThresholds);
        // Thresholds are marked as worth considering only when the standard deviation of the
        // refined history exceeds the configured cut-off.
        forecastResult.setConsiderAdaptiveThresholds((new BasicStatistics(forecastResult.getRefinedSeries()).getStandardDeviation() > parameters.getStdevCutOff()));
    }

    /**
     * Applies the output rules to the forecast array in place and returns it. Both callers pass a
     * new copy of the estimates tail. Negative suppression runs first. Then
     * PostProcess.postProcessValue handles count, percentage, integer and bounds for each point,
     * rounded to four decimals.
     */
    private double[] postProcess(double forecast[], double refinedSeriesStdDev, ForecastParameters.ForecastModel forecastModel, ForecastParameters parameters) throws MLException
    {

        boolean isCount = parameters.isCount();
        boolean isPercentage = parameters.isPercentage();
        boolean reportAsInteger = parameters.reportAsInteger();
        int forecastPoints = forecast.length;
        PostProcess.checkPostProcessConfigurations(isCount, isPercentage);
        Double upperBound = parameters.getUpperBound();
        Double lowerBound = parameters.getLowerBound();

        if(parameters.isSuppressNegatives())
        {
            // For the level-shift model with more than five points, a detected trend is removed
            // without rescaling or intercept before negatives are cut.
            if(parameters.isDetectLevelShift() && forecastModel.equals(ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) && forecastPoints > 5)
            {
                TrendHandler handler = new TrendHandler(forecast, false);
                forecast = handler.isTrendDetected() ? handler.detrendWithoutScalingAndIntercept(forecast) : forecast;
            }
            if(parameters.isFluctuateForecast() && forecastModel.equals(ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL))

            {
                double estimatesStdDev = new BasicStatistics(forecast).getStandardDeviation();
                // A level-shift forecast much flatter than the history, with a standard deviation
                // under 0.6 of the history's, gets normal noise with a third of the history's
                // deviation. Example: a history deviation of 9 triggers below 5.4 and adds noise
                // with deviation 3. The fixed seed gives the same noise on every call.
                if(estimatesStdDev < 0.6 * refinedSeriesStdDev)
                {
                    if(refinedSeriesStdDev != 0)
                    {
                        NormalDistribution noiseDistribution = new NormalDistribution(0.0, refinedSeriesStdDev / 3);
                        noiseDistribution.reseedRandomGenerator(12345);
                        for(int eachIndex = 0; eachIndex < forecastPoints; eachIndex++)
                        {
                            forecast[eachIndex] += noiseDistribution.sample();
                        }
                    }
                }
            }
            // Any point still negative after trend removal and noise is set to zero.
            for(int eachIndex = 0; eachIndex < forecastPoints; eachIndex++)
            {
                if(forecast[eachIndex] < 0)
                {
                    forecast[eachIndex] = 0;
                }
            }
        }

        for(int eachIndex = 0; eachIndex < forecastPoints; eachIndex++)
        {
            forecast[eachIndex] = MathUtils.fourDecimalFormat(PostProcess.postProcessValue(forecast[eachIndex], isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
        }

        return forecast;
    }

    /**
     * Compares each held-out query row with the forecast at the matching step. A cell is flagged
     * when it lies outside the 70.0 flat margin and also deviates by more than the configured
     * percentage. Returns one entry per timestamp with anomalies, and stores every query row,
     * flagged cells replaced by the prediction, on parameters. Any exception is caught by the
     * caller.
     */
    private JSONArray getAnomalyProfile(ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<String> queryData, ForecastParameters parameters, List<Integer> forecastValidVariables)
    {
        int instants = queryData.size();
        int columnsToForecast = queryData.get(0).split(",", -1).length - 1;
        int validIndexSize = forecastValidVariables.size();
        // At least one recent point is always used for contextual significance, even when the
        // configured count is zero or negative.
        int recentPoints = Math.max(1, parameters.getRecentPoints());
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();
        for(int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++)
            separateColumns.add(new ArrayList<Double>());
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            String[] eachDataPoint = queryData.get(eachInstant).split(",", -1);
            timestamps.add(Long.parseLong(eachDataPoint[0]));
            for(int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++)
            {
                // Unlike the training parse, a non-numeric cell here throws NumberFormatException,
                // which the caller turns into the fixed anomaly-profile message.
                if(eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn]))
                    separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
                else
                    separateColumns.get(eachColumn - 1).add(null);
            }
        }

        JSONArray deepExplanations = new JSONArray();
        List<String> anomalyReplacedQueryPoints = new ArrayList<String>();
        String[][] replacedPoints = new String[instants][columnsToForecast + 1];

        // Each profiled column's forecast, statistics, margins and history buffer are cached once.
        // Index i of these arrays refers to column forecastValidVariables.get(i), not to column i.
        Forecast[] forecasts = new Forecast[validIndexSize];
        BasicStatistics[] statisticsCache = new BasicStatistics[validIndexSize];
        long[] lastTimestamps = new long[validIndexSize];
        long[] intervals = new long[validIndexSize];
        JSONArray[] anomalyMargins = new JSONArray[validIndexSize];
        double[][] seriesWithQuery = new double[validIndexSize][];
        int[] pastDataCounts = new int[validIndexSize];

        for(int eachVariableIndex = 0; eachVariableIndex < validIndexSize; eachVariableIndex++)
        {
            int eachColumn = forecastValidVariables.get(eachVariableIndex);
            Forecast forecast = forecastResults.get(eachColumn);
            forecasts[eachVariableIndex] = forecast;
            statisticsCache[eachVariableIndex] = statistics.get(eachColumn);
            lastTimestamps[eachVariableIndex] = forecast.getLastTimestamp();
            intervals[eachVariableIndex] = forecast.getInterval();
            // Margins are read under the key "70.0", the string form of 70.0, with one value per
            // forecast step.
            anomalyMargins[eachVariableIndex] = forecast.getPerformanceIndicators().getFlatPredictionMargins().getJSONArray(String.valueOf(70.0));

            double[] refinedSeries = forecast.getRefinedSeries();
            pastDataCounts[eachVariableIndex] = refinedSeries.length;
            // combined holds the refined history followed by room for the query values, which are
            // filled in as the loop moves forward.
            double[] combined = new double[refinedSeries.length + instants];
            System.arraycopy(refinedSeries, 0, combined, 0, refinedSeries.length);
            seriesWithQuery[eachVariableIndex] = combined;
        }

        // Query row k, counted from 1, is matched to the forecast timestamp lastTimestamp plus
        // interval times k, whatever timestamp the row carries. With last 1000 and interval 60 the
        // third query row reads key 1180. A missing key throws, and the caller catches it.
        for(int eachQueryValue = 1; eachQueryValue <= instants; eachQueryValue++)
        {
            int queryIndex = eachQueryValue - 1;
            int anomalyCount = 0;
            int upperAnomaly = 0;
            int lowerAnomaly = 0;
            HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<>();
            HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<>();

            String[] queryRow = queryData.get(queryIndex).split(",", -1);
            // Cells of columns not profiled (failed ones) stay as given, blank in a malformed row.
            replacedPoints[queryIndex] = (queryRow.length == columnsToForecast + 1) ? queryRow : ",".repeat(columnsToForecast).split(",", -1);
            replacedPoints[queryIndex][0] = String.valueOf(timestamps.get(queryIndex));
            for(int eachVariableIndex = 0; eachVariableIndex < validIndexSize; eachVariableIndex++)
            {
                int eachColumn = forecastValidVariables.get(eachVariableIndex);
                Forecast forecast = forecasts[eachVariableIndex];
                BasicStatistics columnStatistics = statisticsCache[eachVariableIndex];

                Double queryValue = separateColumns.get(eachColumn).get(queryIndex);
                String eachResultantTimestamp = String.valueOf(lastTimestamps[eachVariableIndex] + (intervals[eachVariableIndex] * eachQueryValue));
                double eachPrediction = forecast.getForecast().getDouble(eachResultantTimestamp);
                // A blank query cell is never flagged: the prediction stands in for it and the replaced cell stays blank.
                double actualValue = (queryValue == null) ? eachPrediction : queryValue;
                double eachFlatMargin = anomalyMargins[eachVariableIndex].getDouble(queryIndex);
                double lower = eachPrediction - eachFlatMargin;
                double upper = eachPrediction + eachFlatMargin;

                // Example: prediction 50, margin 5 and actual 60 lie outside 45 to 55 with a
                // deviation of 20%. With a threshold of 10 the cell is an upper anomaly, and its
                // replaced value becomes "50.0".
                double deviationPercentage = ((actualValue - eachPrediction) / eachPrediction) * 100;
                double absoluteDeviationPercentage = Math.abs(deviationPercentage);

                // Updating query value to series
                double[] combined = seriesWithQuery[eachVariableIndex];
                int currentPos = pastDataCounts[eachVariableIndex] + queryIndex;
                // The actual value, not its replacement, goes into the history buffer. Later
                // windows therefore see earlier anomalies as observed.
                combined[currentPos] = actualValue;

                // Anomaly Check with point replacement
                if(((actualValue > upper) || (actualValue < lower)) && (absoluteDeviationPercentage > parameters.getDeviationPercentage()))
                {
                    Map<String, Double> anomalyDetails = new LinkedHashMap<String, Double>();
                    anomalyDetails.put("Expected", eachPrediction);
                    anomalyDetails.put("Actual", actualValue);
                    anomalyDetails.put("Difference", Math.abs(eachPrediction - actualValue));

                    // With a zero prediction the percentage is taken against the column's training
                    // standard deviation instead. Actual 4 with deviation 2 gives |(0 - 4) / 2| ×
                    // 100 = 200. With deviation 0 the actual value itself is reported.
                    if(eachPrediction == 0)
                    {
                        double deviation = 0;
                        if(columnStatistics.getStandardDeviation() == 0)
                        {
                            deviation = actualValue;
                        }
                        else
                        {
                            deviation = ((eachPrediction - actualValue) / (eachPrediction + columnStatistics.getStandardDeviation())) * 100;
                        }
                        anomalyDetails.put("DeviationPercentage", Math.abs(deviation));
                    }
                    else
                        anomalyDetails.put("DeviationPercentage", absoluteDeviationPercentage);
                    // The window covers up to recentPoints values before the current one, plus the
                    // current one. With recentPoints 3 at position 100 it copies positions 97 to
                    // 100.
                    int windowStart = Math.max(0, currentPos - recentPoints);
                    double contextualSignificance = 0.0;
                    if(windowStart < currentPos)
                    {
                        contextualSignificance = BasicStatistics.getContextualSignificance(Arrays.copyOfRange(combined, windowStart, currentPos + 1));
                    }
                    anomalyDetails.put("ContexualSignificance", contextualSignificance);
                    anomalyDetails.put("ConfidenceScore", BasicStatistics.getConfidenceScore(contextualSignificance));
                    anomalyDetails.put("recentPastPoints", (double) recentPoints);
                    if(actualValue > eachPrediction)
                    {
                        upperAnomalies.put(String.valueOf(eachColumn + 1), anomalyDetails);
                        upperAnomaly++;
                    }
                    else if(actualValue < eachPrediction)
                    {
                        lowerAnomalies.put(String.valueOf(eachColumn + 1), anomalyDetails);
                        lowerAnomaly++;
                    }
                    anomalyCount++;

                    replacedPoints[queryIndex][eachColumn + 1] = String.valueOf(eachPrediction);
                }
                else
                {
                    replacedPoints[queryIndex][eachColumn + 1] = (queryValue == null) ? "" : String.valueOf(actualValue);
                }
            }
            // Only rows with at least one anomaly appear, each keyed by its timestamp.
            // upperAnomalies and lowerAnomalies are present only when they are not empty, and
            // inside them cells are keyed by 1-based column.
            if(anomalyCount > 0)
            {
                JSONObject anomaly = new JSONObject();
                if(upperAnomaly == 0)
                {
                    anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }
                else if(lowerAnomaly == 0)
                {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
                }
                else
                {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }

                deepExplanations.put(new JSONObject().put(String.valueOf(timestamps.get(queryIndex)), anomaly));
            }
        }

        // Every query row, replaced or not, is joined back into a comma-separated line and stored
        // on parameters in query order.
        for(String[] eachValue : replacedPoints)
            anomalyReplacedQueryPoints.add(String.join(",", eachValue));
        parameters.setanomalyReplacedQueryPoints(anomalyReplacedQueryPoints);
        return deepExplanations;
    }

    /**
     * Flags training points whose actual value falls outside a 70.0-level flat margin around the
     * in-sample estimate and deviates by more than the configured percentage. The margins come
     * from getFlatPredictionMarginEstimates on each column's own fit, not from the forecast
     * margins.
     */
    private JSONArray getAnomalyProfileOnTrain(ArrayList<ArrayList<Double>> data, ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<Long> timeStamp, ForecastParameters parameters, List<Integer> forecastValidVariables) throws MLException
    {
        JSONArray deepExplanations = new JSONArray();
        int instants = data.get(0).size();
        int columnsToAnomalyProfile = forecastValidVariables.size();
        double[][] actualSeries = new double[columnsToAnomalyProfile][];
        double[][] estimates = new double[columnsToAnomalyProfile][];
        double[][] flatPredictionMargins = new double[columnsToAnomalyProfile][];
        Forecast[] forecasts = new Forecast[columnsToAnomalyProfile];
        BasicStatistics[] statisticsCache = new BasicStatistics[columnsToAnomalyProfile];

        for(int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++)
        {
            int eachColumn = forecastValidVariables.get(eachIndex);
            Forecast forecast = forecastResults.get(eachColumn);
            forecasts[eachIndex] = forecast;
            statisticsCache[eachIndex] = statistics.get(eachColumn);
            // With anomaly smoothing requested, the actuals are rebuilt from the raw column
            // through RefineTimeSeries instead of being taken from the fit's refined series.
            if(parameters.isSmoothenAnomalies())
                actualSeries[eachIndex] = new RefineTimeSeries(timeStamp, data.get(eachColumn), parameters.getInterval(), false).getSeries();
            else
                actualSeries[eachIndex] = forecast.getRefinedSeries();
            // The estimates include the forecast tail, so they are cut to the history length
            // before the margins are computed.
            estimates[eachIndex] = Arrays.copyOfRange(forecast.getEstimates(), 0, actualSeries[eachIndex].length);
            flatPredictionMargins[eachIndex] = getFlatPredictionMarginEstimates(actualSeries[eachIndex], estimates[eachIndex]);
        }
        // The arrays follow the refined grid (gaps filled, duplicates merged), not the raw rows;
        // its timestamps run back from the last one by the interval.
        instants = actualSeries[0].length;

        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            int anomalyCount = 0;
            int upperAnomaly = 0;
            int lowerAnomaly = 0;
            HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<>();
            HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<>();
            for(int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++)
            {
                int eachColumn = forecastValidVariables.get(eachIndex);
                double eachActualValue = actualSeries[eachIndex][eachInstant];
                double eachPrediction = estimates[eachIndex][eachInstant];
                double eachFlatMargin = flatPredictionMargins[eachIndex][eachInstant];
                double lower = eachPrediction - eachFlatMargin;
                double upper = eachPrediction + eachFlatMargin;
                double deviationPercentage = ((eachActualValue - eachPrediction) / eachPrediction) * 100;
                double absoluteDeviationPercentage = Math.abs(deviationPercentage);

                // Anomaly Check with margin
                if(((eachActualValue > upper) || (eachActualValue < lower)) && (absoluteDeviationPercentage > parameters.getDeviationPercentage()))
                {
                    Map<String, Double> anomalyDetails = new LinkedHashMap<String, Double>();
                    anomalyDetails.put("Expected", eachPrediction);
                    anomalyDetails.put("Actual", eachActualValue);
                    anomalyDetails.put("Difference", Math.abs(eachPrediction - eachActualValue));
                    if(eachPrediction == 0)
                    {
                        double deviation = 0;
                        if(statisticsCache[eachIndex].getStandardDeviation() == 0)
                        {
                            deviation = eachActualValue;
                        }
                        else
                        {
                            deviation = ((eachPrediction - eachActualValue) / (eachPrediction + statisticsCache[eachIndex].getStandardDeviation())) * 100;
                        }
                        anomalyDetails.put("DeviationPercentage", Math.abs(deviation));
                    }
                    else
                        anomalyDetails.put("DeviationPercentage", absoluteDeviationPercentage);
                    double contextualSignificance = 0.0;
                    // The window holds min(recentPoints, eachInstant) earlier points plus the
                    // current one. The first instant has no past, keeps a significance of 0 and
                    // reports one recent point.
                    int recentPoints = 1;
                    if(eachInstant > 0)
                    {
                        recentPoints = Math.max(1, Math.min(parameters.getRecentPoints(), eachInstant));
                        int recentPastStart = eachInstant - recentPoints;
                        double[] recentPast = Arrays.copyOfRange(actualSeries[eachIndex], recentPastStart, eachInstant + 1);
                        contextualSignificance = BasicStatistics.getContextualSignificance(recentPast);
                    }
                    anomalyDetails.put("ContexualSignificance", contextualSignificance);
                    anomalyDetails.put("ConfidenceScore", BasicStatistics.getConfidenceScore(contextualSignificance));
                    anomalyDetails.put("recentPastPoints", (double) recentPoints);
                    if(eachActualValue > eachPrediction)
                    {
                        upperAnomalies.put(String.valueOf(eachColumn + 1), anomalyDetails);
                        upperAnomaly++;
                    }
                    else if(eachActualValue < eachPrediction)
                    {
                        lowerAnomalies.put(String.valueOf(eachColumn + 1), anomalyDetails);
                        lowerAnomaly++;
                    }
                    anomalyCount++;
                }
            }
            if(anomalyCount > 0)
            {
                JSONObject anomaly = new JSONObject();
                if(upperAnomaly == 0)
                {
                    anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }
                else if(lowerAnomaly == 0)
                {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
                }
                else
                {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }
                // Timestamps are counted back from the last one on the first profiled column's
                // grid. Last 1000, interval 10 and 5 instants label instant 0 as 960 and instant 4
                // as 1000.
                deepExplanations.put(new JSONObject().put(String.valueOf(forecasts[0].getLastTimestamp() - forecasts[0].getInterval() * (instants - 1 - eachInstant)), anomaly));
            }
        }
        return deepExplanations;
    }

    /**
     * Predict by Flat Prediction Margin Method
     *
     * @param timeSeries input timeseries data
     * @param estimate estimates fitted to the series
     * @return An array of prediction interval value
     * @throws MLException
     */
    private double[] getFlatPredictionMarginEstimates(double[] timeSeries, double[] estimate) throws MLException
    {
        if(estimate.length != timeSeries.length)
        {
            throw new MLException("estimate length should be equal to that of timeSeries", null);
        }
        Map<Double, Double> intervalMultipliers = new HashMap<>();
        intervalMultipliers.put(70.0, 1.04);
        intervalMultipliers.put(75.0, 1.15);
        intervalMultipliers.put(80.0, 1.28);
        intervalMultipliers.put(85.0, 1.44);
        intervalMultipliers.put(90.0, 1.64);
        intervalMultipliers.put(95.0, 1.96);
        intervalMultipliers.put(99.0, 2.58);

        TimeSeriesUtils.preCheckFiniteness(estimate, 0);
        int instants = timeSeries.length;
        double sumOfSquaredErrors = 0;
        double error = 0;
        BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
        BasicStatistics estimateStatistics = new BasicStatistics(estimate);
        
        // If either the actuals or the estimates are constant, every margin stays zero.
        boolean zeroVariance = timeSeriesStatistics.isZeroVariance() || estimateStatistics.isZeroVariance();
        
        double actualsMean = timeSeriesStatistics.getMean();
        double totalSumOfSquares = 0;

        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            error = (estimate[eachInstant] - timeSeries[eachInstant]);
            totalSumOfSquares += Math.pow((timeSeries[eachInstant] - actualsMean), 2.0);
            sumOfSquaredErrors += (error * error);
        }

        // Each margin is sqrt(mse × (1 + (estimate − mean)² / total sum of squares)) times the
        // 70.0 multiplier, rounded to two decimals. Example: actuals 1, 2, 3, 4 and estimates 1,
        // 2, 3, 5 give mse 0.25 and a total of 5. The last point has factor 6.25 / 5 = 1.25, sigma
        // 0.75 and margin 0.78. A non-finite sigma becomes 0.
        double mse = MathUtils.fourDecimalFormat(sumOfSquaredErrors / instants);
        double[] flatPredictionStdev = new double[instants];
        double stdErrorFactor = 0;
        double flatPredictionSigma = 0;

        if(!zeroVariance)
        {
            for(int eachPrediction = 0; eachPrediction < instants; eachPrediction++)
            {
                stdErrorFactor = Math.pow((estimate[eachPrediction] - actualsMean), 2.0) / totalSumOfSquares;
                flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
                flatPredictionStdev[eachPrediction] = Double.isFinite(flatPredictionSigma) ? flatPredictionSigma : 0;
            }
        }
        return MatrixUtils.createRealVector(flatPredictionStdev)
            .mapMultiply(intervalMultipliers.get(70.0)).mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray();
    }


    /**
     * Forecasts each past regressor forecastPoints steps ahead with Blend 2 and an unlimited
     * horizon, returning one row per regressor. The series timestamps are reused when their count
     * equals the regressor length. Otherwise the timestamps 1 to n are used.
     */
    private double[][] forecastFutureExogenousVariables(double[][] pastExogenousVariables, int forecastPoints, ArrayList<Long> endogTimestamps) throws MLException
    {
        int regressorCount = pastExogenousVariables.length;
        int sampleSize = pastExogenousVariables[0].length;


        ArrayList<Long> timestampsForExogForecast;
        if(endogTimestamps != null && endogTimestamps.size() == sampleSize)
        {
            timestampsForExogForecast = endogTimestamps;
        }
        else
        {
            timestampsForExogForecast = new ArrayList<>(sampleSize);
            for(int eachDummyTime = 1; eachDummyTime <= sampleSize; eachDummyTime++)
            {
                timestampsForExogForecast.add((long) eachDummyTime);
            }
        }

        double[][] forecastedFutureExog = new double[regressorCount][forecastPoints];

        for(int eachRegressor = 0; eachRegressor < regressorCount; eachRegressor++)
        {
            ArrayList<Double> regressorSeries = new ArrayList<>(sampleSize);
            for(double val : pastExogenousVariables[eachRegressor])
            {
                regressorSeries.add(val);
            }
            Forecast regressorForecast = this.forecast(new ArrayList<Long>(timestampsForExogForecast), regressorSeries, new ForecastParameters().setAllowUnlimitedForecast(true).setForecast(forecastPoints)
                .setForecastModels(new ForecastModel[] {ForecastModel.BLEND_2}));

            int refinedSeriesLength = regressorForecast.getRefinedSeries().length;
            // The future values are the estimates after the refined history length.
            forecastedFutureExog[eachRegressor] = Arrays.copyOfRange(regressorForecast.getEstimates(),refinedSeriesLength,regressorForecast.getEstimates().length);
        }

        return forecastedFutureExog;
    }

    // Box-Cox lambda search; a best lambda of 0.5 or below suggests variance growing with the level
    private static boolean isMultiplicativeVariance(double[] series)
    {
        // Fewer than three values are never judged multiplicative.
        if(series == null || series.length < 3)
        {
            return false;
        }

        int seriesLength = series.length;
        double minValue = series[0];
        for(double eachValue : series)
        {
            if(eachValue < minValue)
            {
                minValue = eachValue;
            }
        }
        // Values are shifted to be positive before taking logarithms: a minimum of -3 gives shift
        // 4, and a minimum of 0 gives 1. The ensemble calls this only for strictly positive
        // series, where the shift is 0.
        final double shift = minValue <= 0 ? Math.abs(minValue) + 1.0 : 0.0;

        double sumLogY = 0.0;
        for(double eachValue : series)
        {
            sumLogY += Math.log(eachValue + shift);
        }

        double bestLambda = 1.0;
        double maxLogLikelihood = Double.NEGATIVE_INFINITY;

        // Lambda steps by 0.05 from -2 to 2. Repeated addition leaves the step near zero slightly
        // off, so values within 1e-6 of zero are snapped to 0 and use the log transform.
        for(double lambda = -2.0; lambda <= 2.0; lambda += 0.05)
        {
            double currentLambda = Math.abs(lambda) < 1e-6 ? 0.0 : lambda;

            double sumT = 0.0;
            double sumT2 = 0.0;

            for(double eachValue : series)
            {
                double shiftedValue = eachValue + shift;
                double transformedValue;

                if(currentLambda == 0.0)
                {
                    transformedValue = Math.log(shiftedValue);
                }
                else
                {
                    transformedValue = (Math.pow(shiftedValue, currentLambda) - 1.0) / currentLambda;
                }

                sumT += transformedValue;
                sumT2 += (transformedValue * transformedValue);
            }

            // Population variance of the transformed values. A near-constant transform is skipped,
            // because the log of its variance would blow up the likelihood.
            double variance = (sumT2 / seriesLength) - ((sumT / seriesLength) * (sumT / seriesLength));
            if(variance < 1e-10)
            {
                continue;
            }

            // The profile log-likelihood is (lambda − 1) × Σ log y − n/2 × log variance. The
            // largest value wins, and the first lambda is kept on ties. Lambda 1.0 stands when
            // every variance was skipped.
            double logLikelihood = (currentLambda - 1.0) * sumLogY - (seriesLength / 2.0) * Math.log(variance);

            if(logLikelihood > maxLogLikelihood)
            {
                maxLogLikelihood = logLikelihood;
                bestLambda = currentLambda;
            }
        }

        return bestLambda <= 0.5;
    }

    /**
     * Sample variance with n − 1 in the denominator. Null or one-value input gives NaN, which
     * Blend 2 counts as an exploding forecast.
     */
    private double variance(double[] series, double mean)
    {
        if(series == null || series.length <= 1)
        {
            return Double.NaN;
        }

        double sumOfSquaredDiffs = 0;
        for(int eachIndex = 0; eachIndex < series.length; eachIndex++)
        {
            double diff = series[eachIndex] - mean;
            sumOfSquaredDiffs += diff * diff;
        }
        return (sumOfSquaredDiffs / (series.length - 1));
    }


}
