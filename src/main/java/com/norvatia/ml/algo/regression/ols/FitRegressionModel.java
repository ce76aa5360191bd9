package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * FitRegressionModel fits ordinary least squares regressions of a dependent series on the columns
 * of a design (rows = observations) and keeps the best of the candidate models.
 * <p>
 * Candidates: LINEAR (y = b.x + c), POLYNOMIAL (powers 1..degree of each column), EXPONENTIAL
 * (ln y = b.x + c) and POWER (ln y = b.ln x + c); the last two are fitted on the log scale.
 * Coefficients are laid out slopes first, in column order (POLYNOMIAL: x, x^2, ... of each column),
 * then the intercept last when there is one, which is how ComputePredictions reads them.
 */
public class FitRegressionModel
{
    /** Degrees tried for POLYNOMIAL when none is given. */
    private static final int[] DEFAULT_POLYNOMIAL_DEGREES = {2, 3};

    /** A later candidate replaces the best only if it lowers the BIC by more than this. */
    private static final double BIC_MARGIN = 2.0;

    /**
     * Fits the models configured in the parameters (all four when none is configured) and returns
     * the best. Rows with non-finite values are dropped; EXPONENTIAL and POWER also need positive
     * values and drop the other rows only when no candidate can do without dropping them. The
     * dropped rows are listed by getRemovals().
     *
     * @throws MLException
     *             when no candidate can be fitted (e.g. a singular design)
     */
    public QueryResult fit(double[] dependent, double[][] independent, OLSRegressionParameters parameters) throws MLException
    {
        LinkedHashSet<RegressionModel> models = parameters.getRegressionModels();
        boolean modelGiven = models != null && !models.isEmpty();
        if(!modelGiven)
        {
            models = new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR, RegressionModel.POLYNOMIAL, RegressionModel.EXPONENTIAL, RegressionModel.POWER));
        }
        try
        {
            return fitCandidates(dependent, independent, models, parameters.getDegree(), !parameters.isNoIntercept());
        }
        catch(MLException e)
        {
            // The alternative to a configured model that cannot be fitted is the linear model.
            if(modelGiven && parameters.isAllowAlternativeModel() && !models.contains(RegressionModel.LINEAR))
                return fitCandidates(dependent, independent, new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR)), null, !parameters.isNoIntercept());
            throw e;
        }
    }

    /**
     * Fits with an intercept (laid out last, as estimateLinear(coefficients, row, true) reads it).
     *
     * @param failOnSingularDesign
     *            true: a design that cannot be fitted throws MLException; false: the fit falls back
     *            to the intercept alone (LINEAR with zero slopes)
     * @param allowAlternativeModel
     *            true: the first model of the set is fitted and, as with
     *            OLSRegressionParameters.setAllowAlternativeModel, the next ones are tried in turn
     *            only when it cannot be fitted; false: only the first model of the set is fitted
     */
    public QueryResult fit(double[] dependent, double[][] independent, LinkedHashSet<RegressionModel> models, Integer degree, boolean failOnSingularDesign, boolean allowAlternativeModel) throws MLException
    {
        ArrayList<RegressionModel> candidates = new ArrayList<>();
        if(models == null || models.isEmpty())
            candidates.add(RegressionModel.LINEAR);
        else
            candidates.addAll(allowAlternativeModel ? models : Arrays.asList(models.iterator().next()));
        MLException failure = null;
        for(RegressionModel candidate : candidates)
        {
            try
            {
                return fitCandidates(dependent, independent, new LinkedHashSet<>(Arrays.asList(candidate)), degree, true);
            }
            catch(MLException e)
            {
                failure = e;
            }
        }
        if(failOnSingularDesign)
            throw failure;
        return interceptOnlyFit(dependent, independent);
    }

    private QueryResult fitCandidates(double[] dependent, double[][] independent, LinkedHashSet<RegressionModel> models, Integer degree, boolean intercept) throws MLException
    {
        checkDimensions(dependent, independent);
        int observations = dependent.length;

        // Candidate models, each with the rows it cannot use.
        ArrayList<RegressionModel> candidateModels = new ArrayList<>();
        ArrayList<Integer> candidateDegrees = new ArrayList<>();
        ArrayList<int[]> candidateRemovals = new ArrayList<>();
        boolean anyWithoutExtraRemovals = false;
        int[] baseRemovals = removals(dependent, independent, RegressionModel.LINEAR);
        for(RegressionModel model : models)
        {
            int[] modelRemovals = removals(dependent, independent, model);
            anyWithoutExtraRemovals |= modelRemovals.length == baseRemovals.length;
            if(model == RegressionModel.POLYNOMIAL)
            {
                int[] degrees = (degree != null) ? new int[] {degree} : DEFAULT_POLYNOMIAL_DEGREES;
                for(int eachDegree : degrees)
                {
                    if(eachDegree < 1)
                        throw new MLException(StatusCode.BAD_REQUEST, "4701, Polynomial degree must be at least 1 !", null);
                    candidateModels.add(model);
                    candidateDegrees.add(eachDegree);
                    candidateRemovals.add(modelRemovals);
                }
            }
            else
            {
                candidateModels.add(model);
                candidateDegrees.add(null);
                candidateRemovals.add(modelRemovals);
            }
        }

        QueryResult best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        MLException firstFailure = null;
        for(int eachCandidate = 0; eachCandidate < candidateModels.size(); eachCandidate++)
        {
            int[] rowsRemoved = candidateRemovals.get(eachCandidate);
            // Rows are dropped for the log scale only when no candidate can keep them.
            if(anyWithoutExtraRemovals && rowsRemoved.length != baseRemovals.length)
                continue;
            try
            {
                QueryResult result = fitModel(dependent, independent, candidateModels.get(eachCandidate), candidateDegrees.get(eachCandidate), intercept, rowsRemoved);
                int kept = observations - rowsRemoved.length;
                double rss = 0;
                for(double residual : result.getResiduals())
                    rss += residual * residual;
                // BIC on the original scale; a perfect fit is floored to stay finite.
                double score = kept * Math.log(Math.max(rss / kept, 1e-300)) + result.getCoefficients().length * Math.log(kept);
                if(best == null || score < bestScore - BIC_MARGIN)
                {
                    best = result;
                    bestScore = score;
                }
            }
            catch(MLException e)
            {
                if(firstFailure == null)
                    firstFailure = e;
            }
        }
        if(best == null)
        {
            if(firstFailure != null)
                throw firstFailure;
            throw new MLException(StatusCode.BAD_REQUEST, "4702, No regression model could be fitted !", null);
        }
        return best;
    }

    /**
     * Least squares fit of one model on the kept rows, with its statistics.
     */
    private QueryResult fitModel(double[] dependent, double[][] independent, RegressionModel model, Integer degree, boolean intercept, int[] rowsRemoved) throws MLException
    {
        int observations = dependent.length;
        int columns = independent[0].length;
        boolean logScale = model == RegressionModel.EXPONENTIAL || model == RegressionModel.POWER;
        int slopes = (model == RegressionModel.POLYNOMIAL) ? columns * degree : columns;
        int parameters = slopes + (intercept ? 1 : 0);
        int kept = observations - rowsRemoved.length;
        if(kept <= parameters)
            throw new MLException(StatusCode.BAD_REQUEST, "4703, Too few observations for the regression model " + model + " !", null);

        double[][] design = new double[kept][parameters];
        double[] target = new double[kept];
        double[] actual = new double[kept];
        int row = 0;
        int eachRemoval = 0;
        for(int eachRow = 0; eachRow < observations; eachRow++)
        {
            if(eachRemoval < rowsRemoved.length && rowsRemoved[eachRemoval] == eachRow)
            {
                eachRemoval++;
                continue;
            }
            design[row] = designRow(independent[eachRow], model, degree, intercept);
            actual[row] = dependent[eachRow];
            target[row] = logScale ? Math.log(dependent[eachRow]) : dependent[eachRow];
            row++;
        }
        checkRank(design);

        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        // The intercept is a column of the design, laid out last.
        ols.setNoIntercept(true);
        double[] coefficients;
        double[] standardErrors;
        double[] fittedScaleResiduals;
        try
        {
            ols.newSampleData(target, design);
            coefficients = ols.estimateRegressionParameters();
            standardErrors = ols.estimateRegressionParametersStandardErrors();
            fittedScaleResiduals = ols.estimateResiduals();
        }
        catch(RuntimeException e)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4704, Singular design matrix in regression fit !", e);
        }

        double[] predictions = new double[kept];
        double[] residuals = new double[kept];
        for(int eachRow = 0; eachRow < kept; eachRow++)
        {
            double fitted = target[eachRow] - fittedScaleResiduals[eachRow];
            predictions[eachRow] = logScale ? Math.exp(fitted) : fitted;
            residuals[eachRow] = actual[eachRow] - predictions[eachRow];
        }

        QueryResult result = new QueryResult(model, (model == RegressionModel.POLYNOMIAL) ? degree : null);
        result.setCoefficients(coefficients).setCoefficientStdErrors(finite(standardErrors)).setPredictions(predictions).setRemovals(rowsRemoved);
        result.setResiduals(residuals);
        setStatistics(result, target, fittedScaleResiduals, actual, residuals, parameters, intercept);
        return result;
    }

    /**
     * Fit of the intercept alone, reported as LINEAR with zero slopes (a design that cannot be
     * fitted when the caller asks for no failure).
     */
    private QueryResult interceptOnlyFit(double[] dependent, double[][] independent) throws MLException
    {
        checkDimensions(dependent, independent);
        int columns = independent[0].length;
        int[] rowsRemoved = removals(dependent, independent, RegressionModel.LINEAR);
        int kept = dependent.length - rowsRemoved.length;
        double[] actual = new double[kept];
        int row = 0;
        int eachRemoval = 0;
        for(int eachRow = 0; eachRow < dependent.length; eachRow++)
        {
            if(eachRemoval < rowsRemoved.length && rowsRemoved[eachRemoval] == eachRow)
                eachRemoval++;
            else
                actual[row++] = dependent[eachRow];
        }
        if(kept == 0)
            throw new MLException(StatusCode.BAD_REQUEST, "4703, Too few observations for the regression model LINEAR !", null);
        double mean = Arrays.stream(actual).average().getAsDouble();
        double[] predictions = new double[kept];
        Arrays.fill(predictions, mean);
        double[] residuals = new double[kept];
        for(int eachRow = 0; eachRow < kept; eachRow++)
            residuals[eachRow] = actual[eachRow] - mean;
        double[] coefficients = new double[columns + 1];
        coefficients[columns] = mean;
        QueryResult result = new QueryResult(RegressionModel.LINEAR, null);
        result.setCoefficients(coefficients).setPredictions(predictions).setRemovals(rowsRemoved);
        result.setResiduals(residuals);
        setStatistics(result, actual, residuals, actual, residuals, 1, true);
        return result;
    }

    /**
     * Statistics of a fit: R², adjusted R², F and its p-value and the residual standard error on
     * the fitting scale (log scale for EXPONENTIAL and POWER); the "corrected" figures, accuracy,
     * residual stdev and the standard error of y about the estimates on the original scale.
     */
    private static void setStatistics(QueryResult result, double[] target, double[] fittedScaleResiduals, double[] actual, double[] residuals, int parameters, boolean intercept)
    {
        int kept = target.length;
        int residualDf = Math.max(1, kept - parameters);
        int modelDf = parameters - (intercept ? 1 : 0);

        double targetMean = intercept ? mean(target) : 0;
        double rssFitted = 0;
        double tssFitted = 0;
        for(int eachRow = 0; eachRow < kept; eachRow++)
        {
            rssFitted += fittedScaleResiduals[eachRow] * fittedScaleResiduals[eachRow];
            tssFitted += (target[eachRow] - targetMean) * (target[eachRow] - targetMean);
        }
        double rSquared = (tssFitted > 0) ? 1 - rssFitted / tssFitted : 0;
        double adjustedRSquared = 1 - (1 - rSquared) * (kept - (intercept ? 1 : 0)) / residualDf;
        double fStatistic = 0;
        double pValue = 1;
        if(modelDf > 0 && tssFitted > 0)
        {
            fStatistic = (rSquared / modelDf) / (Math.max(1 - rSquared, 0) / residualDf);
            pValue = Double.isInfinite(fStatistic) ? 0 : 1 - new FDistribution(modelDf, residualDf).cumulativeProbability(fStatistic);
        }

        double actualMean = mean(actual);
        double rss = 0;
        double tss = 0;
        double absoluteErrors = 0;
        double absoluteActuals = 0;
        for(int eachRow = 0; eachRow < kept; eachRow++)
        {
            rss += residuals[eachRow] * residuals[eachRow];
            tss += (actual[eachRow] - actualMean) * (actual[eachRow] - actualMean);
            absoluteErrors += Math.abs(residuals[eachRow]);
            absoluteActuals += Math.abs(actual[eachRow]);
        }
        double residualMean = mean(residuals);
        double residualVariance = 0;
        for(double residual : residuals)
            residualVariance += (residual - residualMean) * (residual - residualMean);
        residualVariance /= Math.max(1, kept - 1);

        result.setRSquared(rSquared).setAdjustedRSquared(adjustedRSquared).setFStatistic(fStatistic).setPValue(pValue).setResidualStdError(Math.sqrt(rssFitted / residualDf)).setCorrectedRMSE(Math.sqrt(rss / residualDf))
            .setCorrectedAdjustedRSquared((tss > 0) ? 1 - (rss / residualDf) / (tss / Math.max(1, kept - 1)) : 0)
            .setAccuracy((absoluteActuals > 0) ? 100 * Math.max(0, 1 - absoluteErrors / absoluteActuals) : ((absoluteErrors == 0) ? 100 : 0)).setResidualStdev(Math.sqrt(residualVariance))
            .setYSEAboutEstimates(Math.sqrt(rss / Math.max(1, kept - 2)));
    }

    /**
     * One design row: the model's terms of each column, then 1 for the intercept.
     */
    static double[] designRow(double[] values, RegressionModel model, Integer degree, boolean intercept)
    {
        int columns = values.length;
        int slopes = (model == RegressionModel.POLYNOMIAL) ? columns * degree : columns;
        double[] row = new double[slopes + (intercept ? 1 : 0)];
        for(int eachColumn = 0; eachColumn < columns; eachColumn++)
        {
            switch (model)
            {
                case POLYNOMIAL :
                    for(int power = 1; power <= degree; power++)
                        row[eachColumn * degree + power - 1] = Math.pow(values[eachColumn], power);
                    break;
                case POWER :
                    row[eachColumn] = Math.log(values[eachColumn]);
                    break;
                default :
                    row[eachColumn] = values[eachColumn];
            }
        }
        if(intercept)
            row[slopes] = 1;
        return row;
    }

    /**
     * Rows a model cannot use, ascending: non-finite values, and for the log scale non-positive
     * dependent values (and non-positive regressors for POWER).
     */
    private static int[] removals(double[] dependent, double[][] independent, RegressionModel model)
    {
        ArrayList<Integer> removed = new ArrayList<>();
        for(int eachRow = 0; eachRow < dependent.length; eachRow++)
        {
            boolean remove = !Double.isFinite(dependent[eachRow]);
            for(double value : independent[eachRow])
                remove |= !Double.isFinite(value) || (model == RegressionModel.POWER && value <= 0);
            if(model == RegressionModel.EXPONENTIAL || model == RegressionModel.POWER)
                remove |= dependent[eachRow] <= 0;
            if(remove)
                removed.add(eachRow);
        }
        return removed.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void checkDimensions(double[] dependent, double[][] independent) throws MLException
    {
        if(dependent == null || independent == null || dependent.length == 0 || independent.length != dependent.length || independent[0] == null || independent[0].length == 0)
            throw new MLException(StatusCode.BAD_REQUEST, "4705, Regression needs one design row per observation !", null);
        for(double[] row : independent)
            if(row == null || row.length != independent[0].length)
                throw new MLException(StatusCode.BAD_REQUEST, "4705, Regression needs one design row per observation !", null);
    }

    /**
     * Throws when the columns of the design, each scaled to unit length, are linearly dependent.
     */
    private static void checkRank(double[][] design) throws MLException
    {
        int rows = design.length;
        int columns = design[0].length;
        double[][] scaled = new double[rows][columns];
        for(int eachColumn = 0; eachColumn < columns; eachColumn++)
        {
            double norm = 0;
            for(int eachRow = 0; eachRow < rows; eachRow++)
                norm += design[eachRow][eachColumn] * design[eachRow][eachColumn];
            norm = Math.sqrt(norm);
            if(norm == 0 || !Double.isFinite(norm))
                throw new MLException(StatusCode.BAD_REQUEST, "4704, Singular design matrix in regression fit !", null);
            for(int eachRow = 0; eachRow < rows; eachRow++)
                scaled[eachRow][eachColumn] = design[eachRow][eachColumn] / norm;
        }
        SingularValueDecomposition svd = new SingularValueDecomposition(MatrixUtils.createRealMatrix(scaled));
        double[] singularValues = svd.getSingularValues();
        if(singularValues[singularValues.length - 1] <= 1e-10 * singularValues[0])
            throw new MLException(StatusCode.BAD_REQUEST, "4704, Singular design matrix in regression fit !", null);
    }

    private static double mean(double[] values)
    {
        double sum = 0;
        for(double value : values)
            sum += value;
        return values.length == 0 ? 0 : sum / values.length;
    }

    private static double[] finite(double[] values)
    {
        double[] copy = values.clone();
        for(int eachValue = 0; eachValue < copy.length; eachValue++)
            if(!Double.isFinite(copy[eachValue]))
                copy[eachValue] = 0;
        return copy;
    }
}
