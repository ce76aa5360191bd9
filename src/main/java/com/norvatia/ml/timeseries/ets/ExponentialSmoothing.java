/*
 * Fits each candidate exponential smoothing model to a series and returns the one with the lowest
 * AICc. bestFitETS checks the input, builds a Structure for each model, skips models that
 * isApplicable rejects and calls fit on the rest. fit derives initial states, scans a coarse
 * parameter grid through an Objective that calls simulate, then refines with Brent or BOBYQA. The
 * Objective's remembered best point is the state that grid and optimizer share: fit uses that
 * point, not the optimizer's result, to rerun simulate for the fitted values and forecasts that
 * are scored.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

import java.util.Arrays;

/**
 * Exponential smoothing (ETS) models in their recursive level / trend / season form.
 * Every candidate model of the parameters is fitted to the series: its smoothing parameters minimise the sum of squared
 * one-step errors (a coarse grid, then BOBYQA, or Brent for a single parameter), its initial states come from the
 * first seasons (or the first points). Candidates are compared by the AICc of their one-step errors (counting the
 * smoothing parameters and the initial states), the lowest wins.
 * Multiplicative models need strictly positive data; seasonal models need a frequency of at least 2 and two full seasons.
 */
public class ExponentialSmoothing {

    /**
     * Component codes stored in Structure.trend and Structure.season; NONE also makes
     * Structure.period 1.
     */
    private static final int NONE = 0;
    private static final int ADDITIVE = 1;
    private static final int MULTIPLICATIVE = 2;

    /**
     * Box for alpha, beta and gamma; phi gets its own narrower box and is always the last
     * parameter.
     */
    private static final double PARAMETER_LOWER = 1.0e-4;
    private static final double PARAMETER_UPPER = 0.9999;
    private static final double DAMPING_LOWER = 0.8;
    private static final double DAMPING_UPPER = 0.98;

    /**
     * Grids are combined as a Cartesian product: Holt's additive trend scans 4 × 3 = 12 points, a
     * damped Holt-Winters model 4 × 3 × 3 × 2 = 72.
     */
    private static final double[] ALPHA_GRID = {0.05, 0.2, 0.5, 0.8};
    private static final double[] BETA_GRID = {0.05, 0.2, 0.5};
    private static final double[] GAMMA_GRID = {0.05, 0.2, 0.5};
    private static final double[] PHI_GRID = {0.85, 0.95};

    /**
     * Fits each model of parameters.getModels() (seasonal ones with parameters.getFrequency()) and returns the best one:
     * its one-step fitted values followed by forecastPoints forecasts, its performance indicators and its model.
     */
    public ETSFitDetails bestFitETS(double[] series, ETSParameters parameters, int forecastPoints) throws MLException {
        if(series == null || series.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4071, Series is null !", null);
        }
        // A NaN or infinite value would spread through every recursion, so it is rejected here.
        for(double value : series) {
            if(!Double.isFinite(value)) {
                throw new MLException(StatusCode.BAD_REQUEST, "4166, Exponential smoothing needs a series without missing or infinite values !", null);
            }
        }
        // With no parameters or no model list, every model is tried; with frequency 0,
        // isApplicable turns down every seasonal model because the period is below 2.
        ETSModel[] models = (parameters == null || parameters.getModels() == null) ? ETSModel.values() : parameters.getModels();
        int frequency = (parameters == null) ? 0 : parameters.getFrequency();
        // A negative forecastPoints counts as zero forecasts.
        int horizon = Math.max(forecastPoints, 0);
        // A single zero or negative value rules out every model with a multiplicative trend or
        // season.
        boolean strictlyPositive = true;
        for(double value : series) {
            if(value <= 0.0) {
                strictlyPositive = false;
                break;
            }
        }

        ModelFit best = null;
        // Null entries are skipped; a duplicate model is fitted again, but only a strictly lower
        // AICc replaces the best, so on a tie the earlier model stays.
        for(ETSModel model : models) {
            if(model == null) {
                continue;
            }
            Structure structure = new Structure(model, frequency);
            if(!structure.isApplicable(series.length, strictlyPositive)) {
                continue;
            }
            ModelFit fit = fit(series, structure, horizon);
            if(fit != null && (best == null || fit.performanceIndicators.getAICc() < best.performanceIndicators.getAICc())) {
                best = fit;
            }
        }
        // Reached when every model was skipped or failed, e.g. a two-point series offered only
        // trend models, which need three points.
        if(best == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4167, No exponential smoothing model applicable to the series !", null);
        }
        return new ETSFitDetails(best.estimate, best.performanceIndicators, best.structure.model);
    }

    /**
     * Estimates the smoothing parameters of one model and scores it; null when no valid fit exists.
     */
    private ModelFit fit(double[] series, Structure structure, int horizon) {
        // Null only for a multiplicative trend whose initial level is not positive.
        final double[] initialStates = initialStates(series, structure);
        if(initialStates == null) {
            return null;
        }
        // scale sets the divergence limit in simulate and the size of the Objective penalty.
        final double scale = scale(series);
        final Objective objective = new Objective(series, structure, initialStates, scale);
        double[] lower = structure.lowerBounds();
        double[] upper = structure.upperBounds();

        // coarse grid over the parameter box
        double[][] grids = structure.grids();
        // index works as an odometer over the grids: the first dimension moves fastest, a
        // dimension that wraps resets to 0 and carries into the next, and the loop ends when the
        // carry passes the last dimension.
        int[] index = new int[grids.length];
        double[] point = new double[grids.length];
        while(true) {
            for(int dimension = 0; dimension < grids.length; dimension++) {
                point[dimension] = grids[dimension][index[dimension]];
            }
            // The returned value is not needed; the Objective records the best point itself.
            objective.value(point);
            int dimension = 0;
            while(dimension < grids.length && ++index[dimension] == grids[dimension].length) {
                index[dimension] = 0;
                dimension++;
            }
            if(dimension == grids.length) {
                break;
            }
        }
        // Null when every grid point made the states invalid.
        if(objective.bestParameters == null) {
            return null;
        }

        // refinement from the best grid point
        try {
            // One parameter (SIMPLE_ES, BROWNS_LINEAR_ES): Brent searches between the grid
            // neighbours of the best grid point. For start 0.2 the interval is 0.05 to 0.5; for
            // start 0.05 it is 1e-4 to 0.2; for start 0.8 it is 0.5 to 0.9999.
            if(grids.length == 1) {
                double start = objective.bestParameters[0];
                double left = lower[0];
                double right = upper[0];
                for(double gridValue : grids[0]) {
                    if(gridValue < start) {
                        left = Math.max(left, gridValue);
                    }
                    else if(gridValue > start) {
                        right = Math.min(right, gridValue);
                        break;
                    }
                }
                // The start lies inside the interval because it is a grid value. The optimizer's
                // result is discarded, since every point it tries passes through objective.value.
                new BrentOptimizer(1.0e-5, 1.0e-7).optimize(new MaxEval(100), GoalType.MINIMIZE, new SearchInterval(left, right, start),
                    new UnivariateObjectiveFunction(new UnivariateFunction() {
                        @Override
                        public double value(double x) {
                            return objective.value(new double[]{x});
                        }
                    }));
            }
            else {
                // Several parameters go to BOBYQA, with 2n + 1 interpolation points, a starting
                // trust radius of 0.05 and a final one of 1e-4; Commons Math's BOBYQA needs at
                // least two dimensions. Every grid value lies inside the bounds, so the initial
                // guess is always feasible.
                new BOBYQAOptimizer(2 * grids.length + 1, 0.05, 1.0e-4).optimize(new MaxEval(600), GoalType.MINIMIZE,
                    new ObjectiveFunction(objective), new InitialGuess(objective.bestParameters.clone()), new SimpleBounds(lower, upper));
            }
        }
        catch(RuntimeException e) {
            // the best point evaluated so far is kept
        }

        // The best point evaluated, whether from the grid or the optimizer.
        double[] parameters = objective.bestParameters;
        double[] estimate = new double[series.length + horizon];
        // Same recursion as in the search, this time writing the fitted values and forecasts into
        // estimate.
        double sse = simulate(series, structure, parameters, initialStates, estimate, horizon, scale);
        if(!Double.isFinite(sse)) {
            return null;
        }
        // Forecasts are not checked against the limit inside simulate; e.g. a multiplicative trend
        // raised to many steps can overflow, so they are checked here.
        for(double value : estimate) {
            if(!Double.isFinite(value)) {
                return null;
            }
        }
        // The parameter count for the AICc covers smoothing parameters and estimated initial
        // states, from totalParameterCount.
        PerformanceIndicators performanceIndicators = new PerformanceIndicators(series, estimate, false, structure.totalParameterCount());
        // A non-finite AICc cannot be compared, so the model drops out.
        if(!Double.isFinite(performanceIndicators.getAICc())) {
            return null;
        }
        return new ModelFit(structure, estimate, performanceIndicators);
    }

    /**
     * Runs the recursions with the given parameters: fills estimate with the one-step fitted values and the forecasts,
     * returns the sum of squared one-step errors, or NaN when the states become invalid.
     */
    private static double simulate(double[] series, Structure structure, double[] parameters, double[] initialStates, double[] estimate, int horizon, double scale) {
        // Parameters arrive in the order alpha, beta (trend models other than Brown's), gamma
        // (seasonal), phi (damped), the same order as grids() and the bounds.
        double alpha = parameters[0];
        double beta = 0.0;
        double gamma = 0.0;
        double phi = 1.0;
        int position = 1;
        // beta is derived from the original alpha before alpha is replaced. E.g. alpha 0.2 gives
        // beta 0.2 / 1.8 ≈ 0.111 and then alpha 0.2 × 1.8 = 0.36.
        if(structure.brown) {
            // Brown's linear smoothing equals Holt's with alpha(2 - alpha) and alpha / (2 - alpha)
            beta = alpha / (2.0 - alpha);
            alpha = alpha * (2.0 - alpha);
        }
        else if(structure.trend != NONE) {
            beta = parameters[position++];
        }
        if(structure.season != NONE) {
            gamma = parameters[position++];
        }
        if(structure.damped) {
            phi = parameters[position];
        }

        int n = series.length;
        int m = structure.period;
        // initialStates holds {level, trend, season_0 ... season_m-1}; it is shared by every
        // Objective call, so the seasons are copied into a fresh array that the loop may
        // overwrite.
        double level = initialStates[0];
        double trend = initialStates[1];
        // Non-seasonal models get one slot holding 0.0, which withSeason ignores.
        double[] seasons = new double[Math.max(m, 1)];
        if(structure.season != NONE) {
            System.arraycopy(initialStates, 2, seasons, 0, m);
        }
        // Any one-step prediction beyond a million times the scale counts as divergence, e.g. a
        // largest absolute value of 99 gives scale 100 and limit 1e8.
        double limit = 1.0e6 * scale;
        double sse = 0.0;
        for(int t = 0; t < n; t++) {
            // Slot t % m still holds the index from one season earlier, since the states start one
            // step before the first point.
            int slot = (structure.season != NONE) ? t % m : 0;
            double season = seasons[slot];
            // One step ahead: for a damped trend this adds phi × trend rather than the full trend.
            double trended = trended(structure, level, trend, phi, 1);
            double fitted = withSeason(structure, trended, season);
            if(!Double.isFinite(fitted) || Math.abs(fitted) > limit) {
                return Double.NaN;
            }
            if(estimate != null) {
                estimate[t] = fitted;
            }
            double error = series[t] - fitted;
            sse += error * error;

            double deseasonalised = (structure.season == MULTIPLICATIVE) ? series[t] / season : (structure.season == ADDITIVE ? series[t] - season : series[t]);
            // The new level blends the deseasonalised observation with the one-step prediction of
            // level and trend.
            double newLevel = alpha * deseasonalised + (1.0 - alpha) * trended;
            if(structure.trend == ADDITIVE) {
                // phi is 1.0 unless damped, so this is the plain Holt trend update in the undamped
                // case.
                trend = beta * (newLevel - level) + (1.0 - beta) * phi * trend;
            }
            else if(structure.trend == MULTIPLICATIVE) {
                // The growth ratio newLevel / level is only meaningful for positive levels; NaN
                // marks the point as invalid.
                if(newLevel <= 0.0 || level <= 0.0) {
                    return Double.NaN;
                }
                // A damped multiplicative trend decays towards 1 as trend^phi.
                trend = beta * (newLevel / level) + (1.0 - beta) * (structure.damped ? Math.pow(trend, phi) : trend);
            }
            if(structure.season == ADDITIVE) {
                // Season updates use the new level, so the level update comes first.
                seasons[slot] = gamma * (series[t] - newLevel) + (1.0 - gamma) * season;
            }
            else if(structure.season == MULTIPLICATIVE) {
                if(newLevel <= 0.0) {
                    return Double.NaN;
                }
                seasons[slot] = gamma * (series[t] / newLevel) + (1.0 - gamma) * season;
            }
            level = newLevel;
        }
        if(estimate != null) {
            for(int h = 1; h <= horizon; h++) {
                // Slot (n + h - 1) % m is the one last updated for that phase, e.g. n = 10, m = 4,
                // h = 1 uses slot 2, which t = 10 would use.
                double season = (structure.season != NONE) ? seasons[(n + h - 1) % m] : 0.0;
                estimate[n + h - 1] = withSeason(structure, trended(structure, level, trend, phi, h), season);
            }
        }
        return sse;
    }

    /**
     * Level and trend projected h steps ahead (damped: the trend counts phi + ... + phi^h times).
     */
    private static double trended(Structure structure, double level, double trend, double phi, int h) {
        // Damped: steps = phi + phi² + ... + phi^h, e.g. phi 0.9 and h 2 give 1.71. An additive
        // trend adds steps × trend, a multiplicative one multiplies by trend^steps; steps of
        // exactly 1 skip Math.pow.
        if(structure.trend == NONE) {
            return level;
        }
        double steps = h;
        if(structure.damped) {
            steps = 0.0;
            double power = 1.0;
            for(int step = 1; step <= h; step++) {
                power *= phi;
                steps += power;
            }
        }
        return (structure.trend == ADDITIVE) ? level + steps * trend : level * ((steps == 1.0) ? trend : Math.pow(trend, steps));
    }

    /**
     * Applies the season index to a level-and-trend value: added if additive, multiplied if
     * multiplicative, ignored otherwise.
     */
    private static double withSeason(Structure structure, double value, double season) {
        if(structure.season == ADDITIVE) {
            return value + season;
        }
        if(structure.season == MULTIPLICATIVE) {
            return value * season;
        }
        return value;
    }

    /**
     * Initial states {level, trend, season_0 ... season_m-1}, placed one step before the first point.
     * Seasonal models: season means of the first (up to 4) full seasons give level and slope, the detrended points the
     * season indices (summing to 0, or averaging 1). Other models: a line through the first (up to 10) points.
     */
    private static double[] initialStates(double[] series, Structure structure) {
        int n = series.length;
        int m = structure.period;
        // Two slots for level and trend, plus m season slots for seasonal models.
        double[] states = new double[2 + ((structure.season != NONE) ? m : 0)];
        double level;
        double slope;
        if(structure.season != NONE) {
            // isApplicable guarantees at least two full seasons, so cycles is 2 to 4 and line gets
            // at least two means.
            int cycles = Math.min(n / m, 4);
            double[] means = new double[cycles];
            for(int cycle = 0; cycle < cycles; cycle++) {
                double sum = 0.0;
                for(int i = 0; i < m; i++) {
                    sum += series[cycle * m + i];
                }
                means[cycle] = sum / m;
            }
            // The line through the season means rises by line[1] per season, so dividing by m
            // gives the slope per point. Its intercept, the fitted first-season mean, sits at the
            // middle of that season. E.g. m = 4 and means 10, 14 give slope 1 per point and centre
            // 1.5.
            double[] line = line(means);
            slope = line[1] / m;
            double centre = (m - 1) / 2.0;
            double[] indices = new double[m];
            for(int i = 0; i < m; i++) {
                double sum = 0.0;
                for(int cycle = 0; cycle < cycles; cycle++) {
                    int t = cycle * m + i;
                    double local = line[0] + slope * (t - centre);
                    if(structure.season == MULTIPLICATIVE) {
                        // A non-positive local trend value would make a meaningless ratio, so the
                        // season mean divides instead.
                        sum += series[t] / ((local > 0.0) ? local : means[cycle]);
                    }
                    else {
                        sum += series[t] - local;
                    }
                }
                indices[i] = sum / cycles;
            }
            double total = 0.0;
            for(double value : indices) {
                total += value;
            }
            for(int i = 0; i < m; i++) {
                // Multiplicative indices are rescaled to average 1; additive ones are shifted to
                // sum 0, e.g. 1, 3, -1, 1 (total 4) become 0, 2, -2, 0.
                indices[i] = (structure.season == MULTIPLICATIVE) ? indices[i] * m / total : indices[i] - total / m;
            }
            System.arraycopy(indices, 0, states, 2, m);
            // Moves the level back to t = -1, one step before the first point: with intercept 10,
            // slope 1 and centre 1.5 it is 10 − 2.5 = 7.5.
            level = line[0] + slope * (-1.0 - centre);
            if(structure.trend == NONE) {
                level = means[0];
            }
        }
        else {
            // Without seasons the states come from at most the first ten points; trend models are
            // only applicable from three points on.
            int points = Math.min(n, 10);
            double[] first = new double[points];
            System.arraycopy(series, 0, first, 0, points);
            if(structure.trend == NONE) {
                level = series[0];
                slope = 0.0;
            }
            else {
                double[] line = line(first);
                slope = line[1];
                // The line's value at t = 0 minus one slope puts the level at t = -1.
                level = line[0] - slope;
            }
        }
        // A multiplicative trend is a growth ratio 1 + slope / level, clamped to [0.5, 2]; e.g.
        // level 50 and slope 5 give 1.1.
        if(structure.trend == MULTIPLICATIVE) {
            if(level <= 0.0) {
                return null;
            }
            states[1] = Math.min(Math.max(1.0 + slope / level, 0.5), 2.0);
        }
        else {
            states[1] = slope;
        }
        states[0] = level;
        return states;
    }

    /**
     * Least-squares line {intercept, slope} of values against 0, 1, 2, ...
     */
    private static double[] line(double[] values) {
        int count = values.length;
        if(count < 2) {
            // A single value gives a flat line through it.
            return new double[]{values[0], 0.0};
        }
        // Centred least squares: values 10, 14 give meanX 0.5, meanY 12, sxy 2, sxx 0.5, so slope
        // 4 and intercept 12 − 4 × 0.5 = 10.
        double meanX = (count - 1) / 2.0;
        double meanY = 0.0;
        for(double value : values) {
            meanY += value;
        }
        meanY /= count;
        double sxy = 0.0;
        double sxx = 0.0;
        for(int i = 0; i < count; i++) {
            sxy += (i - meanX) * (values[i] - meanY);
            sxx += (i - meanX) * (i - meanX);
        }
        double slope = sxy / sxx;
        return new double[]{meanY - slope * meanX, slope};
    }

    /**
     * Largest absolute value plus one, so an all-zero series still gets scale 1 and a positive
     * limit.
     */
    private static double scale(double[] series) {
        double maximum = 0.0;
        for(double value : series) {
            maximum = Math.max(maximum, Math.abs(value));
        }
        return maximum + 1.0;
    }

    /**
     * Sum of squared one-step errors as a function of the smoothing parameters; remembers the best point seen.
     */
    private static final class Objective implements MultivariateFunction {
        /**
         * Optimizers call value repeatedly; each call reruns the full recursion without writing
         * fitted values.
         */
        private final double[] series;
        private final Structure structure;
        private final double[] initialStates;
        private final double scale;
        /**
         * A large finite value for invalid points lets both optimizers move away from them instead
         * of receiving NaN.
         */
        private final double penalty;
        private double[] bestParameters;
        private double bestValue = Double.POSITIVE_INFINITY;

        private Objective(double[] series, Structure structure, double[] initialStates, double scale) {
            this.series = series;
            this.structure = structure;
            this.initialStates = initialStates;
            this.scale = scale;
            this.penalty = 1.0e12 * scale * scale * series.length;
        }

        @Override
        public double value(double[] point) {
            double sse = simulate(series, structure, point, initialStates, null, 0, scale);
            if(!Double.isFinite(sse)) {
                return penalty;
            }
            if(sse < bestValue) {
                bestValue = sse;
                // Only finite errors are recorded. The point is copied because the optimizers may
                // reuse the array they pass.
                bestParameters = point.clone();
            }
            return sse;
        }
    }

    /**
     * Components of one ETSModel and the parameters it estimates.
     */
    private static final class Structure {
        private final ETSModel model;
        private final int trend;
        private final boolean damped;
        private final int season;
        private final boolean brown;
        private final int period;

        /**
         * Brown's model shares the additive trend but estimates only alpha, so it is flagged
         * separately.
         */
        private Structure(ETSModel model, int frequency) {
            this.model = model;
            this.brown = (model == ETSModel.BROWNS_LINEAR_ES);
            int trendType = NONE;
            int seasonType = NONE;
            boolean dampedTrend = false;
            switch(model) {
                case SIMPLE_ES :
                    break;
                case SIMPLE_ADDITIVE_SEASON_ES :
                    seasonType = ADDITIVE;
                    break;
                case SIMPLE_MULTIPLICATIVE_SEASON_ES :
                    seasonType = MULTIPLICATIVE;
                    break;
                case BROWNS_LINEAR_ES :
                case HOLTS_ADDITIVE_DOUBLE_ES :
                    trendType = ADDITIVE;
                    break;
                case HOLTS_ADDITIVE_DAMPED_TREND_ES :
                    trendType = ADDITIVE;
                    dampedTrend = true;
                    break;
                case HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES :
                    trendType = ADDITIVE;
                    seasonType = ADDITIVE;
                    break;
                case HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES :
                    trendType = ADDITIVE;
                    seasonType = MULTIPLICATIVE;
                    break;
                case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES :
                    trendType = ADDITIVE;
                    seasonType = ADDITIVE;
                    dampedTrend = true;
                    break;
                case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES :
                    trendType = ADDITIVE;
                    seasonType = MULTIPLICATIVE;
                    dampedTrend = true;
                    break;
                case HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES :
                    trendType = MULTIPLICATIVE;
                    seasonType = ADDITIVE;
                    break;
                case HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES :
                    trendType = MULTIPLICATIVE;
                    seasonType = MULTIPLICATIVE;
                    break;
                case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES :
                    trendType = MULTIPLICATIVE;
                    seasonType = ADDITIVE;
                    dampedTrend = true;
                    break;
                case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES :
                    trendType = MULTIPLICATIVE;
                    seasonType = MULTIPLICATIVE;
                    dampedTrend = true;
                    break;
                default :
                    break;
            }
            this.trend = trendType;
            this.season = seasonType;
            this.damped = dampedTrend;
            // Non-seasonal models get period 1, so their season length stays out of the parameter
            // count and the initial states.
            this.period = (season != NONE) ? frequency : 1;
        }

        /**
         * Multiplicative parts need strictly positive data; seasonal models need a period of at
         * least 2 and two full seasons (frequency 12 needs 24 points); trend models need 3 points.
         */
        private boolean isApplicable(int length, boolean strictlyPositive) {
            if((trend == MULTIPLICATIVE || season == MULTIPLICATIVE) && !strictlyPositive) {
                return false;
            }
            if(season != NONE) {
                return period >= 2 && length >= 2 * period;
            }
            return trend == NONE || length >= 3;
        }

        /**
         * E.g. a damped Holt-Winters model estimates 4 parameters, Brown's model 1.
         */
        private int smoothingParameterCount() {
            return 1 + ((trend != NONE && !brown) ? 1 : 0) + ((season != NONE) ? 1 : 0) + (damped ? 1 : 0);
        }

        /**
         * Smoothing parameters plus the initial states estimated from the data (level, trend, m - 1 free season indices).
         */
        private int totalParameterCount() {
            // E.g. additive Holt-Winters with m = 12: 3 smoothing parameters + level + trend + 11
            // season indices = 16; SIMPLE_ES counts 2.
            return smoothingParameterCount() + 1 + ((trend != NONE) ? 1 : 0) + ((season != NONE) ? period - 1 : 0);
        }

        /**
         * The order here must match the order simulate reads the parameters in.
         */
        private double[][] grids() {
            double[][] grids = new double[smoothingParameterCount()][];
            int position = 0;
            grids[position++] = ALPHA_GRID;
            if(trend != NONE && !brown) {
                grids[position++] = BETA_GRID;
            }
            if(season != NONE) {
                grids[position++] = GAMMA_GRID;
            }
            if(damped) {
                grids[position] = PHI_GRID;
            }
            return grids;
        }

        /**
         * phi sits last, so only the last bound changes for damped models.
         */
        private double[] lowerBounds() {
            double[] bounds = new double[smoothingParameterCount()];
            Arrays.fill(bounds, PARAMETER_LOWER);
            if(damped) {
                bounds[bounds.length - 1] = DAMPING_LOWER;
            }
            return bounds;
        }

        private double[] upperBounds() {
            double[] bounds = new double[smoothingParameterCount()];
            Arrays.fill(bounds, PARAMETER_UPPER);
            if(damped) {
                bounds[bounds.length - 1] = DAMPING_UPPER;
            }
            return bounds;
        }
    }

    /**
     * Holds a scored candidate until bestFitETS compares AICc values.
     */
    private static final class ModelFit {
        private final Structure structure;
        private final double[] estimate;
        private final PerformanceIndicators performanceIndicators;

        private ModelFit(Structure structure, double[] estimate, PerformanceIndicators performanceIndicators) {
            this.structure = structure;
            this.estimate = estimate;
            this.performanceIndicators = performanceIndicators;
        }
    }
}
