package com.norvatia.ml.timeseries.ets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Exponential smoothing configuration: the candidate models and the season length.
 */
public class ETSParameters {

	/**
	 * The exponential smoothing models: level only, level with a season, trend models and the
	 * Holt-Winters trend + season models.
	 */
	public enum ETSModel {

		/** Level only. */
		SIMPLE_ES,

		/** Level and additive season. */
		SIMPLE_ADDITIVE_SEASON_ES,

		/** Level and multiplicative season. */
		SIMPLE_MULTIPLICATIVE_SEASON_ES,

		/** Brown's linear (one-parameter) trend. */
		BROWNS_LINEAR_ES,

		/** Holt's additive trend. */
		HOLTS_ADDITIVE_DOUBLE_ES,

		/** Holt's damped additive trend. */
		HOLTS_ADDITIVE_DAMPED_TREND_ES,

		HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,

		HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,

		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,

		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,

		HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,

		HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,

		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,

		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
	}

	/** The models with a season: the simple seasonal ones and every Holt-Winters model. */
	public static final Set<ETSModel> SEASONAL_MODELS = Collections.unmodifiableSet(Stream.concat(
			Arrays.stream(getPureSeasonalModelsWithoutSimpleES()), Arrays.stream(getCombinedModels()))
			.collect(Collectors.toCollection(() -> EnumSet.noneOf(ETSModel.class))));

	/** The season length; 0 when there is none. */
	private int frequency = 0;

	/** The candidate models, all of them by default. */
	private ETSModel[] models = ETSModel.values();

	/**
	 * @return the trend + season (Holt-Winters) models, a new array on every call
	 */
	public static ETSModel[] getCombinedModels() {
		return new ETSModel[] { ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES };
	}

	/**
	 * The non-seasonal models: the trend models, with the level-only model as the flat
	 * alternative (the same way the pure seasonal list keeps SIMPLE_ES).
	 *
	 * @return a new array on every call
	 */
	public static ETSModel[] getPureTrendModels() {
		return new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES,
				ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES };
	}

	/**
	 * The season-only models, with the level-only model.
	 *
	 * @return a new array on every call
	 */
	public static ETSModel[] getPureSeasonalModels() {
		return new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES,
				ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES };
	}

	/**
	 * The season-only models without the level-only model.
	 *
	 * @return a new array on every call
	 */
	public static ETSModel[] getPureSeasonalModelsWithoutSimpleES() {
		return new ETSModel[] { ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES };
	}

	/**
	 * @return the season length, 0 when none was set
	 */
	public int getFrequency() {
		return frequency;
	}

	/**
	 * @param frequency the season length
	 * @return the ETS parameters
	 */
	public ETSParameters setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	/**
	 * @param models the candidate models
	 * @return the ETS parameters
	 */
	public ETSParameters setModels(ETSModel[] models) {
		this.models = models;
		return this;
	}

	/**
	 * @return the candidate models, ETSModel.values() unless set
	 */
	public ETSModel[] getModels() {
		return models;
	}
}
