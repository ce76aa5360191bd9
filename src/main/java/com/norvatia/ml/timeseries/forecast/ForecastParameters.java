package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Settings of a univariate or multivariate forecast. The handlers modify the instance they are
 * given: the -1 horizon is resolved and written back, the per-column arrays are filled, the
 * relation map is mutated.
 */
public class ForecastParameters extends AlgorithmParameters {

	/**
	 * The forecast models and the predesigned combination flows.
	 */
	public enum ForecastModel {

		/** STL decomposition. */
		STL_MODELS,

		/** Exponential smoothing. */
		ETS_MODELS,

		/** ARIMA. */
		ARIMA_MODELS,

		/** Inverse-FFT extrapolation. */
		FREQUENCY_DOMAIN_MODEL,

		/** Regression on index time. */
		REGRESSION_MODELS,

		/** Linear regression against additive STL. */
		BLEND_1,

		/** STL against HK ARIMA, with an explosion check. */
		BLEND_2,

		/** Additive STL against additive ETS models. */
		BLEND_3,

		/** Non-seasonal HK ARIMA on the level-shift-smoothed series. */
		LEVEL_SHIFT_FORECAST_MODEL,

		/** Three candidates chosen by the trend / season quadrant. */
		ENSEMBLE_MODEL,

		/** Three candidates chosen by the trend / season quadrant and the sign of the data. */
		ANALYTICS_ENSEMBLE_MODEL
	}

	/**
	 * The STL variants.
	 */
	public enum STLModel {

		/** Additive decomposition. */
		ADDITIVE,

		/** Multiplicative decomposition (strictly positive data). */
		MULTIPLICATIVE,

		/** The better of additive and multiplicative. */
		COMPETE
	}

	/** The model used when none is configured. */
	public static final ForecastModel DEFAULT_MODEL_COMBO = ForecastModel.BLEND_2;

	/** Number of points to forecast; -1 = resolved by the handler. */
	private int forecast = -1;

	/** Grid interval in ms; null = computed from the timestamps. */
	private Long interval = null;

	/** Per column: validate the given frequency (detect another one when it fails). */
	private boolean[] validateFrequencies = null;

	/** Per column: the seasonal frequency; -1 = detect. */
	private int[] frequencies = null;

	/** Smallest detectable period; -1 = 7. */
	private int minimumFrequency = -1;

	private boolean smoothenAnomalies = false;

	private boolean missingDataInfo = false;

	private boolean detectLevelShift = false;

	private boolean fluctuateForecast = false;

	/** Per column: the model; a null entry = DEFAULT_MODEL_COMBO. */
	private ForecastModel[] forecastModels = null;

	/** Per column, or null: the STL model; a null entry = COMPETE. */
	private STLModel[] stlModels = null;

	/** Per column, or null: the regression parameters; a null entry = defaults. */
	private OLSRegressionParameters[] regressionParameters = null;

	/** Per column, or null: the ETS parameters; a null entry = defaults. */
	private ETSParameters[] etsParameters = null;

	/** Per column, or null: the ARIMA parameters; a null entry = defaults. */
	private ARIMAParameters[] arimaParameters = null;

	private boolean retain = false;

	private boolean reTrain = false;

	private boolean anomalyProfile = false;

	private boolean anomalyProfileOnTrain = false;

	private boolean preChecked = false;

	/** 0-based column being forecast. */
	private int column = 0;

	private boolean interdependent = false;

	private boolean allowUnlimitedForecast = false;

	private boolean suppressNegatives = false;

	private boolean count = false;

	private boolean percentage = false;

	private boolean reportAsInteger = false;

	private Double upperBound = null;

	private Double lowerBound = null;

	private boolean allowAlternateModel = false;

	/** Adaptive thresholds are considered only when the history's standard deviation exceeds this. */
	private double stdevCutOff = 1.0;

	/** Past points reported with each anomaly. */
	private int recentPoints = 5;

	/** A point outside the band is an anomaly only when it deviates by more than this percentage. */
	private double deviationPercentage = 10.0;

	/** Query rows with the anomalies replaced by the predictions; null until set. */
	private List<String> anomalyReplacedQueryPoints = null;

	/** Newest rows / points kept after a query. */
	private int window = 500;

	/** Variable index to the indices it regresses on; never null. */
	private HashMap<Integer, int[]> multivariateVariableRelationHashMap = new HashMap<>();

	private Integer optimalLag = null;

	private Integer maxLag = null;

	private boolean performSTLDecompositionForMultivariate = false;

	private boolean performVARMA = false;

	private boolean multivariate = true;

	private boolean allowUnivariateModel = false;

	private boolean allowExponentialVARForecast = false;

	private boolean calculateFEVD = false;

	/**
	 * Checks the per-column configuration of a table forecast and fills it so that every column
	 * has an entry: validate-frequencies with true, frequencies with -1, models with null (the
	 * default flow); model-level arrays that are given are padded with null (their defaults).
	 *
	 * @param columns number of value columns
	 * @throws MLException BAD_REQUEST when the configuration is inconsistent
	 */
	public void preCheckAndPopulateConfigurations(int columns) throws MLException {
		checkLength((validateFrequencies == null) ? 0 : validateFrequencies.length, columns, "frequency validations");
		checkLength((frequencies == null) ? 0 : frequencies.length, columns, "frequencies");
		checkLength((forecastModels == null) ? 0 : forecastModels.length, columns, "forecast models");
		checkLength((stlModels == null) ? 0 : stlModels.length, columns, "STL models");
		checkLength((regressionParameters == null) ? 0 : regressionParameters.length, columns, "regression parameters");
		checkLength((etsParameters == null) ? 0 : etsParameters.length, columns, "ETS parameters");
		checkLength((arimaParameters == null) ? 0 : arimaParameters.length, columns, "ARIMA parameters");
		// As for a single series: a validation flag needs a frequency to validate.
		if (validateFrequencies != null && validateFrequencies.length > 0 && (frequencies == null || frequencies.length == 0)) {
			throw new MLException(StatusCode.BAD_REQUEST, "4032, Validate permission cannot be given when frequency is not specified !", null);
		}
		if (frequencies != null) {
			for (int eachColumn = 0; eachColumn < frequencies.length; eachColumn++) {
				if (frequencies[eachColumn] != -1 && frequencies[eachColumn] < 2) {
					throw new MLException(StatusCode.BAD_REQUEST, "4021, Frequency of column " + (eachColumn + 1)
							+ " must be -1 (detect) or at least 2 !", null);
				}
			}
		}

		int filled = (validateFrequencies == null) ? 0 : validateFrequencies.length;
		validateFrequencies = (validateFrequencies == null) ? new boolean[columns] : Arrays.copyOf(validateFrequencies, Math.max(columns, filled));
		Arrays.fill(validateFrequencies, filled, validateFrequencies.length, true);
		filled = (frequencies == null) ? 0 : frequencies.length;
		frequencies = (frequencies == null) ? new int[columns] : Arrays.copyOf(frequencies, Math.max(columns, filled));
		Arrays.fill(frequencies, filled, frequencies.length, -1);
		forecastModels = (forecastModels == null) ? new ForecastModel[columns] : Arrays.copyOf(forecastModels, Math.max(columns, forecastModels.length));
		if (stlModels != null) {
			stlModels = Arrays.copyOf(stlModels, Math.max(columns, stlModels.length));
		}
		if (regressionParameters != null) {
			regressionParameters = Arrays.copyOf(regressionParameters, Math.max(columns, regressionParameters.length));
		}
		if (etsParameters != null) {
			etsParameters = Arrays.copyOf(etsParameters, Math.max(columns, etsParameters.length));
		}
		if (arimaParameters != null) {
			arimaParameters = Arrays.copyOf(arimaParameters, Math.max(columns, arimaParameters.length));
		}

		// A model-level entry applies only to the model it configures, as for a single series
		// (4034-4058, 4024).
		for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
			ForecastModel model = forecastModels[eachColumn];
			if ((stlModels != null && stlModels[eachColumn] != null && model != ForecastModel.STL_MODELS)
					|| (regressionParameters != null && regressionParameters[eachColumn] != null && model != ForecastModel.REGRESSION_MODELS)
					|| (etsParameters != null && etsParameters[eachColumn] != null && model != ForecastModel.ETS_MODELS)
					|| (arimaParameters != null && arimaParameters[eachColumn] != null && model != ForecastModel.ARIMA_MODELS)) {
				throw new MLException(StatusCode.BAD_REQUEST, "4022, Model level configuration of column " + (eachColumn + 1)
						+ " does not match its forecast model !", null);
			}
		}
	}

	private static void checkLength(int length, int columns, String name) throws MLException {
		if (length > columns) {
			throw new MLException(StatusCode.BAD_REQUEST, "4020, " + length + " " + name + " given for " + columns
					+ " column(s) !", null);
		}
	}

	public int getForecast() {
		return forecast;
	}

	public ForecastParameters setForecast(int forecast) {
		this.forecast = forecast;
		return this;
	}

	public Long getInterval() {
		return interval;
	}

	public ForecastParameters setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public boolean[] getValidateFrequencies() {
		return validateFrequencies;
	}

	public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies) {
		this.validateFrequencies = validateFrequencies;
		return this;
	}

	public int[] getFrequencies() {
		return frequencies;
	}

	public ForecastParameters setFrequencies(int[] frequencies) {
		this.frequencies = frequencies;
		return this;
	}

	public int getMinimumFrequency() {
		return minimumFrequency;
	}

	public ForecastParameters setMinimumFrequency(int minimumFrequency) {
		this.minimumFrequency = minimumFrequency;
		return this;
	}

	public boolean isSmoothenAnomalies() {
		return smoothenAnomalies;
	}

	public ForecastParameters setSmoothenAnomalies(boolean smoothenAnomalies) {
		this.smoothenAnomalies = smoothenAnomalies;
		return this;
	}

	public boolean getMissingDataInfo() {
		return missingDataInfo;
	}

	public ForecastParameters setMissingDataInfo(boolean missingDataInfo) {
		this.missingDataInfo = missingDataInfo;
		return this;
	}

	public boolean isDetectLevelShift() {
		return detectLevelShift;
	}

	public ForecastParameters setDetectLevelShift(boolean detectLevelShift) {
		this.detectLevelShift = detectLevelShift;
		return this;
	}

	public boolean isFluctuateForecast() {
		return fluctuateForecast;
	}

	public ForecastParameters setFluctuateForecast(boolean fluctuateForecast) {
		this.fluctuateForecast = fluctuateForecast;
		return this;
	}

	public ForecastModel[] getForecastModels() {
		return forecastModels;
	}

	public ForecastParameters setForecastModels(ForecastModel[] forecastModels) {
		this.forecastModels = forecastModels;
		return this;
	}

	public STLModel[] getSTLModels() {
		return stlModels;
	}

	public ForecastParameters setSTLModels(STLModel[] stlModels) {
		this.stlModels = stlModels;
		return this;
	}

	public OLSRegressionParameters[] getRegressionParameters() {
		return regressionParameters;
	}

	public ETSParameters[] getETSParameters() {
		return etsParameters;
	}

	public ARIMAParameters[] getARIMAParameters() {
		return arimaParameters;
	}

	public ForecastParameters setARIMAParameters(ARIMAParameters[] arimaParameters) {
		this.arimaParameters = arimaParameters;
		return this;
	}

	public boolean isRetain() {
		return retain;
	}

	public ForecastParameters setRetain(boolean retain) {
		this.retain = retain;
		return this;
	}

	public boolean isReTrain() {
		return reTrain;
	}

	public ForecastParameters setReTrain(boolean reTrain) {
		this.reTrain = reTrain;
		return this;
	}

	public boolean isAnomalyProfile() {
		return anomalyProfile;
	}

	public ForecastParameters setAnomalyProfile(boolean anomalyProfile) {
		this.anomalyProfile = anomalyProfile;
		return this;
	}

	public boolean isAnomalyProfileOnTrain() {
		return anomalyProfileOnTrain;
	}

	public ForecastParameters setAnomalyProfileOnTrain(boolean anomalyProfileOnTrain) {
		this.anomalyProfileOnTrain = anomalyProfileOnTrain;
		return this;
	}

	public boolean isPreChecked() {
		return preChecked;
	}

	public ForecastParameters setPreChecked(boolean preChecked) {
		this.preChecked = preChecked;
		return this;
	}

	public int getColumn() {
		return column;
	}

	public ForecastParameters setColumn(int column) {
		this.column = column;
		return this;
	}

	public boolean isInterdependent() {
		return interdependent;
	}

	public ForecastParameters setInterdependent(boolean interdependent) {
		this.interdependent = interdependent;
		return this;
	}

	public boolean isUnlimitedForecastAllowed() {
		return allowUnlimitedForecast;
	}

	public ForecastParameters setAllowUnlimitedForecast(boolean allowUnlimitedForecast) {
		this.allowUnlimitedForecast = allowUnlimitedForecast;
		return this;
	}

	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}

	public ForecastParameters setSuppressNegatives(boolean suppressNegatives) {
		this.suppressNegatives = suppressNegatives;
		return this;
	}

	public boolean isCount() {
		return count;
	}

	public ForecastParameters setCount(boolean count) {
		this.count = count;
		return this;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public ForecastParameters setPercentage(boolean percentage) {
		this.percentage = percentage;
		return this;
	}

	public boolean reportAsInteger() {
		return reportAsInteger;
	}

	public ForecastParameters setReportAsInteger(boolean reportAsInteger) {
		this.reportAsInteger = reportAsInteger;
		return this;
	}

	public Double getUpperBound() {
		return upperBound;
	}

	public ForecastParameters setUpperBound(Double upperBound) {
		this.upperBound = upperBound;
		return this;
	}

	public Double getLowerBound() {
		return lowerBound;
	}

	public ForecastParameters setLowerBound(Double lowerBound) {
		this.lowerBound = lowerBound;
		return this;
	}

	public boolean isAllowAlternateModel() {
		return allowAlternateModel;
	}

	public ForecastParameters setAllowAlternateModel(boolean allowAlternateModel) {
		this.allowAlternateModel = allowAlternateModel;
		return this;
	}

	public double getStdevCutOff() {
		return stdevCutOff;
	}

	public ForecastParameters setStdevCutOff(double stdevCutOff) {
		this.stdevCutOff = stdevCutOff;
		return this;
	}

	public int getRecentPoints() {
		return recentPoints;
	}

	public ForecastParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	public double getDeviationPercentage() {
		return deviationPercentage;
	}

	public ForecastParameters setDeviationPercentage(double deviationPercentage) {
		this.deviationPercentage = deviationPercentage;
		return this;
	}

	public List<String> getanomalyReplacedQueryPoints() {
		return anomalyReplacedQueryPoints;
	}

	public void setanomalyReplacedQueryPoints(List<String> anomalyReplacedQueryPoints) {
		this.anomalyReplacedQueryPoints = anomalyReplacedQueryPoints;
	}

	public int getWindow() {
		return window;
	}

	public ForecastParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	public HashMap<Integer, int[]> getmultivariateVariableRelationHashMap() {
		return multivariateVariableRelationHashMap;
	}

	/**
	 * @param multivariateVariableRelationHashMap the relations; null is kept as an empty map
	 */
	public void setmultivariateVariableRelationHashMap(HashMap<Integer, int[]> multivariateVariableRelationHashMap) {
		this.multivariateVariableRelationHashMap = (multivariateVariableRelationHashMap == null) ? new HashMap<>()
				: multivariateVariableRelationHashMap;
	}

	public Integer getOptimalLag() {
		return optimalLag;
	}

	public ForecastParameters setOptimalLag(Integer optimalLag) {
		this.optimalLag = optimalLag;
		return this;
	}

	public Integer getmaxLag() {
		return maxLag;
	}

	public ForecastParameters setmaxLag(Integer maxLag) {
		this.maxLag = maxLag;
		return this;
	}

	public boolean isPerformSTLDecompositionForMultivariate() {
		return performSTLDecompositionForMultivariate;
	}

	public ForecastParameters setPerformSTLDecompositionForMultivariate(boolean performSTLDecompositionForMultivariate) {
		this.performSTLDecompositionForMultivariate = performSTLDecompositionForMultivariate;
		return this;
	}

	public boolean isPerformVARMA() {
		return performVARMA;
	}

	public ForecastParameters setPerformVARMA(boolean performVARMA) {
		this.performVARMA = performVARMA;
		return this;
	}

	public boolean isMultivariate() {
		return multivariate;
	}

	public ForecastParameters setMultivariate(boolean multivariate) {
		this.multivariate = multivariate;
		return this;
	}

	public boolean isAllowUnivariateModel() {
		return allowUnivariateModel;
	}

	public ForecastParameters setAllowUnivariateModel(boolean allowUnivariateModel) {
		this.allowUnivariateModel = allowUnivariateModel;
		return this;
	}

	public boolean isAllowExponentialVARForecast() {
		return allowExponentialVARForecast;
	}

	public ForecastParameters setAllowExponentialVARForecast(boolean allowExponentialVARForecast) {
		this.allowExponentialVARForecast = allowExponentialVARForecast;
		return this;
	}

	public boolean isCalculateFEVD() {
		return calculateFEVD;
	}

	public ForecastParameters setCalculateFEVD(boolean calculateFEVD) {
		this.calculateFEVD = calculateFEVD;
		return this;
	}
}
