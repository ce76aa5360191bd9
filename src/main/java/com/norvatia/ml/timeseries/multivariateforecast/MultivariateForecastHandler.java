/*
 * Forecasts several aligned time series jointly with one lagged least-squares regression per
 * variable: VAR, or VARMA when residual rows are added as regressors, each optionally with
 * exogenous regressors. The text overloads split comma-separated rows (timestamp first) into
 * columns, pick a sampling interval and pass everything to the list overload. That overload
 * refines each series onto a regular grid, removes constant series, can strip trend and STL
 * seasonality, chooses lag orders and fits the regressions. It then extends the series one step at
 * a time, feeding each forecast row back in as lagged input, puts trend, seasonality and the
 * removed series back, and builds per-series and whole-model indicators. The fitting helpers
 * replace the instance fields varLags and lags on every fit, and forecast reads them (and derives
 * globalMaxLag) afterwards, so these fields always describe the most recent fit.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.arima.AutoCorrelationAnalysis;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultivariateForecastHandler {
    
    
    /**
     * Largest per-variable lag of the last forecast.
     */
    public int globalMaxLag = -1;
    /**
     * Written by getLag: one entry per series, holding the fundamental frequency found by the
     * Fourier analysis, or 0 for a series that is not seasonal.
     */
    public int[] frequency = null;
    /**
     * Per-variable lag orders of the last forecast. For VARMA the AR orders are repeated for the
     * residual rows. The AIC searches replace them, and zeros are inserted for constant series
     * before they go into the result.
     */
    public int[] lags = null;
    /**
     * getLag accepts a fundamental or profile frequency only if it is at or below this value.
     */
    public static final int MAXIMUM_SEASONALITY_THRESHOLD = 366;   // for VAR model
    /**
     * Number of seasonal-profile frequencies tried per variable in the STL stage; it also sizes
     * the per-variable STL arrays.
     */
    public static final int TOP_N_SEASONAL_PROFILE_FREQUENCIES = 3;   // for VAR model
    /**
     * Upper bounds checked at the start of the core forecast overload, for the endogenous and the
     * past exogenous variable counts.
     */
    public static final int MAXIMUM_ENDOGENOUS_VARIABLES = 15;
    public static final int MAXIMUM_EXOGENOUS_VARIABLES = 10;
    /**
     * One entry per fitted variable, with its lags, their sum and maximum, and its related
     * variable indices. fitRegressionModel allocates a new array on every call, so the AIC
     * searches must store the winner's array and restore it afterwards.
     */
    public VariableLags[] varLags;
    
	
    /**
     * Forecast without exogenous data; the rows are copied into a new list before parsing.
     */
    public MultivariateForecast forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException {
    		return forecast(new ArrayList<>(data.getList()), null, null, parameters);
    }
    
    /**
     * Forecast from raw comma-separated rows without exogenous data.
     */
    public MultivariateForecast forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException {
        return forecast(data, null, null, parameters);
    }

    /**
     * All three TimeSeriesData arguments must be non-null, because getList is called on each one
     * before delegating.
     */
    public MultivariateForecast forecast(TimeSeriesData data, TimeSeriesData pastExogenousData, TimeSeriesData futureExogenousData, ForecastParameters parameters) throws MLException {
    	return forecast(new ArrayList<>(data.getList()), new ArrayList<>(pastExogenousData.getList()), new ArrayList<>(futureExogenousData.getList()), parameters);
    }
    
    /**
     * Parses the rows "timestamp,v1,...,vn" into one list per value column, counts the gaps
     * between consecutive timestamps, and passes the most suitable gap on as the interval.
     * Exogenous rows carry no timestamp, so every field in them is a value.
     */
    public MultivariateForecast forecast(ArrayList<String> data, ArrayList<String> pastExogenousData, ArrayList<String> futureExogenousData, ForecastParameters parameters) throws MLException {
		int instants = data.size();
		// Future exogenous values without the past ones cannot be used, because the regressions
		// are trained on the past exogenous columns.
		if (pastExogenousData == null && futureExogenousData != null) { // warning : cannot perform VarX , Var instead could be applied ?
			throw new MLException(StatusCode.BAD_REQUEST, "4307, Future Exogeneous variables alone is not sufficient to forecast,past exogeneous variables is also needed to perform VarX", null);
		}
		// The limit -1 keeps trailing empty fields, so "t,1," splits into 3 fields and still
		// yields 2 value columns.
		int columnsToForecast = (data.get(0).split(",",-1)).length -1;
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();
		HashMap<Long, Integer> intervals = new HashMap<>();
		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<>());
		}
		
		// Every row contributes one entry per column, so all columns stay as long as the timestamp
		// list, even when a value is missing.
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",", -1);
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			if (eachInstant != 0) {
				// Gaps are counted per size. Example: timestamps 0, 60, 120, 240 give {60: 2, 120:
				// 1}.
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant-1);
				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				}
				else {
					intervals.put(currentInterval, 1);
					}
				}
			
			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
				
				Double value = null;
				// A row whose field count differs from the first row's gives null for every
				// column, rather than shifting values into the wrong column.
				if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					try {
						value = Double.parseDouble(eachDataPoint[eachColumn]);
					}
					catch (NumberFormatException exception) {	// unparsable value stays null
					}
				}
				
				// A null marks a missing value; RefineTimeSeries receives these lists later.
				separateColumns.get(eachColumn -1).add(value);	// group entry column by column
			}
		}
		
		ArrayList<ArrayList<Double>> pastExogenousDataList = null;
		ArrayList<ArrayList<Double>> futureExogenousDataList = null;
		int pastExogAttributesSize = 0;
		int futureExogenousAttributesSize = 0;
		if ( pastExogenousData != null && !pastExogenousData.isEmpty()) {
			// Past exogenous data must have exactly one row per data row, because both are later
			// put on the same time grid.
			if (separateColumns.get(0).size() != pastExogenousData.size()) {
				throw new MLException(StatusCode.BAD_REQUEST,"4308, Dimension mismatch ! Number of datapoints does not match with exogenous variables", null);
			}
			
			pastExogenousDataList = new ArrayList<>();
			// The field count of the first exogenous row fixes the column count. Unlike the main
			// data, a non-numeric field here is not caught, and Double.parseDouble throws
			// NumberFormatException.
			pastExogAttributesSize = pastExogenousData.get(0).split(",", -1).length;
			for (int eachColumn = 0; eachColumn < pastExogAttributesSize; eachColumn++) {
				pastExogenousDataList.add(new ArrayList<>());
			}
			for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
				eachDataPoint = pastExogenousData.get(eachInstant).split(",", -1);
				for (int eachColumn = 0; eachColumn < pastExogAttributesSize; eachColumn++) {
					if (eachDataPoint.length == pastExogAttributesSize && Utils.hasValue(eachDataPoint[eachColumn])) {
						pastExogenousDataList.get(eachColumn).add(Double.parseDouble(eachDataPoint[eachColumn]));
					}
					else {
						pastExogenousDataList.get(eachColumn).add(null);
					}
				}
			}
			
			// Future exogenous rows are parsed only when past ones exist, since only those give
			// the regressions their exogenous columns.
			if (futureExogenousData != null && !futureExogenousData.isEmpty()) {
				futureExogenousDataList = new ArrayList<>();
				futureExogenousAttributesSize = futureExogenousData.get(0).split(",", -1).length;
				// Each future row must carry the same exogenous variables as the past rows, so
				// every forecast step can supply one value per fitted exogenous coefficient.
				if (futureExogenousAttributesSize != pastExogenousDataList.size()) {
					throw new MLException(StatusCode.BAD_REQUEST, "4309, Dimension mismatch ! Number of attributes of past exogenous variable does not match with future exogenous variables", null);
				}
				
				// One future exogenous row is needed per forecast step, since step k reads row k.
				if (parameters.getForecast() != futureExogenousData.size()) {
					throw new MLException(StatusCode.BAD_REQUEST, "number of points given for forecast does not match with future exogenous data provided ! ", null);
				}
				
				for (int eachColumn = 0; eachColumn < futureExogenousAttributesSize; eachColumn++) {
					futureExogenousDataList.add(new ArrayList<>());
				}
				
				// Only the first getForecast() rows are read; the check above makes that every
				// row.
				for (int eachInstant = 0; eachInstant < parameters.getForecast(); eachInstant++) {
					eachDataPoint = futureExogenousData.get(eachInstant).split(",", -1);
					for (int eachColumn = 0; eachColumn < futureExogenousAttributesSize ; eachColumn++) {
						if (eachDataPoint.length == futureExogenousAttributesSize && Utils.hasValue(eachDataPoint[eachColumn])) {
							futureExogenousDataList.get(eachColumn).add(Double.parseDouble(eachDataPoint[eachColumn]));
						}
						else {
							futureExogenousDataList.get(eachColumn).add(null);
						}
					}	
				}

			}
		}
		 
		// A zero gap comes from repeated timestamps and cannot serve as a sampling interval, so it
		// is left out of the choice.
		intervals.remove(0l);
		// setInterval returns the parameters object itself, so the chosen interval travels into
		// the list overload.
		long interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
		return forecast(timestamps, separateColumns, pastExogenousDataList, futureExogenousDataList, parameters.setInterval(interval));
	}
	
	
	/**
	 * Forecast from already parsed timestamps and columns, without exogenous data.
	 */
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series, ForecastParameters parameters) throws MLException {
		return forecast(time, series,null, null, parameters);
	}

	/**
	 * Core forecast. series holds one value list per endogenous variable, each as long as time.
	 * Exogenous lists are per variable in the same way; futureExogenousVariables must have
	 * getForecast() values per variable.
	 */
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series, ArrayList<ArrayList<Double>> pastExogenousVariables, ArrayList<ArrayList<Double>> futureExogenousVariables, ForecastParameters parameters) throws MLException {
		 
		int instants = time.size();
		if (series.size() > MAXIMUM_ENDOGENOUS_VARIABLES) {
			throw new MLException(StatusCode.BAD_REQUEST,"4319, Multivariate forecasting supports up to " + MAXIMUM_ENDOGENOUS_VARIABLES + " endogenous variables. Please reduce the number of endogenous variables !", null);
		}
		
		if (pastExogenousVariables != null && !pastExogenousVariables.isEmpty() && pastExogenousVariables.size() > MAXIMUM_EXOGENOUS_VARIABLES) {
			throw new MLException(StatusCode.BAD_REQUEST,"4318, Multivariate forecasting supports up to " + MAXIMUM_EXOGENOUS_VARIABLES + " exogenous variables. Please reduce the number of exogenous variables !", null);
		}
		
		// Fewer than 7 instants are rejected before any refinement or lag choice.
		if (instants < 7) {
			throw new MLException(StatusCode.BAD_REQUEST, "4317, Atleast 7 past instants are required to forecast ! ", null);
		}
		
		// Without the unlimited flag at most half the instants can be forecast. Example: 20
		// instants allow 10 steps. A request of -1 passes this check and becomes that half on the
		// next line.
		if (!parameters.isUnlimitedForecastAllowed() && parameters.getForecast() > (instants/2)) {
			throw new MLException(StatusCode.BAD_REQUEST,"4009,  Only " + (instants/2) + " points can be forecasted for given dataset !", null);
		}
		
		// -1 stands for the default horizon of half the input instants.
		if (parameters.getForecast() == -1) {
			parameters.setForecast((instants/2));
		}
		
		parameters.setForecast(parameters.getForecast() == -1 ? ((series.get(0).size()) / 2) : parameters.getForecast());
		
		
		
		// Maps a variable index to the indices of the variables its regression may use. An empty
		// map means every variable uses every other one.
		HashMap<Integer, int[]> multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		
		if (multivariateVariableRelationHashMap.size() != 0) {
			int[] eachArray;
			for (int eachVariable = 0 ; eachVariable < series.size(); eachVariable++) {
			    
				// Only keys 0..series.size()-1 are checked here; a key with no entry or an empty
				// array leaves that variable using all variables.
				eachArray = multivariateVariableRelationHashMap.get(eachVariable);
				if (eachArray == null || eachArray.length == 0) {
				    continue;
				}
				ArrayList<Integer> array = IntStream.of(eachArray).boxed().collect(Collectors.toCollection(ArrayList::new));
				// A variable always has to be among its own regressors, because fitRegressionModel
				// looks up its own position in the list to pick the dependent row. Example: {0:
				// [2]} becomes {0: [2, 0]}.
				if(!array.contains(eachVariable)) {
					array.add(eachVariable);
					multivariateVariableRelationHashMap.put(eachVariable, array.stream().mapToInt(i->i).toArray());
				}
				
				// Indices beyond the last series are rejected before any lagged matrix is built
				// from them.
				for (int eachIndex : array) {
					if(eachIndex > series.size()-1) {
                        throw new MLException(StatusCode.BAD_REQUEST,"4306, Kindly check the indices of the variable hashamp !", null);
					}
				}

			}
			
			parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
		}
		
		// Number of series; it shrinks below when constant series are removed.
		int attributes = series.size();
		int maxLag = 0;
		long lastTimestamp = 0;
		double[][] copyOfRefinedSeries = null;
		JSONArray forecastVsTime = null;
		double consolidatedAIC = 0.0;
		// A single series is rejected here, after the relation map has already been checked and
		// adjusted.
		if (attributes < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,"4301, kindly provide more than one series to perform multivariate forecast, Applicable only for multivariate Series", null);
		}
		
		// refine series here
		if (parameters.getInterval() == null) {
			parameters.setInterval(RefineTimeSeries.mostRecurrentLeastInterval(time));
		}
		
		// Keeps the timestamps as given, so each further series is refined from its own new list
		// built from them.
		ArrayList<Long> actualTime = new ArrayList<>(time);
		RefineTimeSeries refineTimeSeries = null;
		
		try {
			// The first series' refined grid fixes the row length of the refined matrix and the
			// number of instants used later.
			refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(), parameters.isSmoothenAnomalies());
		}
		catch (MLException mle) {
			throw new MLException(StatusCode.BAD_REQUEST, "4315, variable " + 0 + " :  " + mle.getMessage(), null);
		}
		
		int sizeOfRefinedSeries = refineTimeSeries.getTime().length;
		// Every row of this matrix is then replaced by the refined series of one variable.
		double[][] refinedSeries = new double[attributes][sizeOfRefinedSeries];
		refinedSeries[0] = refineTimeSeries.getSeries();
		for (int eachSeries = 1; eachSeries < series.size(); eachSeries++) {
		    try {
				refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime), series.get(eachSeries), parameters.getInterval(), parameters.isSmoothenAnomalies());
				refinedSeries[eachSeries] = refineTimeSeries.getSeries();
			}
			catch (MLException mle) {
				throw new MLException(StatusCode.BAD_REQUEST, "4315, variable " + eachSeries + " : " + mle.getMessage(), null);
			}
		}
		
		// The last grid timestamp, taken from the last refined series; forecast timestamps count
		// on from it.
		lastTimestamp = refineTimeSeries.getTime()[refineTimeSeries.getTime().length - 1];
		
		// A given optimal lag fixes every variable's order, so a maximum lag is not accepted
		// alongside it.
		if (parameters.getOptimalLag() != null && parameters.getmaxLag() != null) {
			throw new MLException(StatusCode.BAD_REQUEST,"4305, MaxLag not required when optimal lag is given!", null);
		}
		
		// A first bound from the row count alone. Example: 100 instants and 3 variables give 100 /
		// 4 - 1 = 24.
		maxLag = getMaxLag(sizeOfRefinedSeries, attributes, false);
		sizeOfRefinedSeries = refinedSeries[0].length;
		// Copy of the refined series before any removal, used later for the performance indicators
		// and returned as the actual series.
		copyOfRefinedSeries = MatrixUtils.copy(refinedSeries);
		
		boolean isUserDefinedMaxLag = false;
		
		// A user maximum lag may not exceed the bound the data allows.
		if (parameters.getmaxLag() != null && parameters.getmaxLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST,"4303, MaxLag not compatible with the given datapoints, suggested maxLag: " + maxLag, null);
		}

		if (parameters.getmaxLag() != null) {
			isUserDefinedMaxLag = true;
			maxLag = parameters.getmaxLag();
			// This check comes after the bound check, so zero or negative user values are rejected
			// here.
			if(maxLag <= 0) {
				throw new MLException(StatusCode.BAD_REQUEST,"4316, maxLag should be greater than or equal to one !", null);
			}
		}
		
		// Finds constant series; their mean becomes their naive forecast, since a constant row
		// makes the regression singular.
		ArrayList<Integer> zeroVarianceIndices = new ArrayList<>();
		ArrayList<Double> zeroVarianceMean = new ArrayList<>();
		HashSet<Double> varianceCheckList = new HashSet<Double>(); 
		for (int eachSeries = 0; eachSeries < refinedSeries.length; eachSeries++) {	// finds out zero variance series 
			BasicStatistics statistics = new BasicStatistics(refinedSeries[eachSeries]);
			if (statistics.isZeroVariance()) {
				zeroVarianceIndices.add(eachSeries);
				zeroVarianceMean.add(statistics.getMean());
			}
			// Variances are collected in a set, so two series with exactly equal variance shrink
			// the set. Two constant series do so as well, since both have variance 0.
			varianceCheckList.add(statistics.getVariance());
		}
		
		// Nothing would be left to model if every series were constant.
		if (zeroVarianceIndices.size() == copyOfRefinedSeries.length) {
			throw new MLException(StatusCode.BAD_REQUEST, "4311, All the variables provided are of zero variance, Hence VAR cannot be performed !", null);
		}
		// Equal variances (see above) are treated as a sign of duplicate series and rejected as
		// singular.
		if (varianceCheckList.size() != attributes) {
			throw new MLException(StatusCode.BAD_REQUEST, "4312, Could not perform VAR because of matrix singularity", null);
		}
		
		
		if (!zeroVarianceIndices.isEmpty()) {
			
			// Rows are removed and the relation map is renumbered, so later indices refer to the
			// reduced set.
			refinedSeries = removeRows(refinedSeries, zeroVarianceIndices);
			attributes = refinedSeries.length;
			if (multivariateVariableRelationHashMap.size() != 0) {
				multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,zeroVarianceIndices);
			}
		}
		
		// recompute maxLag after removing zero variance columns
		if (!isUserDefinedMaxLag && (maxLag == 0 || maxLag < 7)) {
			maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);  
			if (maxLag == 0 || maxLag < 7 ) {
				maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
			}
			
			if (maxLag <= 0 ) {
				throw new MLException(StatusCode.BAD_REQUEST,"4302, Insufficient training data!", null);
			}
			
		}
		
		// A given optimal lag must fit within the maximum lag.
		if (parameters.getOptimalLag() != null && (parameters.getOptimalLag() > maxLag)) {
			throw new MLException(StatusCode.BAD_REQUEST, "4313, Optimal Lag should be less than maxLag " 
			+ "- Suggested optimal Lag must be between 1 to " + maxLag, null);
		}
		
		// All arrays below are indexed by the reduced variable index, after the constant series
		// were removed.
		TrendHandler[] trendHandlerObject = new TrendHandler[attributes];
		double[][] stlResidual = new double[attributes][sizeOfRefinedSeries];
		
        // Up to three STL decompositions per variable, their validity flags, their frequencies,
        // the frequency finally used, and its strength.
        StlResult[][] eachSTL = new StlResult[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        boolean[][] eachSTLValid = new boolean[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        int[][] stlFreq = new int[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
        int[] stlValidFrequency = new int[attributes];
        double[] stlStrength = new double[attributes];
        boolean[] isVariableSeasonal = new boolean[attributes];
        FrequencyDomainOperations[] fDomains = new FrequencyDomainOperations[attributes];
        
        int[] tempLag = null;
        boolean allowVARFit = true;
        boolean allowVARMAFit = true;
        double[] detrendedSeries = null;
        
        // Per variable: detect a trend, search the detrended (or raw) series for seasonality, and
        // model only what STL or detrending leaves over.
        if( parameters.isPerformSTLDecompositionForMultivariate() ) {

            for (int eachAttributes = 0; eachAttributes < attributes; eachAttributes++) {
                // The trend handler is kept, because the add-back step below uses it to retrend
                // non-seasonal variables.
                trendHandlerObject[eachAttributes] = new TrendHandler(refinedSeries[eachAttributes], false); 
                detrendedSeries =  (trendHandlerObject[eachAttributes].isTrendDetected()) ? trendHandlerObject[eachAttributes].detrendWithoutScaling(refinedSeries[eachAttributes])
                             : null;
                fDomains[eachAttributes] = (trendHandlerObject[eachAttributes].isTrendDetected()) ? 
                        new FrequencyDomainOperations(detrendedSeries, false) 
                                                                                                  : new FrequencyDomainOperations(refinedSeries[eachAttributes], false);

                // A zero fundamental frequency means no seasonality was found; such variables take
                // the non-seasonal branch below.
                if (fDomains[eachAttributes].getFundamentalFrequency() != 0) {
                    isVariableSeasonal[eachAttributes] = true;
                    Object[] seasonalProfileFrequencies = fDomains[eachAttributes].getSeasonalityProfile().toArray();
                    
                    double[] seriesToDecompose = refinedSeries[eachAttributes];
                    int seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
                    
                    // At most the first three profile frequencies are tried.
                    if (seasonalProfileFrequencySize > TOP_N_SEASONAL_PROFILE_FREQUENCIES) {
                        seasonalProfileFrequencies = Arrays.copyOfRange(seasonalProfileFrequencies, 0, TOP_N_SEASONAL_PROFILE_FREQUENCIES);
                        seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
                    }
                    
                    // Each decomposition runs on the previous remainder. The first one with
                    // positive seasonality strength ends the chain, and its remainder becomes the
                    // series to model.
                    for (int eachSeasonalProfFrequencies = 0; eachSeasonalProfFrequencies < seasonalProfileFrequencySize; eachSeasonalProfFrequencies++) {
                        stlFreq[eachAttributes][eachSeasonalProfFrequencies] = (Integer) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
                        StlDecomposition stl = new StlDecomposition(stlFreq[eachAttributes][eachSeasonalProfFrequencies]);
                        eachSTL[eachAttributes][eachSeasonalProfFrequencies] = stl.decompose(refineTimeSeries.getDummyTime(), seriesToDecompose);
                        double seasonalityStrength = STLDecomposition.ComputeSeasonalityStrength(eachSTL[eachAttributes][eachSeasonalProfFrequencies]);
                        // A positive strength accepts this frequency; its remainder, frequency and
                        // strength are recorded.
                        if (seasonalityStrength > 0) {
                            stlStrength[eachAttributes] = seasonalityStrength;
                            eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
                            stlValidFrequency[eachAttributes] = (Integer) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
                            stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
                            break;
                        }
                        else {
                            // Marked valid even though its strength is not positive. The next
                            // decomposition runs on this remainder, so if a later one succeeds,
                            // this one's trend and season must also be added back.
                            eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
                            // At the last candidate, with none accepted, only the first
                            // decomposition is kept. Its remainder is modelled, and the flags are
                            // reset so that only it is added back.
                            if (eachSeasonalProfFrequencies == seasonalProfileFrequencySize -1) {
                                // all STL decompositions invalid, fall back to the first one
                                stlResidual[eachAttributes] = eachSTL[eachAttributes][0].getRemainder();
                                Arrays.fill(eachSTLValid[eachAttributes], false);
                                eachSTLValid[eachAttributes][0] = true;
                                break;
                            }
                            // Example: with frequencies 7 and 30, if the 7-decomposition is weak,
                            // the 30-decomposition runs on its remainder, and both are added back
                            // if the second is accepted.
                            seriesToDecompose = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder(); // if not valid, decompose the residual of previous STL component
                            stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
                        }
                    }
                }
                else {
                    // No seasonality: the detrended series is modelled, unless it is constant, in
                    // which case the raw series is used.
                    isVariableSeasonal[eachAttributes] = false;
                    if (trendHandlerObject[eachAttributes].isTrendDetected()) {
                        BasicStatistics statistics = new BasicStatistics(detrendedSeries);
                        if (statistics.isZeroVariance()) {
                            stlResidual[eachAttributes] = refinedSeries[eachAttributes];
                        } else {
                            stlResidual[eachAttributes] = detrendedSeries;
                        }
                    }
                    else {
                        stlResidual[eachAttributes] = refinedSeries[eachAttributes];
                    }
                }
            }
     }
     else {
         for (int eachAttributes = 0 ; eachAttributes < attributes ; eachAttributes++) {
             // Without STL the raw series is modelled. The trend handler is still built, but
             // retrending is applied only on the STL path.
             trendHandlerObject[eachAttributes] = new TrendHandler(refinedSeries[eachAttributes], false);
             stlResidual[eachAttributes] = refinedSeries[eachAttributes];
         }
         
     }
     
        // A second pass for series that are constant after detrending or STL, with indices in the
        // reduced index space. These are put back as their mean before trend and season are added.
        ArrayList<Integer> detrendedZeroVarianceIndices = new ArrayList<>();
        ArrayList<Double> detrendedZeroVarianceMean = new ArrayList<>();
        for (int eachSTLResidual = 0; eachSTLResidual < stlResidual.length; eachSTLResidual ++) {
            BasicStatistics statistics = new BasicStatistics(stlResidual[eachSTLResidual]);
            if (statistics.isZeroVariance()) {
                detrendedZeroVarianceIndices.add(eachSTLResidual);
                detrendedZeroVarianceMean.add(statistics.getMean());
            }
        }
        
        // Removing these rows renumbers the relation map again, so its indices follow the rows
        // that reach the regressions.
        if (!detrendedZeroVarianceIndices.isEmpty()) {
            stlResidual = removeRows(stlResidual, detrendedZeroVarianceIndices);
            attributes = stlResidual.length;
            if (multivariateVariableRelationHashMap.size() != 0) {
                multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,detrendedZeroVarianceIndices);
             }
        }
        // fitRegressionModel reads the map from parameters, so the renumbered map has to be stored
        // there.
        parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
        ArrayList<Integer> zeroLagIndices = new ArrayList<Integer>();
        // A given optimal lag is used for every variable.
        if (parameters.getOptimalLag() != null) {
            tempLag = new int[attributes];
            Arrays.fill(tempLag, parameters.getOptimalLag());
        } else if ( parameters.isPerformVARMA() ) { // Get tempLag from KronId
                try {
                    int maxLagForKronID = maxLag;
                    if (!isUserDefinedMaxLag) {
                        maxLagForKronID = getMaxLag(sizeOfRefinedSeries, attributes, true);
                    }
                    tempLag = new KronId().kronid(MatrixUtils.transpose(stlResidual), maxLagForKronID, 0.05);
                    int[] minMaxSum = getMinMaxSum(tempLag);
                    int maximumLag = minMaxSum[1];
                    int minimumLag = minMaxSum[0];
                    // All orders zero cannot be used, so this is thrown to reach the AR fallback
                    // below.
                    if(maximumLag == 0) {
                        throw new Exception("Sum of the orders is Zero");
                    }
                    // Variables given order 0 take the largest proposed order, so each one still
                    // has lagged terms.
                    if(minimumLag == 0) {
                        for(int eachLag = 0; eachLag < attributes; eachLag++) {
                            if(tempLag[eachLag] == 0) {
                                tempLag[eachLag] = maximumLag;
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    // fall back to AR orders
                    tempLag = getARLag(stlResidual, maxLag);
                    // AR orders all zero leave nothing to seed the VARMA iteration with, so the
                    // AIC search over VARMA orders is used instead.
                    if(IntStream.of(tempLag).sum() == 0) {
                        allowVARMAFit = false;
                    }
                }
        } else {
            // VAR: each variable's AR order. getARLag sets 0 for orders above maxLag, and a 0 is
            // treated as undecided.
            tempLag = getARLag(stlResidual, maxLag);
            
            // Undecided variables send the fit to the AIC search over their orders, with the other
            // orders fixed.
            for(int eachLag = 0; eachLag < attributes; eachLag++) {
                if(tempLag[eachLag] == 0) {
                    allowVARFit = false;
                    zeroLagIndices.add(eachLag);
                }
            }
        }
       
        // lags is the instance field, read by fitVARMA.
        lags = tempLag;
        
        // The AR orders are repeated for the residual rows, so the MA part uses the same order.
        // Example: [2, 3] becomes [2, 3, 2, 3].
        if(parameters.isPerformVARMA() && allowVARMAFit) {
            int[] varmaLags = new int[attributes*2];
            System.arraycopy(tempLag, 0, varmaLags, 0, tempLag.length);
            System.arraycopy(tempLag, 0, varmaLags, tempLag.length, tempLag.length);
            lags = varmaLags;
        }
        // Returns {min, max, sum}. Example: [2, 3, 2, 3] gives max 3 and sum 10.
        int[] minMaxSumOfLags = getMinMaxSum(lags);
        int sumOfLags = minMaxSumOfLags[2];
        int maxOfLags = minMaxSumOfLags[1];
        
        // Setup - Exogenous Variables
        double[][] pastExogSeries = null;
        double[][] futureExogSeries = null;
        int exogenousAttributesSize = 0;
        boolean isFutureExogForecasted = false;
        // Both past and future exogenous rows must be per variable and the same length as their
        // counterparts, because each fit and forecast step appends one value per exogenous
        // variable.
        if (pastExogenousVariables != null && !pastExogenousVariables.isEmpty()) {
        	
        	exogenousAttributesSize = pastExogenousVariables.size();
        	futureExogSeries = new double[exogenousAttributesSize][parameters.getForecast()];
        	
        	// With given future values, the past exogenous series are refined onto the same grid
        	// as the endogenous ones.
        	if (futureExogenousVariables != null && !futureExogenousVariables.isEmpty()) {
        		
            	pastExogSeries = new double[exogenousAttributesSize][];
            	for (int eachExogAttributeIndex = 0; eachExogAttributeIndex < exogenousAttributesSize; eachExogAttributeIndex++) {
            		
            		// Each exogenous series is refined from a new copy of the original timestamps.
            		pastExogSeries[eachExogAttributeIndex] = new RefineTimeSeries(new ArrayList<>(time), pastExogenousVariables.get(eachExogAttributeIndex), parameters.getInterval(), parameters.isSmoothenAnomalies()).getSeries();
            		futureExogSeries[eachExogAttributeIndex] = futureExogenousVariables.get(eachExogAttributeIndex).stream().mapToDouble(i-> i).toArray();
            	}
            }
            else {
            	// Without future values, each past exogenous series is forecast on its own and the
            	// result is returned with the forecast.
            	isFutureExogForecasted = true;
            	pastExogSeries = new double[exogenousAttributesSize][];
            	for (int eachExogIndex = 0; eachExogIndex < exogenousAttributesSize; eachExogIndex++) {
            		
            		// Unlimited forecasting is allowed here, so the exogenous horizon always
            		// matches ours, even beyond half its length.
            		Forecast futureExogForecast = new ForecastHandler().forecast(new ArrayList<>(time), pastExogenousVariables.get(eachExogIndex),
                            new ForecastParameters().setSmoothenAnomalies(parameters.isSmoothenAnomalies()).setAllowUnlimitedForecast(true)
                            				.setForecast(parameters.getForecast()).setForecastModels(new ForecastModel[] { ForecastParameters.ForecastModel.BLEND_2 }));
            		pastExogSeries[eachExogIndex] = futureExogForecast.getRefinedSeries();
					// The estimates cover the refined history followed by the forecast. Example:
					// 100 refined values and 10 steps give estimates 100 to 109.
					futureExogSeries[eachExogIndex] = Arrays.copyOfRange(futureExogForecast.getEstimates(), futureExogForecast.getRefinedSeries().length, futureExogForecast.getEstimates().length);
            	}
            }
		}
        
        QueryResult[] regressionFits = null;
        // The rows as they are before the VARMA fits replace them with clipped copies.
        double[][] unclippedSeries = stlResidual.clone();
        // fitVARMA and fitVARMABasedOnAIC both replace the rows of stlResidual with clipped
        // copies.
        if (parameters.isPerformVARMA()) {
           if (allowVARMAFit) {
        	   // sumOfLags and maxOfLags come from the doubled VARMA lags.
        	   regressionFits = fitVARMA(stlResidual, pastExogSeries, sumOfLags, maxOfLags, parameters);
           }
           else {
                // The AIC search enumerates every order tuple up to maxLag, so maxLag is
                // recomputed with the matrix bound unless the user set it.
                if (!isUserDefinedMaxLag) {
                    maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);  
                    if (maxLag == 0 || maxLag < 7) {
                        maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
                    }
                }
                regressionFits = fitVARMABasedOnAIC(stlResidual, pastExogSeries, maxLag, parameters);
            }
            // Rows were clipped by the chosen maximum lag. Example: 100 values and lag 3 leave 97.
            sizeOfRefinedSeries = stlResidual[0].length;
            
        }
        
        else if (allowVARFit) {
            // One regression per variable with the chosen orders; null if any matrix was singular.
            regressionFits = fitRegressionModel(stlResidual, pastExogSeries, lags, sumOfLags, maxOfLags, stlResidual.length, stlResidual[0].length, parameters);
        }
        else {
            if(!isUserDefinedMaxLag) {
                maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);  
                if (maxLag == 0 || maxLag < 7) {
                    maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
                }
            }
            // Searches orders for the undecided variables only; on success it updates varLags and
            // lags.
            regressionFits =  getOptimalLagBasedOnAIC(stlResidual, pastExogSeries, maxLag, parameters, lags, zeroLagIndices);
        }
		
        // A null result means a singular fit, a failed VARMA iteration, or an AIC search that
        // found no fitting combination.
        if (regressionFits == null) {
        	if (!parameters.isAllowUnivariateModel()) {
        		throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5301, Could not evaluate the parameters because of matrix singularity", null);
        	}
        	// The switch selects the univariate branch below, which forecasts each series on its
        	// own.
        	parameters.setMultivariate(false);
        }
        else {
            // globalMaxLag is an instance field; it starts again at -1 on every forecast, so it
            // holds the largest per-variable lag of this forecast only.
            globalMaxLag = -1;
            // varLags was left by the last fit, or restored to the winner by an AIC search; its
            // largest per-variable lag marks where in-sample predictions exist for every variable.
            for (int eachLag = 0; eachLag < attributes; eachLag++) {
    			int maxOfLag = varLags[eachLag].getMaxOfLags();
    			if(maxOfLag > globalMaxLag) {
    				globalMaxLag = maxOfLag;
    			}
    		}
            
            // With a relation map, variables can have different lags and therefore residual arrays
            // of different lengths. Each is cut to its last (length - globalMaxLag) values so all
            // cover the same instants. Example: 100 values and globalMaxLag 5 keep the last 95.
            if (allowVARFit && multivariateVariableRelationHashMap.size() != 0) {
            	
    			double[][] residual = new double[attributes][];
    			
    			if (regressionFits != null) {
                    for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                        int clippedLength = (stlResidual[eachAttribute].length) - globalMaxLag;
                        int residualLength = regressionFits[eachAttribute].getResiduals().length;
                        residual[eachAttribute] = Arrays.copyOfRange(regressionFits[eachAttribute].getResiduals(), residualLength - clippedLength, residualLength);
                        regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);	// for VARPI
                    }
    			}
            }
        }
		
	
		// Runs whenever the multivariate flag is off, whether the caller set it that way or a
		// failed fit switched it.
		if (!parameters.isMultivariate()) {
			// Every input series is forecast, constant ones included.
			attributes = series.size();
			int observations = series.get(0).size();
			Forecast[] predictions = new Forecast[attributes]; 
			double[][] estimateMatrix = new double[attributes][observations + parameters.getForecast()];
			double[][] refinedSeriesUnivariate = new double[attributes][observations];
            double[][] postprocessedEstimates = null;
			for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
				// Each series is forecast from the original timestamps and values with the
				// ensemble model and competing STL; its refined series and estimates are stored as
				// this series' row.
				predictions[eachColumn] = new ForecastHandler().singleSeriesForecast(time, series.get(eachColumn), parameters.getInterval(), true, true, parameters.getMissingDataInfo(), parameters.getForecast(),
						-1, parameters.getMinimumFrequency(), false, ForecastModel.ENSEMBLE_MODEL, STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters());
				estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
				refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
				// Sum of the AICc values, averaged over all series below. Example: 10.0 and 14.0
				// give 12.0.
				consolidatedAIC += predictions[eachColumn].getPerformanceIndicators().getAICc();
			}
			// After transposing, rows are instants and columns are series, the layout
			// forecastVSTimeArray reads.
			estimateMatrix = MatrixUtils.transpose(estimateMatrix);
			
			// Post-processing runs only when one of these output options is set; the raw matrix is
			// always returned as well.
			if (!parameters.isSuppressNegatives() 
			        && !parameters.isCount() 
			        && !parameters.isPercentage() 
			        && !parameters.reportAsInteger() 
			        && parameters.getUpperBound() == null 
			        && parameters.getLowerBound() == null) {
			    forecastVsTime = forecastVSTimeArray(estimateMatrix, predictions[0].getLastTimestamp(), parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
			}
			else {
			    postprocessedEstimates = PostProcess.postProcess(MatrixUtils.copy(estimateMatrix), parameters);
			    forecastVsTime = forecastVSTimeArray(postprocessedEstimates, predictions[0].getLastTimestamp(), parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
			}
			// Each series' forecast JSON and indicators are finished as the univariate handler does.
			for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
			    // Each series receives its own column from the first forecast row onward, taken
			    // from the post-processed matrix when one exists.
			    predictions[eachColumn].setForecast(parameters, MatrixUtils.getColumn(postprocessedEstimates != null ? postprocessedEstimates : estimateMatrix, eachColumn, estimateMatrix.length - parameters.getForecast()))
			            .setPerformanceIndicators(PostProcess.postProcessPerformanceIndicators(predictions[eachColumn].getPerformanceIndicators(), parameters));
			}
			
			
			// Average over all input series, rounded to four decimals.
			consolidatedAIC = MathUtils.fourDecimalFormat(consolidatedAIC/attributes);
			return new MultivariateForecast(forecastVsTime, estimateMatrix, postprocessedEstimates, refinedSeriesUnivariate, predictions).setConsolidatedAIC(consolidatedAIC)
					.setForecastPoints(parameters.getForecast()).setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(lastTimestamp)
					.setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
		}
		
		// Multivariate path: every array below is indexed by the reduced variable index.
		double[][] pastPredictions = new double[attributes][]; // for VARPI
		double[][] residuals = new double[attributes][];
		double[][] forecastMatrix;
		double[][] finalPrediction; 
		forecastVsTime = new JSONArray();
		double[] individualForecast = null;
		// Rows become instants, so a window of rows supplies the lagged values of all variables.
		forecastMatrix = MatrixUtils.transpose(stlResidual);
		
		
		if (parameters.isPerformVARMA()) {  // append the residual series as extra columns for the MA part
		    // Each residual row ends at the last modelled instant (residuals are its last values,
		    // also when a relation map shortened them), leaving zeros where no residual exists.
		    double[][] residualMatrix = new double[forecastMatrix[0].length][forecastMatrix.length];
		    
            // One residual row per modelled variable.
            for (int eachResidualIndex = 0; eachResidualIndex < (residualMatrix.length); eachResidualIndex++) {
                double[] eachResidual = regressionFits[eachResidualIndex].getResiduals();
                // Residuals are right-aligned so they sit at the instants they belong to. Example:
                // 97 rows and 94 residuals leave rows 0 to 2 at zero.
                System.arraycopy(eachResidual, 0, residualMatrix[eachResidualIndex],residualMatrix[eachResidualIndex].length - eachResidual.length, eachResidual.length);
            }
		    // Transposed to instants by variables, then placed to the right of the series columns:
		    // the series columns come first, the residual columns after.
		    residualMatrix = MatrixUtils.transpose(residualMatrix);
		    forecastMatrix = MatrixUtils.horizontalConcatenation(forecastMatrix, residualMatrix);
		}
		int forecastMatrixLength = forecastMatrix.length;
		// forecast
		double[][] eachVariableData = null;
		double[][] coefficientMatrix = new double[attributes][];
		// Read again from parameters, because the VARMA helpers replace the stored map with one
		// that also lists the residual columns.
		multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		
		// Updating forecastMatrix with a blank 2D array of zeros, but the purpose is to hold forecasted values so that the future forecasted values can be used to forecast further
		int cols = forecastMatrix[0].length;
		// The extra rows receive the forecasts one step at a time. For VARMA their residual
		// columns are never written, so future residual inputs are zero.
		double[][] expandedForecastMatrix = new double[forecastMatrixLength + parameters.getForecast()][cols];
		
		for (int eachRow = 0; eachRow < forecastMatrixLength; eachRow++) {
		    System.arraycopy(forecastMatrix[eachRow], 0, expandedForecastMatrix[eachRow], 0, cols);
		}
		
		forecastMatrix = expandedForecastMatrix;
		
		// Each step forecasts all variables from rows before the current one, then writes the new
		// row, which the next step uses as a lag.
		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
		    // Width matches the matrix rows, so the copy below fills a whole row; only the first
		    // attributes entries hold forecasts.
		    individualForecast = new double[attributes * (parameters.isPerformVARMA() ? 2 : 1)];
			int forecastLength = forecastMatrixLength + eachForecast;
			
			for (int eachVariable = 0 ; eachVariable < attributes; eachVariable++) {
			    
                // Example: 100 known rows, step 0 and lag 3 give rows 97 to 100. Row 100 is the
                // empty target row, so independentMatrix yields exactly one record, built from
                // rows 99, 98 and 97.
                int eachMaxOfLag = varLags[eachVariable].getMaxOfLags();
                int eachSumOfLag = varLags[eachVariable].getSumOfLags();
                
                // Related indices are columns of the forecast matrix; for VARMA they include the
                // residual columns.
                int[] selectedVariables = multivariateVariableRelationHashMap.get(eachVariable);
                
                if (selectedVariables == null || selectedVariables.length == 0) {
                    // Without a relation map every column is used, matching the column order of
                    // training.
                    eachVariableData = MatrixUtils.getSubMatrix(forecastMatrix, forecastLength - eachMaxOfLag, forecastLength, 0,(attributes*(parameters.isPerformVARMA() ? 2 : 1)) -  1);
                }
                else {                 
                    // Inclusive row range of lag + 1 rows, the last being the target row.
                    int[] selectedDataRange = IntStream.rangeClosed(forecastLength - eachMaxOfLag, forecastLength).toArray();
                    eachVariableData = MatrixUtils.getSubMatrix(forecastMatrix, selectedDataRange, selectedVariables);
                }
				// Same layout as training, so the coefficients line up; [0] is the single record.
				double[] independentLaggedSample = independentMatrix(eachVariableData, varLags[eachVariable].getLags(), eachSumOfLag, eachMaxOfLag, false)[0];
				
				//Exogenous forecasting
				if (futureExogSeries != null) {
					// Exogenous values are appended after the lagged terms in the same variable
					// order as in training, using this step's future value.
					int sizeOfLaggedExogSample = independentLaggedSample.length + futureExogSeries.length;
					double[] independentLaggedExogSample = new double[sizeOfLaggedExogSample];
					System.arraycopy(independentLaggedSample, 0, independentLaggedExogSample, 0, independentLaggedSample.length);
					for (int eachExogIndex = 0; eachExogIndex < futureExogSeries.length; eachExogIndex++) {
						independentLaggedExogSample[independentLaggedSample.length + eachExogIndex] = futureExogSeries[eachExogIndex][eachForecast];
					}
					
					independentLaggedSample = independentLaggedExogSample;
				}
				
				// Fits are indexed by reduced variable index, in the same order as the rows of
				// stlResidual.
				QueryResult eachRegressionFit = regressionFits[eachVariable];
				double[] coefficients = eachRegressionFit.getCoefficients();
				// Coefficients do not change between steps, so they are stored once, for the
				// coefficient layout used by the FEVD.
				if (eachForecast == 0) {
				    coefficientMatrix[eachVariable] = coefficients;
				}
				
				
				// Variables in one step see only earlier rows, so none of them uses another
				// variable's new forecast from the same step.
				individualForecast[eachVariable] = new ComputePredictions().estimateLinear(coefficients, independentLaggedSample, true);
				
				
			}
			
			// Writing the row makes this step's forecasts the lag-1 inputs of the next step.
			System.arraycopy(individualForecast, 0, forecastMatrix[forecastLength], 0, individualForecast.length);
			
		}
		
		// keep only the endogenous columns
		forecastMatrix = MatrixUtils.getSubMatrix(forecastMatrix, 0, forecastMatrixLength + parameters.getForecast() - 1, 0, attributes - 1);
		// After transposing, rows are variables and columns are instants, history followed by
		// forecast.
		forecastMatrix = MatrixUtils.transpose(forecastMatrix);
		
		
		// Post Forecasting Steps
		finalPrediction = new double[attributes][sizeOfRefinedSeries + parameters.getForecast()];
		
		// Each row is assembled as {leading actual values, in-sample predictions, forecasts}.
		for (int index = 0; index < attributes; index++) {
            
            // The first globalMaxLag instants have no prediction for the variable with the largest
            // lag, so the modelled values fill them.
            System.arraycopy(stlResidual[index], 0, finalPrediction[index], 0, globalMaxLag);
		    
            // Forecasts start after the modelled length, which for VARMA is the clipped length set
            // above.
            System.arraycopy(forecastMatrix[index],forecastMatrixLength, finalPrediction[index], stlResidual[index].length, forecastMatrix[index].length-forecastMatrixLength);
		}
		
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
		    // One in-sample prediction per instant after this variable's own maximum lag.
		    pastPredictions[eachVariable] = regressionFits[eachVariable].getPredictions();
     		residuals[eachVariable] = regressionFits[eachVariable].getResiduals();
     	}
		
		//Add the remaining predictions within residual series finalPrediction {clipped, prediction, forecast}
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
		    int eachMaxOfLag = varLags[eachVariable].getMaxOfLags();
            // Example: 100 instants and lag 2 give 98 predictions in slots 2 to 99. A variable
            // whose lag is below globalMaxLag overwrites some of the leading actual values.
            int pairs = sizeOfRefinedSeries - eachMaxOfLag;
            
            //Goes till the end of series.
            for (int eachData = 0; eachData < pairs; eachData++) {
                finalPrediction[eachVariable][eachData + eachMaxOfLag] = pastPredictions[eachVariable][eachData];
            }
		}
		
            if(parameters.isPerformVARMA()) {
                // Restores the values clipped off for VARMA, before the add-back so that trend and
                // season line up with the full timeline. Example: 100 modelled values clipped to
                // 97 gives their 3 leading values prepended.
                int difference = (unclippedSeries[0].length ) - sizeOfRefinedSeries;
                // Positive only after VARMA clipping.
                if( difference > 0) {
                    
                    for(int eachSeriesIndex = 0; eachSeriesIndex < attributes; eachSeriesIndex++ ) {
                        double[] restoredPrediction = new double[ finalPrediction[eachSeriesIndex].length + difference];
                        System.arraycopy(unclippedSeries[eachSeriesIndex], 0, restoredPrediction, 0, difference );
                        System.arraycopy(finalPrediction[eachSeriesIndex], 0, restoredPrediction, difference, finalPrediction[eachSeriesIndex].length );
                        finalPrediction[eachSeriesIndex] = restoredPrediction;
                    }
                }
            }

            // Series whose remainder was constant go back first (as its mean, in the index space
            // of the STL arrays), so that the add-back below gives every series its own trend and
            // season, these included.
            if (!detrendedZeroVarianceIndices.isEmpty()) {
                // Rows whose remainder was constant are reinserted with their mean, so rows line
                // up with the STL arrays before trend and season are added.
                finalPrediction = addZeroVarianceNaiveForecast(detrendedZeroVarianceIndices, detrendedZeroVarianceMean, finalPrediction);
                attributes = finalPrediction.length;
                lags = addElements(lags, detrendedZeroVarianceIndices);
            }

		// Extends the stored STL trend and seasonal components over the forecast horizon.
		STLDecomposition stl = new STLDecomposition();
		
            //To forecast actual values if there is seasonal frequency
            for (int eachSeries = 0; eachSeries < attributes; eachSeries++) {

                // A nonzero first frequency marks a variable that went through STL; all others
                // take the retrend branch.
                if (stlFreq[eachSeries][0] != 0) {
                    // Every flagged decomposition contributes its own trend and season, because a
                    // chained decomposition splits the series into several trend-season pairs plus
                    // the modelled remainder.
                    for(int eachValidFrequency = TOP_N_SEASONAL_PROFILE_FREQUENCIES - 1; eachValidFrequency >= 0 ; eachValidFrequency--) {
                        if (eachSTLValid[eachSeries][eachValidFrequency]) {
                            // The loop below reads the seasonal and trend forecasts at every
                            // instant of the row, history and forecast alike.
                            double[] seasonalForecast = stl.forecastSeasonalComponent(eachSTL[eachSeries][eachValidFrequency].getSeasonal(),parameters.getForecast(), stlFreq[eachSeries][eachValidFrequency]);
                            // Uses the grid of the last refined series; all refined series share
                            // its length.
                            double[] trendForecast =  stl.forecastTrendComponent(refineTimeSeries.getDummyTime(), eachSTL[eachSeries][eachValidFrequency].getTrend(), parameters.getForecast()); 
                            int totalInstants = finalPrediction[0].length; // instants
                            for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++){
                                    finalPrediction[eachSeries][eachInstant] = trendForecast[eachInstant] + seasonalForecast[eachInstant]  + finalPrediction[eachSeries][eachInstant] ;
                            }
                        }
                    }
                } else {
                    // Variables without STL get their trend put back if one was detected and removed
                    // (only the STL path detrends; without it the raw series was modelled).
                    finalPrediction[eachSeries] = (parameters.isPerformSTLDecompositionForMultivariate() && trendHandlerObject[eachSeries].isTrendDetected()) ? 
                                                    trendHandlerObject[eachSeries].retrendWithoutScaling(finalPrediction[eachSeries]) : finalPrediction[eachSeries];
                }
            }
	
            
            
            // Regresses the step indices 1..n on each variable's forecast values; exponential and
            // power are the alternatives when the linear fit fails. If one of them is used for any
            // variable, the request is rejected.
            if (!parameters.isAllowExponentialVARForecast()) {
                // Candidate models for the check: linear, exponential and power.
                LinkedHashSet<RegressionModel> regressionModels = new LinkedHashSet<>();
                regressionModels.add(RegressionModel.LINEAR);
                regressionModels.add(RegressionModel.EXPONENTIAL);
                regressionModels.add(RegressionModel.POWER);
                // Step indices 1..n. Example: a horizon of 3 gives [1, 2, 3], regressed on the 3
                // forecast values of each variable.
                double[] dependentVariableforTrendFit = IntStream.range(1, parameters.getForecast() + 1).mapToDouble(i  -> i).toArray();
                // the trend has to be by default linear
                for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
                    // One column: the last getForecast() values of this variable's prediction row.
                    double[][] independentVariableTransposed = MatrixUtils.transpose(new double[][] {
                        Arrays.copyOfRange(finalPrediction[eachVariable], finalPrediction[eachVariable].length - parameters.getForecast(), finalPrediction[eachVariable].length)
                    });
                    QueryResult result = new FitRegressionModel().fit(dependentVariableforTrendFit, independentVariableTransposed, regressionModels, null, false, true);
                    // A non-linear best model is taken to mean the forecast is growing too fast,
                    // and the whole request is rejected.
                    if (result.getRegressionModel().equals(RegressionModel.EXPONENTIAL) || result.getRegressionModel().equals(RegressionModel.POWER)) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4314, Poor data quality, Forecast may go exponential", null);
                    }
                }
            }
            
            // Reinsertion runs in reverse order of removal: the detrended-constant series went
            // back before the add-back, the original constant series go back now in full index
            // space, so each index list matches the matrix it is applied to. Their lags are 0.
            if (!zeroVarianceIndices.isEmpty()) {	// adds removed indices as naive forecast as we do for univariate
				// Reinserted in full index space as naive constant forecasts. Row order now
				// matches the input series and copyOfRefinedSeries.
				finalPrediction = addZeroVarianceNaiveForecast(zeroVarianceIndices, zeroVarianceMean, finalPrediction);
				attributes = finalPrediction.length;
				lags = addElements(lags, zeroVarianceIndices);
				
		}
            

		//Performance indicators for each series
		Forecast[] eachSeriesPI = new Forecast[attributes];
		// Advances only for fitted series, so it stays aligned with regressionFits, which lists
		// nothing for constant series.
		int regressionFitIndex = 0;		// zero variance adjustment
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			
			// Trend statistics come from the refined input before any removal, indexed in full
			// space.
			TrendHandler trendHandlerStatistics = new TrendHandler(copyOfRefinedSeries[eachVariable]);
			// The detrended-constant indices and the STL arrays count only the series left after
			// the constant inputs were removed.
			int reducedIndex = eachVariable;
			// Converts to the reduced index. Example: with series 1 removed, series 3 maps to 2.
			for (int eachRemoved : zeroVarianceIndices) {
			    reducedIndex -= (eachRemoved < eachVariable) ? 1 : 0;
			}
			
			// A series that was not constant but became constant after detrending has no
			// regression, so its indicators use 0 model parameters and no post-processing.
			if(!zeroVarianceIndices.contains(eachVariable) && (detrendedZeroVarianceIndices.contains(reducedIndex))) {
			    // Compares the refined actual values with the full row of history predictions and
			    // forecasts.
			    PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], false, 0);
			    
			    eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, null)
                        .setZeroVariance(true)
                        .setHasTrend(trendHandlerStatistics.isTrendDetected())
                        .setTrendStrength(trendHandlerStatistics.getTrendStrength())
                        .setTrendDirection(trendHandlerStatistics.getTrendDirection());
			} else if ( !zeroVarianceIndices.isEmpty() && (zeroVarianceIndices.contains(eachVariable))) {
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], false, 0);
				
                // The same option set as for the prediction matrix, so the indicators describe the
                // values as they are reported.
                if (parameters.isSuppressNegatives() 
                        || parameters.isCount() 
                        || parameters.isPercentage() 
                        || parameters.reportAsInteger() 
                        || parameters.getUpperBound() != null 
                        || parameters.getLowerBound() != null) {
                    performanceIndicators = PostProcess.postProcessPerformanceIndicators(performanceIndicators, parameters);
                }
                
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, null)
                        .setZeroVariance(true)
                        .setHasTrend(trendHandlerStatistics.isTrendDetected())
                        .setTrendStrength(trendHandlerStatistics.getTrendStrength())
                        .setTrendDirection(trendHandlerStatistics.getTrendDirection());
			}
			else {
				
                // The number of model parameters is this series' coefficient count.
                PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], false,
                        regressionFits[regressionFitIndex].getCoefficients().length);
                
                if (parameters.isSuppressNegatives() 
                        || parameters.isCount() 
                        || parameters.isPercentage() 
                        || parameters.reportAsInteger() 
                        || parameters.getUpperBound() != null 
                        || parameters.getLowerBound() != null) {
                    performanceIndicators = PostProcess.postProcessPerformanceIndicators(performanceIndicators, parameters);
                }
                
				// Seasonality is reported only when STL gave a positive strength.
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, regressionFits[regressionFitIndex])
						.setZeroVariance(false)
						.setHasTrend(trendHandlerStatistics.isTrendDetected())
						.setTrendStrength(trendHandlerStatistics.getTrendStrength())
						.setTrendDirection(trendHandlerStatistics.getTrendDirection())
						.setFrequency(stlValidFrequency[reducedIndex])
						.setIsSeasonal(stlStrength[reducedIndex] > 0.0 ? isVariableSeasonal[reducedIndex] : false)
						.setSeasonalityStrength(stlStrength[reducedIndex]);

				regressionFitIndex++;
			}
			
		}
		
		// Rows become instants, the layout forecastVSTimeArray reads.
		finalPrediction = MatrixUtils.transpose(finalPrediction);
		
		// attributes now counts all series. Example: 3 series and maxOfLags 2 give 3 * 3 * 2 = 18.
		int modelParameters = attributes * (attributes * maxOfLags);
		
		// The FEVD reads one block per lag over the fitted series (lag-major), while each fit lays
		// its coefficients out per related variable, then MA, exogenous and intercept terms.
		double[][] arCoefficients = new double[coefficientMatrix.length][coefficientMatrix.length * globalMaxLag];
		// Example, without a map: lags [2, 1] and 2 variables place coefficients (var 0 lag 1, var
		// 0 lag 2, var 1 lag 1) in columns 0, 2 and 1.
		for (int eachVariable = 0; eachVariable < coefficientMatrix.length; eachVariable++) {
			// Without a map, position k stands for variable k; with one, for related[k].
			int[] related = multivariateVariableRelationHashMap.get(eachVariable);
			int column = 0;
			for (int position = 0; position < varLags[eachVariable].getLags().length; position++) {
				int variable = (related == null || related.length == 0) ? position : related[position];
				for (int eachLag = 0; eachLag < varLags[eachVariable].getLags()[position]; eachLag++, column++) {
					// Residual (MA) columns have indices at or above the variable count, so they
					// are skipped and only AR terms enter the FEVD.
					if (variable < coefficientMatrix.length) {
						arCoefficients[eachVariable][eachLag * coefficientMatrix.length + variable] = coefficientMatrix[eachVariable][column];
					}
				}
			}
		}
		// globalMaxLag holds the lags finally fitted; maxOfLags predates the AIC searches.
		VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, sizeOfRefinedSeries, residuals, modelParameters, globalMaxLag, arCoefficients, parameters.getForecast());
		// Filled only when post-processing runs; the raw predictions are returned as well.
		double[][] postprocessedFinalPrediction = null;
        if (!parameters.isSuppressNegatives() 
                && !parameters.isCount() 
                && !parameters.isPercentage() 
                && !parameters.reportAsInteger() 
                && parameters.getUpperBound() == null 
                && parameters.getLowerBound() == null) {
            // Forecast rows are the last getForecast() rows of the prediction matrix.
            forecastVsTime = forecastVSTimeArray(finalPrediction, lastTimestamp, parameters.getInterval(), parameters.getForecast(), finalPrediction.length - parameters.getForecast());
        }
        else {
            postprocessedFinalPrediction = PostProcess.postProcess(MatrixUtils.copy(finalPrediction), parameters);
            forecastVsTime = forecastVSTimeArray(postprocessedFinalPrediction, lastTimestamp, parameters.getInterval(), parameters.getForecast(), finalPrediction.length - parameters.getForecast());
        }
        
		// Lags include zeros for constant series, and the actual series is the full refined copy.
		MultivariateForecast forecastResults = new MultivariateForecast(forecastVsTime, finalPrediction, postprocessedFinalPrediction, copyOfRefinedSeries, eachSeriesPI, lags)
				.setConsolidatedAIC(varPI.getAIC())
				.setForecastPoints(parameters.getForecast())
				.setLastTimeStamp(lastTimestamp)
				.setInterval(parameters.getInterval())
				.setMaxLag(maxLag)
				.setMultivariate(true)
				.setPerformedSTLDecomposition(parameters.isPerformSTLDecompositionForMultivariate());
				
		// FEVD is computed only on request, from the lag-major AR coefficients.
		if (parameters.isCalculateFEVD()) {
			forecastResults.setFevd(varPI.calculateFEVD());
		}
		
		// Forecast exogenous values are returned only when they were produced here.
		if (isFutureExogForecasted) {
			forecastResults.setForecastedExogSeries(futureExogSeries);
		}
		
		// The model name follows the VARMA flag and whether exogenous series were used.
		if (parameters.isPerformVARMA()) {
			if (pastExogSeries != null) {
				forecastResults.setMultivariateForecastModel(MultivariateForecastModel.VARMAX);
			}
			else {
				forecastResults.setMultivariateForecastModel(MultivariateForecastModel.VARMA);
			}
		}
		else if (pastExogSeries != null) {
			forecastResults.setMultivariateForecastModel(MultivariateForecastModel.VARX);
		}
		else {
			forecastResults.setMultivariateForecastModel(MultivariateForecastModel.VAR);
		}
		
		return forecastResults;
	}


    /**
     * Iterative VARMA fit. A VAR fit with every variable at maxOfLags gives initial residuals,
     * which are then used as extra lagged regressors and refitted, refreshing the residuals each
     * time. On success the clipped rows replace the caller's rows in stlResidual; any exception
     * inside returns null, which the caller treats as a failed fit.
     */
    private QueryResult[] fitVARMA(double[][] stlResidual, double[][] pastExogSeries, int sumOfLags,
            int maxOfLags, ForecastParameters parameters) throws MLException {
        
        QueryResult[] regressionFits = null;
        try {
            // All variables use the largest order for the initial VAR, so all residual arrays have
            // the same length.
            int[] tempLags = new int[stlResidual.length];
            Arrays.fill(tempLags, maxOfLags);
            // Example: 2 variables at order 3 give lags [3, 3] and sum 6; each residual array has
            // observations - 3 values.
            double[][] initialResiduals = fetchInitialResiduals(stlResidual, tempLags, maxOfLags * stlResidual.length, maxOfLags, parameters);
            // Clipping by the same order makes the series rows as long as the initial residuals.
            double[][] clippedSTLResidual = clipDataBasedOnMaxLag(stlResidual, maxOfLags);
            int attributes = clippedSTLResidual.length;
            int clippedSamplesSize = clippedSTLResidual[0].length;
            // Rows 0..n-1 hold the clipped series, rows n..2n-1 their residuals.
            double[][] tempData = new double[attributes * 2][clippedSamplesSize];
            for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                System.arraycopy(clippedSTLResidual[eachAttribute], 0, tempData[eachAttribute], 0, clippedSamplesSize);
                // Right-aligns the residuals; the offset is 0 when they match the clipped length.
                int initialDestIndex = clippedSamplesSize - initialResiduals[eachAttribute].length;
                System.arraycopy(initialResiduals[eachAttribute], 0, tempData[attributes + eachAttribute], initialDestIndex, initialResiduals[eachAttribute].length);
            }
            
            double[][] residuals = null;
            double bestAIC = Double.POSITIVE_INFINITY;
            int varmaSampleSize = attributes * 2;
            // Each listed variable also gets the residual rows of its related variables. The
            // expanded map stays in parameters for the forecast loop.
            parameters.setmultivariateVariableRelationHashMap(variableRelationHashMapBasedOnVARMA(parameters.getmultivariateVariableRelationHashMap(), 
                    clippedSTLResidual.length));
            for (int eachIteration = 0; eachIteration < 10; eachIteration++  ) {
                // Relies on the lags field, which the caller set to the doubled VARMA lags before
                // calling.
                // Exogenous rows are clipped with the series so each design row keeps its own instant.
                QueryResult[] eachRegressionfit = fitRegressionModel(tempData, pastExogSeries == null ? null : clipDataBasedOnMaxLag(pastExogSeries, maxOfLags), lags, sumOfLags, maxOfLags, clippedSTLResidual.length, clippedSTLResidual[0].length, parameters);
                // One residual array per variable, possibly of different lengths.
                residuals = frameResidualsFromRegressionFit(eachRegressionfit);
                
                //Calculate the AIC value
                // With a relation map the variables' lags, hence their residual counts, differ; the
                // AIC takes the instants they share, the last ones.
                int sharedLength = Arrays.stream(residuals).mapToInt(eachResidual -> eachResidual.length).min().getAsInt();
                // Keeps the last sharedLength values of each residual array.
                double[][] sharedResiduals = Arrays.stream(residuals).map(eachResidual -> Arrays.copyOfRange(eachResidual, eachResidual.length - sharedLength, eachResidual.length)).toArray(double[][]::new);
                // Counts both series and residual rows. Example: 2 variables and order 3 give 4 *
                // 4 * 3 = 48.
                int modelParameters = varmaSampleSize * (varmaSampleSize * maxOfLags);
                VARPerformanceIndicators varPI = new VARPerformanceIndicators(varmaSampleSize, clippedSamplesSize, sharedResiduals, modelParameters, maxOfLags, null);
                double currentAIC = varPI.getAIC();
                // The first pass regresses on the plain VAR's residuals, not on this model's own, so
                // its forecasts can run away; it only seeds the refits. Of the refits the one with
                // the lowest AIC is kept, and the first that does not lower it ends the loop.
                if (eachIteration != 0 ) {
                    if ( currentAIC < bestAIC) {
                        bestAIC = currentAIC;
                        regressionFits = eachRegressionfit;
                    }
                    else {
                        break;
                    }
                }
                
                
                // New residuals replace the residual rows for the next refit; shorter arrays are
                // right-aligned with zeros in front.
                for ( int eachResidual = 0; eachResidual < attributes; eachResidual++) {
                    int destIndex = clippedSamplesSize - residuals[eachResidual].length;
                    if (destIndex > 0) {
                        Arrays.fill(tempData[attributes + eachResidual], 0, destIndex, 0);
                    }
                    System.arraycopy(residuals[eachResidual], 0, tempData[attributes + eachResidual], destIndex, residuals[eachResidual].length);
                }
            }            
            // Copies row references, so the caller's array now holds the clipped rows, while its
            // earlier copy still holds the old ones.
            System.arraycopy(clippedSTLResidual, 0, stlResidual, 0, clippedSTLResidual.length);
            
        } catch (Exception e) {
            // Also reached when the initial fit fails and its null residuals are used.
            regressionFits = null;
        }
        
        return regressionFits;
        
    }


    /**
     * Drops the first maxOfLags values of every row. Example: 100 values and order 3 leave 97.
     */
    private double[][] clipDataBasedOnMaxLag(double[][] stlResidual, int maxOfLags) {
        double[][] data = new double[stlResidual.length][];
        for (int eachVariable = 0 ; eachVariable < stlResidual.length; eachVariable++) {
            int observations = stlResidual[eachVariable].length;
            data[eachVariable] = Arrays.copyOfRange(stlResidual[eachVariable], maxOfLags, observations);
        }        
        return data;
    }


    /**
     * Plain VAR without exogenous columns; as a side effect it replaces varLags and, on failure,
     * may switch off the multivariate flag of the parameters given.
     */
    private double[][] fetchInitialResiduals(double[][] stlResidual, int[] tempLags, int sumOfLags, int maxOfLags, ForecastParameters parameters) {
        
        QueryResult[] regressionResult = fitRegressionModel(stlResidual, null, tempLags, sumOfLags, maxOfLags,
                stlResidual.length, stlResidual[0].length, parameters);
        return regressionResult == null ? null : frameResidualsFromRegressionFit(regressionResult);
    }


    /**
     * Collects each fit's residuals, one row per variable.
     */
    private double[][] frameResidualsFromRegressionFit(QueryResult[] regressionFit) {
        int features = regressionFit.length;
        double[][] regressionResiduals = new double[features][];
        for (int eachVariable = 0; eachVariable < features; eachVariable++) {
            regressionResiduals[eachVariable] = regressionFit[eachVariable].getResiduals();
        }
        return regressionResiduals;
    }


    /**
     * Exhaustive VARMA order search. It tries every order tuple in 1..maxLag in counting order,
     * fitting each with its own initial residuals, and keeps the lowest AIC. The first tuple that
     * does not lower the AIC ends the search. The winner's varLags, lags and clipped rows are then
     * installed.
     */
    private QueryResult[] fitVARMABasedOnAIC(double[][] stlResidual, double[][] pastExogSeries, int maxLag,
            ForecastParameters parameters) throws MLException {
        
        int modelParameters = 0;
        int attributes = stlResidual.length;
        // Stays 1 if no combination lowers the AIC, in which case the first combination's stored
        // result decides success.
        int bestIndex = 1;
        double bestAIC = Double.MAX_VALUE;
        // Example: maxLag 7 and 3 variables give 343 tuples; the early stop usually ends the
        // search much sooner.
        long combinations = (long) Math.pow(maxLag, attributes);
        QueryResult[] regressionFits = null;
        double[][] tempData = null;
        double consolidatedAIC;
        // Per tuple: the fits, varLags, orders and clipped rows, so the winner can be installed
        // after the loop.
        Map<Integer, QueryResult[]> resultsForEachLag = new HashMap<>();
        Map<Integer, VariableLags[]> varLagsForEachLag = new HashMap<>();
        Map<Integer, int[]> allCombolag = new HashMap<>();
        Map<Integer, double[][]> clippedDataForEachLag = new HashMap<>();
        double[][] residual = null;
        // Remembered so that failed candidates, which switch the flag off, do not decide the final
        // flag.
        boolean isMultivariate = parameters.isMultivariate();

        // Expanded once, so every candidate fit uses the residual rows.
        parameters.setmultivariateVariableRelationHashMap(variableRelationHashMapBasedOnVARMA(parameters.getmultivariateVariableRelationHashMap(), 
                stlResidual.length));
        for (int i = 1; i <= combinations ; i++) {
            
            // Tuple number i - 1; see optimalLagsPossibleCombinations.
            int[] eachNonZeroLags = optimalLagsPossibleCombinations(i - 1, attributes, maxLag);
            int eachSumOfLags = 0;
            int eachMaxOfLag = 0;
            
            for (int eachLag = 0; eachLag < eachNonZeroLags.length; eachLag++) {
                if ( eachNonZeroLags[eachLag] > eachMaxOfLag) {
                    eachMaxOfLag = eachNonZeroLags[eachLag];
                }
                eachSumOfLags += eachNonZeroLags[eachLag];
            }
            // Counts the series rows only. Example: 2 variables and maximum order 3 give 12.
            modelParameters = attributes * (attributes * eachMaxOfLag);
            
            //Get initial Residuals for each lags.
            double[][] initialResiduals = fetchInitialResiduals(stlResidual, eachNonZeroLags, eachSumOfLags, eachMaxOfLag, new ForecastParameters().
                    setAllowUnivariateModel(parameters.isAllowUnivariateModel()).setMultivariate(parameters.isMultivariate()));
            // A singular initial fit rules this combination out; the caller falls back when none fits.
            if(initialResiduals == null) {
                continue;
            }
            // Clipped by this tuple's largest order, matching its initial residuals.
            double[][] clippedSTLResidual = clipDataBasedOnMaxLag(stlResidual, eachMaxOfLag);
            // Stacks series rows over residual rows, as fitVARMA does.
            tempData = MatrixUtils.verticalConcatenation(clippedSTLResidual, initialResiduals);
            
            // The tuple is repeated for the residual rows, and the lag sum doubles with it.
            int[] eachVARMALag = new int[tempData.length];
            System.arraycopy(eachNonZeroLags, 0, eachVARMALag, 0, eachNonZeroLags.length);
            System.arraycopy(eachNonZeroLags, 0, eachVARMALag, eachNonZeroLags.length, eachNonZeroLags.length);
            regressionFits = fitRegressionModel(tempData, pastExogSeries == null ? null : clipDataBasedOnMaxLag(pastExogSeries, eachMaxOfLag), eachVARMALag, eachSumOfLags * 2, eachMaxOfLag, clippedSTLResidual.length, clippedSTLResidual[0].length, parameters);
            resultsForEachLag.put(i, regressionFits);
            // The array stored is the one this fit just allocated, so later fits do not change it.
            varLagsForEachLag.put(i, varLags );
            allCombolag.put(i, eachNonZeroLags);
            clippedDataForEachLag.put(i, clippedSTLResidual);
            
            if ( regressionFits != null) {
                // Largest per-variable order, which fixes how many trailing residuals every
                // variable shares.
                int maximumLag = -1;
                residual = new double[attributes][];
                for (int eachLag = 0; eachLag < attributes; eachLag++) {
                    int maxOfLag = varLags[eachLag].getMaxOfLags();
                    if( maxOfLag > maximumLag) {
                        maximumLag = maxOfLag;
                    }
                }
                
                for(int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                    // Keeps the last clippedLen - maximumLag residuals so every variable's
                    // residual array has the same length and instants for the AIC.
                    double[] fitResiduals = regressionFits[eachAttribute].getResiduals();
                    residual[eachAttribute] = Arrays.copyOfRange(fitResiduals, fitResiduals.length - (clippedSTLResidual[0].length - maximumLag), fitResiduals.length);
                    regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
                }
                resultsForEachLag.put(i, regressionFits);
                // AIC over the series rows only, on the clipped length.
                VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, clippedSTLResidual[0].length, residual, modelParameters, eachMaxOfLag, null);
                consolidatedAIC = varPI.getAIC();
                
                // The first tuple that does not lower the AIC ends the search.
                if (bestAIC > consolidatedAIC) {
                    bestAIC = consolidatedAIC;
                    bestIndex = i;
                }
                else {
                    break;
                }
            }
        }
        // If no combination produced a fit, null is returned and the caller's rows stay
        // unclipped. A combination that failed does not switch the multivariate flag off.
        if (resultsForEachLag.get(bestIndex) == null) {
            return null;
        }
        // Restores the caller's flag, which a failed candidate may have switched off.
        parameters.setMultivariate(isMultivariate);
        // Restores the winner's per-variable lags, since each candidate fit replaced varLags.
        varLags = varLagsForEachLag.get(bestIndex);      
        lags = allCombolag.get(bestIndex);
        // The caller's array takes the winner's clipped rows.
        System.arraycopy(clippedDataForEachLag.get(bestIndex), 0, stlResidual, 0, stlResidual.length);
        return resultsForEachLag.get(bestIndex);
    }


    /**
     * Order search over the variables whose AR order was zero; all other orders stay fixed.
     * Candidates go in counting order, the lowest AIC is kept, and the first candidate that does
     * not lower it ends the search. Returns null, with varLags and lags set to null, when nothing
     * fits.
     */
    private QueryResult[] getOptimalLagBasedOnAIC(double[][] scaledSeries, double[][] exogSeries, int maxLag,
            ForecastParameters params, int[] lags, ArrayList<Integer> zeroLagIndices) throws MLException {
        
        int modelParameters = 0;
        int attributes = scaledSeries.length;
        double bestAIC = Double.MAX_VALUE;
        double[][] residual = null;
        QueryResult[] bestRegressionFits = null;
        VariableLags[] bestVarLags = null;
        int[] bestLags = null;
        boolean isMultivariate = params.isMultivariate();
        // Without undecided variables no candidate is tried and null is returned.
        if (zeroLagIndices != null && zeroLagIndices.size() != 0) {
            // Example: maxLag 7 and 2 undecided variables give 49 candidates.
            long combinations = (long) Math.pow(maxLag, zeroLagIndices.size());
            for (int i = 1; i <= combinations; i++) { 	// iterate over each combination, populate Lag

                // Fresh copy per candidate, so filled-in orders do not carry over to the next one.
                int[] eachNonZeroLags = Arrays.copyOf(lags, lags.length);
                int[] eachCombination = optimalLagsPossibleCombinations(i - 1, zeroLagIndices.size(), maxLag);
                for (int eachLag = 0; eachLag < zeroLagIndices.size(); eachLag++) {
                    // Fills only the undecided positions with this candidate's orders.
                    eachNonZeroLags[zeroLagIndices.get(eachLag)] = eachCombination[eachLag];
                }
                
                int eachSumOfLags = 0;
                int eachMaxOfLag = 0;
                
                for (int eachLag = 0; eachLag < eachNonZeroLags.length; eachLag++) {
                    if ( eachNonZeroLags[eachLag] > eachMaxOfLag) {
                        eachMaxOfLag = eachNonZeroLags[eachLag];
                    }
                    eachSumOfLags += eachNonZeroLags[eachLag];
                }
                // Example: 3 variables and largest order 2 give 18.
                modelParameters = attributes * (attributes * eachMaxOfLag);
                
                // Plain VAR fit with this candidate's orders and the exogenous columns.
                QueryResult[] regressionFits = fitRegressionModel(scaledSeries, exogSeries, eachNonZeroLags, eachSumOfLags, eachMaxOfLag, scaledSeries.length, scaledSeries[0].length, params);
                if (regressionFits != null) {
                    int maximumLag = -1;
                    residual = new double[attributes][];
                    for (int eachLag = 0; eachLag < attributes; eachLag++) {
                        // Largest per-variable order, which fixes the common residual length.
                        int maxOfLag = varLags[eachLag].getMaxOfLags();
                        if( maxOfLag > maximumLag) {
                            maximumLag = maxOfLag;
                        }
                    }
                    
                    for(int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
                        // Keeps the first (length - maximumLag) residuals of each variable so all
                        // arrays are equally long; no array is shorter than that.
                        residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(), scaledSeries[0].length - maximumLag);
                        regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
                    }
                    
                    // AIC on the equal-length residuals, with this candidate's largest order.
                    VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, scaledSeries[0].length, residual, modelParameters, eachMaxOfLag, null);
                    double currentAIC = varPI.getAIC();
                    // The first candidate that does not lower the AIC ends the search.
                    if (bestAIC > currentAIC) {
                        bestAIC = currentAIC;
                        bestRegressionFits = regressionFits;
                        bestVarLags = varLags;
                        bestLags = eachNonZeroLags;
                    }
                    else {
                        // Orders later in counting order are not tried after this point.
                        break;
                    }
                }
            }
        }
        // A candidate that failed does not switch the multivariate flag off when another fitted.
        if (bestRegressionFits != null) {
            params.setMultivariate(isMultivariate);
        }
        // Each candidate fit replaced varLags, so the winner's array and orders are restored.
        varLags = bestVarLags;	// update varLags
        this.lags = bestLags;
        return bestRegressionFits;
    }


    /**
     * Returns tuple number combination (from 0) of all tuples of arraySize values in 1..maxLag,
     * with the rightmost position varying fastest. Example: size 2, maxLag 2 gives [1,1], [1,2],
     * [2,1], [2,2] for 0 to 3. The count grows as maxLag^arraySize, for example 7^10 =
     * 282475249, so the searches take one tuple at a time. maxLag must be at least 1.
     */
    private int[] optimalLagsPossibleCombinations(long combination, int arraySize, int maxLag) {
        
        // Each position holds an order from 1 to maxLag.
        int[] array = new int[arraySize];          // this is a variation with replacement !!
        // The digits of combination in base maxLag, each plus 1, from the rightmost position.
        for ( int eachElement = arraySize - 1 ; eachElement >=0 ; eachElement--) {
            // Example: combination 5, size 2 and maxLag 3 give 5 % 3 = 2, so 3 on the right; then
            // 1 % 3 = 1, so 2 on the left: [2, 3].
            array[eachElement] = (int) (combination % maxLag) + 1;
            combination /= maxLag;
        }
        
        return array;
    }

	/**
	 * Fits one linear regression per variable on lagged rows. A variable without a relation entry
	 * uses every row with the given lags; one with an entry uses only its related rows, each with
	 * its own lag. varLags is rebuilt on each call. A singular matrix gives null and, if
	 * univariate models are allowed, switches the multivariate flag off.
	 */
	private QueryResult[] fitRegressionModel(double[][] series, double[][] exogSeries, int[] lags, int sumOfLags, int maxOfLags, int attributes, int observations, ForecastParameters parameters) {
        
        // create fetch matrix based on hashmap
        HashMap<Integer, int[]> featureRelationHashMap = parameters.getmultivariateVariableRelationHashMap();	// variableIndex as key and corresponding feature indices as value
        // One fit per variable row; for VARMA only the first attributes rows are dependents, while
        // residual rows serve only as regressors.
        QueryResult[] regressionFits = new QueryResult[attributes];
        LinkedHashSet<RegressionModel> regressionModels = new LinkedHashSet<>();
        regressionModels.add(RegressionModel.LINEAR);
        
        // The lag sum and maximum parameters are overwritten per related variable, so their values
        // as passed are kept here.
        int sumOfLagsCopy = sumOfLags, maxOfLagsCopy = maxOfLags;
        // A new array each call; the AIC searches rely on this when they store it per candidate.
        varLags = new VariableLags[attributes];
        
        double[] dependentVariableCopy;
        try {
            // Every instant is kept when related rows are selected.
            int[] selectedColumns = IntStream.range(0, observations).toArray();
            
            for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
                dependentVariableCopy = null;
                int[] eachFeatureRelation =  featureRelationHashMap.get(eachVariable);
                int[] newLags;
                double[][] reducedSeries;
                // Without a relation entry, every row is a regressor with the given lags.
                if(eachFeatureRelation == null || eachFeatureRelation.length == 0) {
                    newLags = lags;
                    reducedSeries = series;
                    sumOfLags = sumOfLagsCopy;
                    maxOfLags = maxOfLagsCopy;
                    // The dependent is the variable's own row from its maximum lag onward, so
                    // record t predicts the value at t + maxOfLags.
                    dependentVariableCopy = Arrays.copyOfRange(series[eachVariable], maxOfLags, observations);
                    varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(lags).setEachFeatureRelationIndices(eachFeatureRelation)
                            .setSumOfLags(sumOfLagsCopy).setMaxOfLags(maxOfLagsCopy);
                }
                else {
                    // Only the related rows, in the order listed.
                    reducedSeries = MatrixUtils.getSubMatrix(series, eachFeatureRelation, selectedColumns);
                    newLags = new int[eachFeatureRelation.length];
                    sumOfLags = 0;
                    maxOfLags = 0;
                    
                    int dependentVariableIndex = -1;
                    for (int eachLag = 0; eachLag < eachFeatureRelation.length; eachLag++) {
                        // Finds the variable's own row in its relation list; forecast makes sure
                        // the variable is listed.
                        if (eachFeatureRelation[eachLag] == eachVariable) {
                                dependentVariableIndex = eachLag;
                        }
                        
                            // Lags are looked up by global row index, so residual rows listed in a
                            // VARMA-expanded map take the repeated orders.
                            newLags[eachLag] = lags[eachFeatureRelation[eachLag]];
                            
                        if (newLags[eachLag] > maxOfLags) {
                                maxOfLags = newLags[eachLag];
                            }
                        sumOfLags += newLags[eachLag];
                    }
                
                    // Trimmed by this variable's own maximum lag, so its record count differs from
                    // that of other variables when lags differ.
                    dependentVariableCopy = Arrays.copyOfRange(reducedSeries[dependentVariableIndex], maxOfLags, observations);
                    
                    varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(newLags).setEachFeatureRelationIndices(eachFeatureRelation)
                        .setSumOfLags(sumOfLags).setMaxOfLags(maxOfLags); 
                }
                
                
                
                double[][] independentMatrix = null;
                double [][] transposedReducedSeries = MatrixUtils.transpose(reducedSeries);
                
                // Rows become instants, the layout independentMatrix reads.
                independentMatrix = independentMatrix(transposedReducedSeries, newLags, sumOfLags, maxOfLags, false);
                
                if(exogSeries != null) {
                    for ( int eachExogIndex = 0; eachExogIndex < exogSeries.length; eachExogIndex++) {
                        // Exogenous rows are trimmed by the same lag, so each record's exogenous
                        // value is taken at the instant being predicted.
                        independentMatrix = appendColumn(independentMatrix, Arrays.copyOfRange(exogSeries[eachExogIndex], maxOfLags, exogSeries[eachExogIndex].length));
                    }
                }
                // Linear model only; any MLException from a singular design ends the whole fit.
                regressionFits[eachVariable] = new FitRegressionModel().fit(dependentVariableCopy, independentMatrix, regressionModels, null, true, false);
                
            }
        }
        catch (MLException singularMatrixException) {
            // Lets forecast fall back to univariate models when that is allowed.
            if (parameters.isAllowUnivariateModel()) {
                parameters.setMultivariate(false);
            }
            regressionFits = null;
        }
        
        return regressionFits;
    }

    /**
     * Builds one record per instant t from maxOfLags onward. It takes lags[0] past values of
     * column 0, then lags[k] past values of each later column k, newest first. With
     * isIncludePresentValue, the later columns also include their value at t itself.
     */
    private static double[][] independentMatrix(double[][] data, int[] lags, int sumOfLags, int maxOfLags, boolean isIncludePresentValue) throws MLException {
        int population = data.length;
        int columns;
        // Including present values adds one column per column after the first.
        if (isIncludePresentValue) {
        	columns = sumOfLags + lags.length - 1;
        }
        else {
        	columns = sumOfLags;
        }
        // Example: 10 instants and maximum lag 3 give 7 records.
        int records = population - maxOfLags;
		// Column 0 takes its lags separately and never includes its present value.
		int targetLag = lags[0];
		int[] featureLags = new int[lags.length - 1];
		System.arraycopy(lags, 1, featureLags, 0, lags.length - 1);
		double[][] matrix = new double[records][columns];
		double[] record = null;
        int eachTargetLag, eachFeatureLag;
        // Example: lags [2, 1] at t = 5 give [x0(4), x0(3), x1(4)].
        for (int eachRecord = maxOfLags; eachRecord < population; eachRecord++) {
			record = new double[columns];
			for (eachTargetLag = 0; eachTargetLag < targetLag; eachTargetLag++) {
				record[eachTargetLag] = data[eachRecord - eachTargetLag - 1][0];
			}
			int carryLag = targetLag;
			// With present values, lag 0 (instant t) is the first value of each later column.
			if (isIncludePresentValue) {
				for (int feature = 0; feature < featureLags.length; feature++) {
					for (eachFeatureLag = 0; eachFeatureLag <= featureLags[feature]; eachFeatureLag++) {
						record[carryLag] = data[eachRecord - eachFeatureLag][feature + 1];
						carryLag++;
					}
				}
			} else {
				for (int feature = 0; feature < featureLags.length; feature++) {
					for (eachFeatureLag = 0; eachFeatureLag < featureLags[feature]; eachFeatureLag++) {
						record[carryLag] = data[eachRecord - eachFeatureLag - 1][feature + 1];
						carryLag++;
					}
				}
			}
			// Record index counts from zero at the first usable instant.
			matrix[eachRecord - maxOfLags] = record;
		}
		return matrix;
	}

	
	/**
	 * Largest lag the data allows. The base bound leaves at least one record per coefficient of
	 * the full VAR. With the matrix bound, p is cut to the smaller root of p^2 - n*p +
	 * 4096/attributes = 0, which keeps attributes * p * (n - p) near 4096.
	 */
	public int getMaxLag(int observations, int attributes, boolean isIncludeRealMatrixUpperBound) {
		// return maxLag computed by constraints
		int maxLag = (observations / (attributes + 1)) - 1;
		if (isIncludeRealMatrixUpperBound) {
			double root2 = 0;	// for giving the real upper bound of the data
			// Example: n 200 and 3 variables give a base of 49, and 3 * 49 * 151 = 22197, so the
			// bound applies.
			if (attributes * maxLag * (observations - maxLag) >= 4096) {
				// Integer division: 4096 / 3 = 1365.
				double a = 1, b = -observations, c = (4096/attributes);

				double discriminant = (b * b - 4 * a * c);
				if (discriminant > 0) {
					// Example: 200^2 - 4 * 1365 = 34540, sqrt about 185.85, root (200 - 185.85) /
					// 2 = 7.07, so p = 7, and 3 * 7 * 193 = 4053 stays under 4096.
					root2 = (-b - Math.sqrt(discriminant)) / (2 * a);
				}
				// If the discriminant is not positive, root2 stays 0 and the result is 0. Callers
				// treat that as a reason to try minMaxLag.
				maxLag = (int) root2;
			}
		}
		
		return maxLag;
	}
	/**
	 * Seasonal lag per series: the fundamental frequency when it is within both maxLag and the
	 * threshold, otherwise the first profile frequency below maxLag and within the threshold, and
	 * 0 for non-seasonal series.
	 */
	public int[] getLag(double[][] series, int maxLag) throws MLException {
        
		frequency = new int[series.length];
		int[] freq = new int[series.length];
		FourierTransform fft;
		int eachFrequency, eachFreq;
		for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
			fft = new FourierTransform(series[eachSeries], false);
			// Non-seasonal series keep 0 in both arrays.
			if (fft.isSeasonal()) {
				eachFrequency = fft.getFundamentalFrequency();
				frequency[eachSeries] = eachFrequency;
				// A frequency that is too large is replaced from the seasonality profile.
				if (eachFrequency > maxLag || eachFrequency > MAXIMUM_SEASONALITY_THRESHOLD) {
				    if (maxLag > 1) {
    				    for (Object eachSFreq : fft.getSeasonalityProfile().toArray()) {
    				        eachFreq = (int)eachSFreq;
    				        
    				        // The first acceptable profile frequency wins; if none is acceptable
    				        // the result is 0.
    				        if ( (eachFreq < maxLag ) && eachFreq <= MAXIMUM_SEASONALITY_THRESHOLD ) {
    				            eachFrequency = eachFreq;
    				            break;
    				        }
    				        else {
                                eachFrequency = 0;
    				        }
    				    }
				    } else if (maxLag == 1) {
				        // With maxLag 1 only order 1 is possible.
				        eachFrequency = 1;
				    } else {
				        // A maxLag below 1 allows no seasonal lag.
				        eachFrequency = 0;
				    }
				}
				// The unadjusted fundamental frequency stays in the frequency field.
				freq[eachSeries] = eachFrequency;
			}
		}
		return freq;
	}
	/**
	 * AR order per series from the autocorrelation analysis; orders above maxLag become 0, which
	 * forecast treats as undecided.
	 */
	public int[] getARLag(double[][] series, int maxLag) throws MLException {
		
		AutoCorrelationAnalysis populatePlots;
		int[] lags = new int[series.length];
		for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
			
			populatePlots = new AutoCorrelationAnalysis();
			// Optimises the AR and MA orders; only the AR order is used.
			populatePlots.optimizeOrdersForARandMA(series[eachSeries]);
			int optimalOrderForAR = populatePlots.getOptimalOrderForAutoRegression();
			
			// Example: maxLag 5 with orders 3 and 8 gives [3, 0].
			lags[eachSeries] = optimalOrderForAR > maxLag ? 0 : optimalOrderForAR;
		}
		return lags;
	}
	
	
	/**
	 * Returns new rows for every row not listed, in their original order; all rows must be as long
	 * as the first.
	 */
	private double[][] removeRows(double[][] matrix, List<Integer> removableindices)
    {
	    int nRows = matrix.length;
	    int nCols = matrix[0].length;
	    int[] rowIndices = new int[nRows - removableindices.size()];
	    int eachRetainedIndex = 0;
	    
	    for (int eachIndex = 0; eachIndex < nRows; eachIndex++)
	    {
	        // Indices of the rows kept, in increasing order.
	        if (!removableindices.contains(eachIndex)) rowIndices[eachRetainedIndex++] = eachIndex;
	    }
	    
	    int[] columnIndices = new int[nCols];
	    Arrays.setAll(columnIndices, index -> index);
	  
	    int nRowIndices = rowIndices.length;
	    int nColumnIndices = columnIndices.length;
	    
	    // New arrays, so later writes do not reach the input matrix.
	    double[][] subMatrix = new double[nRowIndices][nColumnIndices];
	    
	    for (int eachRow = 0; eachRow < nRowIndices; eachRow++)
	    {
	        for (int eachColumn = 0; eachColumn < nColumnIndices; eachColumn++)
	        {
	            subMatrix[eachRow][eachColumn] = matrix[rowIndices[eachRow]][columnIndices[eachColumn]];
	        }
	    }
	    
	    return subMatrix;
	}
	
/**
 * Fallback when the bounded maximum lag is below 7. It accepts 7, 3 or 1 if the training length
 * (4096 / (attributes * lag) + lag) fits the series and keeps the design matrix within 4096 cells.
 * If no rule applies, the input is returned, or 1 for 0; a negative input stays negative and makes
 * the caller report insufficient data.
 */
private int minMaxLag(int maxLag, int attributes, int sizeOfRefinedSeries) {
        
        //fallback
        int minLag = 3;
        // Tried first; 3 and then 1 follow.
        int minSeasonalLag = 7;
        int realMatrixUpperBound = 4096;
        
        // try a maxLag of 7 first, then 3, then 1

        int trainSplit  = (realMatrixUpperBound/(attributes*minSeasonalLag)) + minSeasonalLag;
        // Example: 3 variables give 4096 / 21 + 7 = 202; with 300 instants, 195 * 21 = 4095 fits,
        // 202 < 300, 202 > 21 and 202 > 120, so 7 is used.
        if (((trainSplit - minSeasonalLag) * attributes*minSeasonalLag) <= realMatrixUpperBound 
                && trainSplit < sizeOfRefinedSeries 
                && trainSplit > (attributes * minSeasonalLag) 
                && ((trainSplit > (sizeOfRefinedSeries * 0.4)) || trainSplit > 100) ) {
            // Accepted: order 7.
            maxLag = minSeasonalLag;
        }
        else if (trainSplit > sizeOfRefinedSeries || trainSplit > (attributes * minSeasonalLag) || trainSplit < (attributes * minSeasonalLag)) {
            // Example: 3 variables give 4096 / 9 + 3 = 458 instants for order 3.
            trainSplit = (realMatrixUpperBound / (attributes * minLag)) + minLag;
            // Order 3 needs the split to fit the series and to exceed 40 percent of it.
            if (((trainSplit - minLag) * attributes * minLag) <= realMatrixUpperBound && trainSplit < sizeOfRefinedSeries && trainSplit > (sizeOfRefinedSeries * 0.4)) { 
                maxLag = minLag;
            }
            else if (trainSplit < (sizeOfRefinedSeries * 0.4)){
                // Example: 3 variables give 4096 / 3 + 1 = 1366 instants for order 1.
                trainSplit = realMatrixUpperBound / attributes + 1;
                // condition must be checked on the assumption that there is only one lag
                if ((trainSplit - 1) * attributes <= realMatrixUpperBound && trainSplit < sizeOfRefinedSeries && trainSplit > (sizeOfRefinedSeries*0.4) ) {
                    maxLag = 1;
                }
            }
        }
        
        // A lag that stayed 0 becomes 1, so there is always at least one lag.
        return (maxLag == 0 ? 1 : maxLag);
    }

/**
 * Rebuilds the full row set. Listed indices, which are in output index space, receive their mean
 * at every instant, paired by list position. The other rows take the given rows in order. Example:
 * [1] with rows A and B gives [A, mean, B].
 */
private double[][] addZeroVarianceNaiveForecast(ArrayList<Integer> zeroVarianceIndices, ArrayList<Double> zeroVarianceMean, double[][] finalPrediction) {
	
	int finalPredictionLength = finalPrediction.length;
	int instants = finalPrediction[0].length;
	// The output has one row per given row plus one per listed index, each as long as the given
	// rows.
	double[][] detrendedZeroVariancePredictions = new double[finalPredictionLength + zeroVarianceIndices.size()][instants];
	int index = 0;
	
	// Listed indices must be distinct and within the output size.
	for (int eachSeries : zeroVarianceIndices) {
		Arrays.fill(detrendedZeroVariancePredictions[eachSeries], zeroVarianceMean.get(index));
		index++;
	}
	int finalPredictionIndex = 0;
	
	// Unlisted slots are filled in increasing order, preserving the order of the given rows.
	for (int eachSeries = 0; eachSeries < detrendedZeroVariancePredictions.length; eachSeries++) {
		if(!zeroVarianceIndices.contains(eachSeries)) {
			detrendedZeroVariancePredictions[eachSeries] = finalPrediction[finalPredictionIndex];
			finalPredictionIndex++;
		}
	}

	return detrendedZeroVariancePredictions;
}

/**
 * New matrix with one more column; column must have at least as many entries as the matrix has
 * rows, and extra entries are ignored.
 */
public double[][] appendColumn(double[][] matrix, double[] column) {
    int nColumns = matrix[0].length;
    int nRows = matrix.length;
    double[][] matrixOutput = new double[nRows][nColumns + 1];
    for (int eachRow = 0; eachRow < nRows; eachRow++) {
        System.arraycopy(matrix[eachRow], 0, matrixOutput[eachRow], 0, nColumns);
        matrixOutput[eachRow][nColumns] = column[eachRow];
    }
    
    return matrixOutput;
}

/**
 * Inserts 0 at each listed index of the output. Example: [2, 3] with [0] gives [0, 2, 3].
 */
private int[] addElements(int[] oldLags, ArrayList<Integer> zeroVarianceIndices) {
    int newLagLength = oldLags.length + zeroVarianceIndices.size();
    int[] newLag = new int[newLagLength]; 
    int index = 0;
    // Old lags fill the unlisted positions in order.
    for (int eachLag = 0; eachLag < newLagLength ; eachLag++) {
        if (zeroVarianceIndices.contains(eachLag)) {
            newLag[eachLag] = 0;
        }
        else {
            newLag[eachLag] = oldLags[index];
            index++;
        }
    }
    return newLag;
}
/**
 * Renumbers a relation map after rows are removed. Keys that were removed are dropped, removed
 * indices are taken out of the values, and the remaining indices shift down by the number of
 * smaller removed ones. Example: removing 1 turns {0: [0, 2], 2: [2, 1]} into {0: [0, 1], 1: [1]}.
 */
private HashMap<Integer, int[]> variableRelationHashMapIndexChange(HashMap<Integer, int[]> multivariateVariableRelationHashMap,
            ArrayList<Integer> zeroVarianceIndices) {
            
            HashMap<Integer, int[]> variableRelationHashMapNew = new HashMap<>(multivariateVariableRelationHashMap.size());

            // Without removals the map is copied unchanged.
            if (zeroVarianceIndices == null || zeroVarianceIndices.isEmpty()) {
                variableRelationHashMapNew.putAll(multivariateVariableRelationHashMap);
                return variableRelationHashMapNew;
            }

            // Make a sorted copy
            ArrayList<Integer> sortedZeroVarianceIndices = new ArrayList<>(zeroVarianceIndices);
            // Sorted for the binary search in countLessThan.
            Collections.sort(sortedZeroVarianceIndices);

            Set<Integer> zeroVarianceSet = new HashSet<>(sortedZeroVarianceIndices);

            for (Map.Entry<Integer, int[]> eachEntry : multivariateVariableRelationHashMap.entrySet()) {
                int originalKey = eachEntry.getKey();

                // A removed variable has no regression, so its entry is dropped.
                if (zeroVarianceSet.contains(originalKey)) {
                    // Drop this key entirely
                    continue;
                }

                // 1. Process the value array
                int[] originalValues = eachEntry.getValue();
                // Removes and shifts the related indices.
                int[] adjustedValues = removeElement(originalValues, sortedZeroVarianceIndices);

                // 2. Process the key
                int removedBefore = countLessThan(sortedZeroVarianceIndices, originalKey);
                // The key shifts down like any index.
                int newKey = originalKey - removedBefore;

                variableRelationHashMapNew.put(newKey, adjustedValues);
            }

            return variableRelationHashMapNew;
        }

        /**
         * Expands each listed relation with the matching residual rows, offset by attributes.
         * Example: 3 variables turn {0: [0, 2]} into {0: [0, 2, 3, 5]}. A null or empty map is
         * returned as it is; otherwise a new map is returned, and entries with keys outside
         * 0..attributes-1 are copied unchanged.
         */
        private HashMap<Integer, int[]> variableRelationHashMapBasedOnVARMA(
            HashMap<Integer, int[]> multivariateVariableRelationHashMap, int attributes) {

                // No map means every variable uses every row, residual rows included.
                if (multivariateVariableRelationHashMap == null || multivariateVariableRelationHashMap.isEmpty()) {
                    return multivariateVariableRelationHashMap;
                }

                // Starts from a copy so that the map passed in is not changed.
                HashMap<Integer, int[]> result = new HashMap<>(multivariateVariableRelationHashMap.size());
                result.putAll(multivariateVariableRelationHashMap);

                for (int eachRelationIndex = 0; eachRelationIndex < attributes; eachRelationIndex++) {
                    int[] eachRelation = multivariateVariableRelationHashMap.get(eachRelationIndex);

                    if (eachRelation == null || eachRelation.length == 0) continue;

                    int length = eachRelation.length;
                    int[] expandedRelation = new int[length * 2];

                    // 1. Copy original elements
                    System.arraycopy(eachRelation, 0, expandedRelation, 0, length);

                    // 2. Add +attributes values
                    for (int eachElementIndex = 0; eachElementIndex < length; eachElementIndex++) {
                        // Residual row of variable v is row v + attributes in the stacked data.
                        expandedRelation[length + eachElementIndex] = eachRelation[eachElementIndex] + attributes;
                    }

                    // Put back into map
                    result.put(eachRelationIndex, expandedRelation);
                }

                return result;
            }
            
// Helper to remove elements and adjust downward
private int[] removeElement(int[] values, List<Integer> sortedZeroVarianceIndices) {
    // Keeps values not in the removed set, each reduced by the number of removed indices below it.
    // Example: removed [1] turns [3, 1, 0] into [2, 0]. Null or empty gives an empty array.
    if (values == null || values.length == 0) return new int[0];

    // The set gives membership tests; the sorted list gives the counts.
    Set<Integer> zeroVarSet = new HashSet<>(sortedZeroVarianceIndices);

    int newSize = 0;
    for (int eachValue : values) {
        if (!zeroVarSet.contains(eachValue)) newSize++;
    }

    int[] result = new int[newSize];
    int position = 0;
    for (int eachValue : values) {
        if (!zeroVarSet.contains(eachValue)) {
            int removedBefore = countLessThan(sortedZeroVarianceIndices, eachValue);
            // Example: removed [1, 4] and value 5 give 3.
            result[position++] = eachValue - removedBefore;
        }
    }

    return result;
}


            

// Count how many sorted indices are less than the given value
private int countLessThan(List<Integer> sortedIndices, int value) {
    // Binary search for the first position whose value is not less than value; that position
    // equals the count of smaller entries. Example: [1, 4, 6] and 5 give 2.
    int low = 0, high = sortedIndices.size();
    while (low < high) {
        // The unsigned shift halves the sum without a sign problem.
        int mid = (low + high) >>> 1;
        if (sortedIndices.get(mid) < value) {
            low = mid + 1;
        } else {
            high = mid;
        }
    }
    // Returns the list size when every entry is smaller.
    return low;
}

/**
 * Returns {min, max, sum}. Example: [2, 0, 3] gives {0, 3, 5}. The array must hold at least one
 * element.
 */
private int[] getMinMaxSum(int[] arr) {
    // Starting from the first element keeps min and max correct for negative values.
    int sum = 0, min = arr[0], max = arr[0];
    for (int i = 0; i < arr.length; i++) {
        int value = arr[i];
        sum += value;
        if (value < min) min = value;
        if (value > max) max = value;
    }
    return new int[]{min, max, sum};
}

/**
 * One JSON object per step, keyed by that step's timestamp, holding the row's values rounded to
 * four decimals. Forecast rows are read from sizeOfRefinedSeries onward.
 */
private JSONArray forecastVSTimeArray(double[][] predictions, long lastTimestamp, long interval,
        int forecastpoints, int sizeOfRefinedSeries) {
    
    JSONArray forecastVsTime = new JSONArray();
    for (int eachForecast = 0; eachForecast < forecastpoints; eachForecast++) {
        JSONObject forecast = new JSONObject();
        // Example: last timestamp 1000 and interval 60 give keys 1060, 1120 and so on; the product
        // is computed in long.
        forecast.put(String.valueOf((lastTimestamp + ((eachForecast + 1) * interval))), new JSONArray(MathUtils.fourDecimalFormat(predictions[sizeOfRefinedSeries + eachForecast])));
        forecastVsTime.put(forecast);
    }
    
    return forecastVsTime;
}


}
