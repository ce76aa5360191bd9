package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries cached forecast models: univariate forecasts, multivariate forecasts
 * and ARIMA what-if scenarios.
 */
public class ForecastQuery extends Query {

	private static final Logger LOGGER = Logger.getLogger(ForecastQuery.class.getName());
	/**
	 * Relative change in bounded RMSE above 10% triggers model selection.
	 */
	private static final double RMSE_DEVIATION_PERCENTAGE = 0.10;
	/**
	 * Below this, a bounded RMSE is treated as zero, avoiding division by it.
	 */
	private static final double RMSE_EPSILON = 0.00000001;

	/**
	 * Forecasts from the cached model extended with the query points. Model
	 * selection is rerun when the model is updated or when the cached forecast
	 * deviates from the query points; the refreshed cache is persisted if
	 * retained.
	 *
	 * @param timestamps
	 * @param timeSeries
	 * @param parameters
	 * @param updateModel
	 * @param modelKey
	 * @return the forecast result
	 * @throws MLException
	 */
	public Forecast query(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters,
						  boolean updateModel, ModelKey modelKey) throws MLException {

		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 1);	/*# Initiates the validation of timeseries and timestamps*/
		ForecastCache forecastCache = this.fetchModel(modelKey);			/*# fetch the cached model*/
		double[] oldRefinedSeries = forecastCache.getRefinedSeries();			/* # RefinedSeries is trimmed Series of the training data from the file*/
		int forecastDimension = parameters.getForecast();					/* # number of points to forecast*/
		int historyDimension = oldRefinedSeries.length;						/* # historyDimension is number of points in files*/
		int queryDimension = timeSeries.size();							/* # queryDimension is number of points available as test data*/
		int modelSelectionCountTracker = forecastCache.getModelSelectionCountTracker();		/*# modelSelectionCountTracker is to track model selection required*/
		long lastTimestamp = forecastCache.getLastTimestamp();					/* # last timestamp of the cached series*/
		long interval = forecastCache.getInterval();						/*# interval between points of the cached series*/
		// Prepending the cached last point anchors refinement, so gaps and dummy points are
		// measured from the end of the cached series. That point is already in the cache, hence
		// the minus 1 when combining.
		timestamps.add(0, lastTimestamp);							/* # prepend the cached last timestamp to the timestamps provided*/
		timeSeries.add(0, oldRefinedSeries[historyDimension - 1]);				/* # prepend the last value of the oldRefinedSeries to the timeSeries provided*/
		/**
		 * Refine the query series, anchored at the last point of the cached series
		 */
		RefineTimeSeries refine = new RefineTimeSeries(timestamps, timeSeries, interval,
				parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo());	/* # call the refinetimeSeries Module to handle the dummy points*/
		lastTimestamp = refine.getLastTimestamp();						/* # last timestamp of the refined query series*/
		double[] recentDummyTime = refine.getDummyTime();					/* # recentDummyTime is dummy time frame of the test data which has provision of dummy points*/
		double[] recentRefinedSeries = refine.getSeries();					/* # recentRefinedSeries is dummy series of the test data*/
		int recentDimension = recentDummyTime.length;						/* get the actual length of the dummy time*/
		// Example: 100 cached points plus 10 query points with no gaps give 11 refined points
		// including the anchor, so 99 + 11 = 110.
		int currentDimension = historyDimension - 1 + recentDimension;				/* # subtract 1 from history Dimension as it is added to test data */
		double[] combinedDummyTime = new double[currentDimension];				/* # initiate a new array with currentDimension*/
		double[] combinedSeries = new double[currentDimension];					/* # combined series of the cached data and the refined test data*/
		if (forecastDimension == -1) {	/* # the default -1 forecasts half of the points, as ForecastHandler.forecast resolves it*/
			forecastDimension = currentDimension / 2;
			parameters.setForecast(forecastDimension);
		}
		/**
		 * Combines the arrays into the model, with the last value of the historical
		 * data added
		 */
		for (int eachDummyTime = 0; eachDummyTime < currentDimension; eachDummyTime++) {	/* # for the length of CurrentDimension*/
			// Dummy time is the 1-based position 1..currentDimension; real timestamps are carried
			// only by lastTimestamp and interval.
			combinedDummyTime[eachDummyTime] = eachDummyTime + 1;				/* # combine time frame from both train and test data*/
		}
		System.arraycopy(oldRefinedSeries, 0, combinedSeries, 0, historyDimension - 1);		/*# Copy the old refined series into the combined series from 0 to historyDimension-1*/
		// Recent values start at historyDimension - 1, so the anchor slot takes its value from the
		// refined query series, not the cached one.
		System.arraycopy(recentRefinedSeries, 0, combinedSeries, historyDimension - 1,
				recentDimension);							/* # copy recent refined series from 0 to recentDimension*/
		boolean hasTrend = forecastCache.hasTrend();						/* # to check if the model has Trend*/
		boolean isSeasonal = forecastCache.isSeasonal();					/* # to check if the model has Seasonality*/
		int frequency = forecastCache.getFrequency();						/* # seasonal frequency of the cached model*/
		boolean performModelSelection = false;
		if (!updateModel) {	/* # if the model is not being updated*/
			if (forecastCache.getForecastArray() != null) {	/* # if a previous forecast is cached*/
				/**
				 * The query had any forecasted points, so Forecast Model selection, if needed,
				 * is validated
				 */
				performModelSelection = validateModelQuality(refine.getSeries(), forecastCache, queryDimension);
			} else {
				performModelSelection = true;
			}
		}
		// The tracker restarts when there is no cached forecast and counts each
		// deviation-triggered selection. An update resets it again below.
		if (forecastCache.getForecastArray() == null) {
			modelSelectionCountTracker = 0;
		} else if (performModelSelection) {
			modelSelectionCountTracker++;
		}
		ForecastParameters.ForecastModel forecastModel = forecastCache.getForecastModel();

		// Frequency analysis is built only on update; the cached-model path passes null to the
		// handler.
		FrequencyDomainOperations fDomain = null;
		if (updateModel) {
			TrendHandler trendHandler = new TrendHandler(combinedSeries);						/* # create a new object for handle trend*/
			hasTrend = trendHandler.isTrendDetected();								/* # check if the model has trend*/
			/** Feed de-trended data if trend is identified */
			fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(combinedSeries), false,
					parameters.getMinimumFrequency())
					: new FrequencyDomainOperations(combinedSeries, false, parameters.getMinimumFrequency());

			isSeasonal = fDomain.isSeasonal();									/* # check if the model has seasonality*/
			if (isSeasonal) {												/* # if model has seasonality*/
				// A minimum frequency of -1 falls back to 7.
				frequency = fDomain.getTopValidFrequency(
						parameters.getMinimumFrequency() == -1 ? FrequencyDomainOperations.DEFAULT_MINIMUM_FREQUENCY : parameters.getMinimumFrequency());	/* # obtain the topfrequency*/
			}
			// On update, the first requested model is used, or BLEND_2 when none is given.
			forecastModel = parameters.getForecastModels() != null
					&& parameters.getForecastModels().length != 0
					? parameters.getForecastModels()[0]
					: ForecastParameters.ForecastModel.BLEND_2;
			/*# set the modelSelectionCountTracker to 0*/
			modelSelectionCountTracker = 0;
		}
		ForecastHandler handler = new ForecastHandler();									/* # create new ForecastHandler object*/
		// Timing covers model fitting and thresholds, not the cache load or the persistence.
		long startTime = System.currentTimeMillis();									/* # record starting time*/
		Forecast forecastResult = null;
		/**
		 * Run model selection if it is needed or the model is updated, falling back
		 * to Blend-2 on failure; else rerun only the cached model in the else block
		 */
		// The cache keeps a fit only for ARIMA and STL; any other cached model is rerun here.
		if (performModelSelection || updateModel || !(forecastModel.equals(ForecastParameters.ForecastModel.ARIMA_MODELS)
				|| forecastModel.equals(ForecastParameters.ForecastModel.STL_MODELS))) {
			try {
				forecastResult = handler.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal,
						forecastDimension, true, frequency, lastTimestamp, interval, forecastModel,
						ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(),
						new ARIMAParameters()
								.setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
								.setTrendDifferencing(false),
						fDomain).setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp)
						.setInterval(interval)
						.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));/*# call the handler function to forecast*/
			} catch (MLException mlException) {
				// This fallback runs outside the try, so an MLException here propagates to the
				// caller.
				forecastResult = handler.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal,
						forecastDimension, true, frequency, lastTimestamp, interval, ForecastParameters.ForecastModel.BLEND_2,
						ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(),
						new ARIMAParameters(), fDomain)
						.setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp)
						.setInterval(interval)
						.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
			}
		} else {
			// ARIMA is refitted with the cached simple and seasonal controls instead of the
			// HK_Algorithm settings used during selection.
			if (forecastModel.equals(ForecastParameters.ForecastModel.ARIMA_MODELS)) {
				forecastResult = handler.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal,
						forecastDimension, true, frequency, lastTimestamp, interval, forecastModel,
						ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(),
						new ARIMAParameters()
								.setSimpleARIMAControls(forecastCache.getSimpleARIMAControls())
								.setSeasonalARIMAControls(forecastCache.getSeasonalARIMAControls()),
						fDomain).setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp)
						.setInterval(interval)
						.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
			} else if (forecastModel.equals(ForecastParameters.ForecastModel.STL_MODELS)) {
				forecastResult = handler.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal,
						forecastDimension, true, frequency, lastTimestamp, interval, ForecastParameters.ForecastModel.STL_MODELS,
						forecastCache.getStlModel(), new OLSRegressionParameters(), new ETSParameters(),
						new ARIMAParameters(), fDomain).setHasTrend(hasTrend).setIsSeasonal(isSeasonal)
						.setLastTimestamp(lastTimestamp).setInterval(interval)
						.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
			}
		}
		double[] estimates = forecastResult.getEstimates();
		// The trailing getForecast() estimates are taken as the forecast. If there are fewer
		// estimates than that, copyOfRange throws.
		double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(),
				estimates.length);
		forecastResult.setForecast(parameters, forecasts);
		handler.frameAdaptiveThresholds(forecastResult, parameters);
		long coreQueryTime = System.currentTimeMillis() - startTime;
		if (parameters.isRetain()) {
			// The forecast is stored so the next query can compare it with the actual points in
			// validateModelQuality.
			ForecastCache model = new ForecastCache(forecastResult).setForecastArray(forecasts)
					.setModelSelectionCountTracker(modelSelectionCountTracker);
			/** Set last model updated to last Timestamp only if getUpdateModel is true */
			if (updateModel) {
				// Only an update moves the update timestamp; otherwise the cached one is carried
				// forward.
				model.setLastModelUpdatedTimestamp(lastTimestamp);
			} else {
				model.setLastModelUpdatedTimestamp(forecastCache.getLastModelUpdatedTimestamp());
			}
			double[] trimRefinedSeries = model.getRefinedSeries();
			int window = parameters.getWindow();
			int dimension = trimRefinedSeries.length;
			if (window < dimension) {
				// Keeps the newest window points. For example, 150 points with window 100 keep
				// indices 50 to 149; min and max are then recomputed from these points only.
				trimRefinedSeries = Arrays.copyOfRange(trimRefinedSeries, dimension - window, dimension);
				model.setRefinedSeries(trimRefinedSeries);
				double minValue = Double.POSITIVE_INFINITY, maxValue = Double.NEGATIVE_INFINITY;
				for (int eachIndex = 0; eachIndex < trimRefinedSeries.length; eachIndex++) {
					if (trimRefinedSeries[eachIndex] < minValue) {
						minValue = trimRefinedSeries[eachIndex];
					}
					if (trimRefinedSeries[eachIndex] > maxValue) {
						maxValue = trimRefinedSeries[eachIndex];
					}
				}
				model.setMinValue(minValue).setMaxValue(maxValue);
			} else {
				// Reuses the cached range, which validateModelQuality may already have widened
				// with the query points.
				model.setMinValue(forecastCache.getMinValue()).setMaxValue(forecastCache.getMaxValue());
			}
			LOGGER.log(Level.INFO,
					"ForecastQuery {0} : dataPoints in model: {1}; QueryPoints: {2}; TotalPoints given for forecast: {3}; IsSeasonal: {4}; HasTrend: {5}; Frequency: {6}; ForecastModel: {7}; Last model updated TimeStamp: {8}; Core Query Time: {9} ms; dataPoints in model after Query: {10}; Is model selection performed: {11};Model update(Frequency): {12}",
					new Object[] { modelKey.getModelId(), historyDimension, queryDimension, combinedSeries.length,
							forecastResult.isSeasonalGivenModel(), forecastResult.hasTrendGivenModel(),
							forecastResult.getFrequency(),
							forecastResult.getForecastModel(), model.getLastModelUpdatedTimestamp(), coreQueryTime,
							trimRefinedSeries.length, performModelSelection, updateModel });
			KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), model);
		}
		return forecastResult;
	}

	public ForecastCache fetchCache(ModelKey modelKey) throws MLException {
		return fetchModel(modelKey);
	}

	private ForecastCache fetchModel(ModelKey modelKey) throws MLException {
		ForecastCache forecastCache = (ForecastCache) KryoWrapper
				.fileToObject(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), ForecastCache.class);

		if (forecastCache == null) {
			// A missing or unreadable cache file is reported as BAD_REQUEST 4018.
			throw new MLException(StatusCode.BAD_REQUEST, "4018, Model not available !", null);
		}
		return forecastCache;
	}

	private TimeSeriesData fetchModelMultivariate(ModelKey modelKey) throws MLException {
		TimeSeriesData data = (TimeSeriesData) KryoWrapper
				.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelKey.getModelId()), TimeSeriesData.class);

		if (data == null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4018, Model not available !", null);
		}
		return data;
	}

	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
									   Storage storage) throws MLException {
		String zuid = queryParameters.getModelKey().getZUID();
		String modelId = queryParameters.getModelKey().getModelId();
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		// The stored model is fetched and unzipped before its rows are read.
		impl.fetchModel(modelId, zuid);
		impl.fetchProperty(modelId, zuid);
		FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
		TimeSeriesData data = fetchModelMultivariate(queryParameters.getModelKey());
		ForecastParameters parameters = (ForecastParameters) algorithmParameters;
		// Copied so that appending query rows to data.getList() below leaves trainData holding
		// only the original training rows.
		List<String> trainData = new ArrayList<String>(data.getList());
		List<String> queryData = ((TimeSeriesData) queryParameters.getData()).getList();
		if (queryData == null || queryData.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, "4149, Query data cannot be null or empty !", null);
		} else {
			int trainDataSize = trainData.size();
			int queryDataSize = queryData.size();
			// Dimension is the field count minus the leading timestamp. The limit -1 keeps
			// trailing empty fields in the count. Only the first row of each list is compared.
			int trainDataDimension = trainData.get(0).split(",", -1).length - 1;
			int queryDataDimension = queryData.get(0).split(",", -1).length - 1;

			if (trainDataDimension != queryDataDimension) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4074, Dimention mismatch ! - train data and query data is not in same dimension !", null);
			}
			// The first query timestamp must be strictly later than the last training timestamp.
			// Ordering inside the query is checked next.
			long currentStamp = Long.parseLong(queryData.get(0).split(",", -1)[0]);
			long previousStamp = Long.parseLong(trainData.get(trainData.size() - 1).split(",", -1)[0]);
			if (currentStamp <= previousStamp) {
				throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ",
						null);
			}
			RefineTimeSeries.preCheckChronologicalOrder(queryData);
			if (parameters.isAnomalyProfile()) {
				// Anomaly profiling allows at most half the training size. For example, 100
				// training rows allow up to 50 query rows. The horizon is then set to the query
				// size so every query row has a forecast.
				if ((trainDataSize / 2) < queryDataSize) {
					throw new MLException(StatusCode.BAD_REQUEST, "Train Data Insufficient : Only " + (trainDataSize / 2)
							+ " points can be anomaly profiled for the provided train data !",
							null);
				}
				parameters.setForecast(queryDataSize);
			}
			data.getList().addAll(queryData);
			// With fewer than 7 rows in total, the combined data is written and persisted before
			// forecasting is attempted.
			if (data.getList().size() < 7) {
				KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), data);
				FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model",
						MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
				impl.persistModel(modelId, zuid);
			}
			LOGGER.log(Level.INFO,
					"ForecastQuery {0}: dataPoints already in model: {1}; QueryPoints: {2}; TotalPoints given for forecast: {3}",
					new Object[] { queryParameters.getModelKey().getModelId(), trainDataSize, queryDataSize,
							data.getList().size() });
			long startTime = System.currentTimeMillis();
			QueryResult result = null;
			MLException exception = null;
			try {
				result = new ForecastHandler().forecast(data, parameters);
			} catch (MLException e) {
				exception = e;
				// Every MLException leaves as BAD_REQUEST. The original status is kept in
				// exception for the finally check.
				throw new MLException(StatusCode.BAD_REQUEST, e.getMessage(), null);
			} finally {
				// The cache is persisted on success or an original BAD_REQUEST. A non-MLException
				// leaves exception null, so it is also persisted.
				if (exception == null || exception.getStatusCode().equals(StatusCode.BAD_REQUEST)) {
					long coreQueryTime = System.currentTimeMillis() - startTime;
					TimeSeriesData updatedModel = new TimeSeriesData(data.getList());
					int dataSize = 0;
					/**
					 * Trim the stored data to the training window. For anomaly profiling, the
					 * query points (or their anomaly-replaced versions) are appended to the
					 * original training data.
					 */
					if (parameters.isAnomalyProfile()) {
						// In anomaly profiling, the stored data is the original training rows plus
						// either the raw query rows or their replacements. Nothing is appended
						// when smoothing is on and no replacements exist.
						TimeSeriesData copyOfTrainData = new TimeSeriesData(trainData);
						if (parameters.isSmoothenAnomalies()) {
							if (parameters.getanomalyReplacedQueryPoints() != null) {
								copyOfTrainData.getList().addAll(parameters.getanomalyReplacedQueryPoints());
							}
						} else {
							copyOfTrainData.getList().addAll(queryData);
						}
						dataSize = copyOfTrainData.getList().size();
						if (dataSize > parameters.getWindow()) {
							int startIndex = dataSize - parameters.getWindow();
							trainData = new ArrayList<String>(copyOfTrainData.getList().subList(startIndex, dataSize));
							updatedModel.setList(trainData);
						} else {
							updatedModel.setList(copyOfTrainData.getList());
						}
					} else {
						dataSize = data.getList().size();
						// Example: 120 rows with window 100 keep rows 20 to 119. Otherwise the
						// full combined list built above is stored.
						if (dataSize > parameters.getWindow()) {
							int startIndex = dataSize - parameters.getWindow();
							trainData = new ArrayList<String>(data.getList().subList(startIndex, dataSize));
							updatedModel.setList(trainData);
						}
					}
					KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedModel);
					LOGGER.log(Level.INFO,
							"ForecastQuery {0}: Core Query Time: {1} ms; dataPoints in model after Query: {2}",
							new Object[] { modelId, coreQueryTime, updatedModel.getList().size() });
					FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model",
							MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
					impl.persistModel(modelId, zuid);
				}
			}
			return result;
		}
	}

	private boolean validateModelQuality(double[] series, ForecastCache forecastCache, int queryDimension)
			throws MLException {
		boolean performModelSelection = false;
		// The ground truth is the last queryDimension values of the refined series, which drops
		// the prepended anchor when no dummy points were added. For example, a length of 11
		// (anchor plus 10) with queryDimension 10 keeps indices 1 to 10.
		double[] groundTruthSeries = Arrays.copyOfRange(series, series.length - queryDimension, series.length);
		double[] forecastSeries = forecastCache.getForecastArray();
		if (groundTruthSeries.length < forecastSeries.length) {
			forecastSeries = Arrays.copyOfRange(forecastSeries, 0, groundTruthSeries.length);
		} else if (groundTruthSeries.length > forecastSeries.length) {
			groundTruthSeries = Arrays.copyOfRange(groundTruthSeries, 0, forecastSeries.length);
		}

		// This widens the cached min and max in place on the object the caller still holds. When
		// the window is not exceeded, query() persists this widened range unchanged.
		for (int eachIndex = 0; eachIndex < groundTruthSeries.length; eachIndex++) {
			if (groundTruthSeries[eachIndex] < forecastCache.getMinValue()) {
				forecastCache.setMinValue(groundTruthSeries[eachIndex]);
			}
			if (groundTruthSeries[eachIndex] > forecastCache.getMaxValue()) {
				forecastCache.setMaxValue(groundTruthSeries[eachIndex]);
			}
		}

		double modelSSE = forecastCache.getsse();
		double forecastBoundedRMSE = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length, groundTruthSeries,
				forecastSeries, forecastCache.getMinValue(), forecastCache.getMaxValue());
		double modelBoundedRMSE = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length,
				forecastCache.getMinValue(), forecastCache.getMaxValue());

		// Both values are rounded to four decimals, so a model RMSE below the epsilon means it
		// rounded to 0. In that case any nonzero forecast RMSE triggers selection.
		if (modelBoundedRMSE < RMSE_EPSILON) {
			performModelSelection = forecastBoundedRMSE > RMSE_EPSILON;
		} else {
			// Relative change against the model's own error. For example, 0.05 to 0.056 is a
			// deviation of 0.12, which exceeds 0.10 and reruns selection.
			double deviation = Math.abs(forecastBoundedRMSE - modelBoundedRMSE) / modelBoundedRMSE;
			performModelSelection = deviation > RMSE_DEVIATION_PERCENTAGE;
		}
		return performModelSelection;
	}

	/** Adds the squared forecast errors to the model SSE and bounds the resulting RMSE by the value range. */
	private double boundedRMSE(double modelSSE, int modelPoints, double[] actualSeries, double[] predictedSeries,
			double minValue, double maxValue) {
		double difference;
		// predictedSeries must be at least as long as actualSeries; validateModelQuality truncates
		// both to a common length.
		for (int eachInstant = 0; eachInstant < actualSeries.length; eachInstant++) {
			difference = predictedSeries[eachInstant] - actualSeries[eachInstant];
			modelSSE += (difference * difference);
		}
		// Example: SSE 4 over 96 points plus four errors of 1 gives 8 over 100, an RMSE of 0.2828,
		// and 0.0283 for a range of 10.
		return boundedRMSE(modelSSE, modelPoints + actualSeries.length, minValue, maxValue);
	}

	/** RMSE divided by the value range; 0 or 1 when the range is not positive. */
	private double boundedRMSE(double modelSSE, int modelPoints, double minValue, double maxValue) {
		double boundedRMSE;
		double range = maxValue - minValue;
		// With modelPoints 0, the division gives NaN or infinity.
		double rmse = Math.sqrt(modelSSE / modelPoints);
		// A flat range scores 0 for an exact fit and 1 otherwise.
		if (range <= 0.0) {
			boundedRMSE = rmse == 0.0 ? MathUtils.fourDecimalFormat(0.0) : MathUtils.fourDecimalFormat(1.0);
		} else {
			boundedRMSE = MathUtils.fourDecimalFormat(rmse / range);
		}
		return boundedRMSE;
	}

	/**
	 * <p>
	 * What-if query. Takes a previously cached fit's {@link ARIMAFitDetails} and a
	 * scenario-rewritten future exogenous matrix, and produces a forecast using the
	 * cached AR/MA/constant coefficients. Only the exogenous regression part is
	 * re-evaluated.
	 * </p>
	 *
	 * <pre>
	 *   forecast[h] = armaOnly[h] + currentEffect[h]
	 * </pre>
	 * and exp of that sum for a fit made on the log of the series.
	 *
	 * @param fitDetails                         cached fit details from the
	 *                                           baseline query
	 * @param intervenedFutureExogenousVariables future-period exogenous matrix
	 *                                           with the scenario values
	 *                                           substituted in
	 * @param forecastPoints                     number of future points the caller
	 *                                           wants back. Must be <= armaOnly
	 *                                           length.
	 */
	public double[] whatIfQuery(ARIMAFitDetails fitDetails, double[][] intervenedFutureExogenousVariables,
			int forecastPoints) throws MLException {
		if (fitDetails == null) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4158, No ARIMAFitDetails found ! Ensure the model used ForecastModel.ARIMA_MODELS with exogenous variables !",
					null);
		}
		double[] exogenousCoefficients = fitDetails.getExogenousCoefficients();
		if (exogenousCoefficients == null || exogenousCoefficients.length == 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4151, exogenousCoefficients is empty. model fit had no exogenous regressors or the singular matrix exception throws !",
					null);
		}
		double[] armaOnly = fitDetails.getArmaOnlyForecast();
		if (armaOnly == null || armaOnly.length == 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4152, armaOnlyForecast is missing. The baseline must be fitted with exog so that the pure ARMA forecast is stored.",
					null);
		}
		if (intervenedFutureExogenousVariables == null || intervenedFutureExogenousVariables.length == 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4153, Intervened Future Exogenous variables must not be null or empty !", null);
		}
		if (forecastPoints <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "4154, forecastPoints must be greater than 0 !", null);
		}
		if (forecastPoints > intervenedFutureExogenousVariables.length) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4155, forecastPoints (" + forecastPoints + ") exceeds scenarioFutureExog rows ("
							+ intervenedFutureExogenousVariables.length + ").",
					null);
		}
		if (forecastPoints > armaOnly.length) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4156, forecastPoints (" + forecastPoints + ") exceeds the fitted horizon (" + armaOnly.length
							+ "). Refit with a longer horizon.",
					null);
		}
		// When the fit stored no positive count, the scenario row's own width is used, so the
		// check below cannot fail.
		int modelRegressorCount = fitDetails.getExogenousRegressorCount() > 0 ? fitDetails.getExogenousRegressorCount()
				: Math.max(0, intervenedFutureExogenousVariables[0].length);
		// Only the first row's width is checked; other rows are read up to the shorter of their
		// width and the coefficient count.
		if (intervenedFutureExogenousVariables[0].length != modelRegressorCount) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4157, Exogenous regressor count mismatch. Model=" + modelRegressorCount
							+ ", Intervened Exogenous=" + intervenedFutureExogenousVariables[0].length + " !",
					null);
		}

		double[] scenarioExogRaw = computeCurrentExogenousContribution(intervenedFutureExogenousVariables, exogenousCoefficients);
		double[] forecast = new double[forecastPoints];
		for (int h = 0; h < forecastPoints; h++) {
			// The fit adds x·β at each step, so the scenario's contribution is added at its own
			// step. scenarioExogRaw has one entry per scenario row, and forecastPoints never
			// exceeds that count or the armaOnly length.
			double sum = armaOnly[h] + scenarioExogRaw[h];
			forecast[h] = fitDetails.isUseLog() ? Math.exp(sum) : sum;
		}
		return forecast;
	}

	/** Recomputes sum_j exogenousCoefficients[j] * futureExog[h][j] for each h. */
	private static double[] computeCurrentExogenousContribution(double[][] futureExog, double[] exogenousCoefficients) {
		if (futureExog == null || futureExog.length == 0 || exogenousCoefficients == null
				|| exogenousCoefficients.length == 0) {
			// Empty or null input yields an empty array, not zeros per row.
			return new double[0];
		}
		final int n = futureExog.length;
		final double[] out = new double[n];
		for (int h = 0; h < n; h++) {
			double[] row = futureExog[h];
			// A null row contributes 0 for that horizon.
			if (row == null)
				continue;
			int lim = Math.min(row.length, exogenousCoefficients.length);
			for (int j = 0; j < lim; j++) {
				out[h] += exogenousCoefficients[j] * row[j];
			}
		}
		return out;
	}

}
