package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.StatUtils;

public class KronId {

  /**
   * Returns one lag order per column of signal. This is the first k at which that column's
   * canonical-correlation test gives prob above criticality.
   */
  public int[] kronid(final double[][] signal,
                      int p,
                      double criticality) throws MLException {
    int         nn         = signal.length; // Rows
    int         mm         = signal[0].length; // Columns
    double[][]  y          = MatrixUtils.copy(signal);

    if (p < 1) {
      // Default lag count is floor(ln nn) + 1. For example, nn = 100 gives floor(4.605) + 1 = 5.
      p = (int) Math.floor(Math.log(nn)) + 1;
    }

    ArrayList<double[]> result = null;
    double[][]          x      = MatrixUtils.getSubMatrix(signal, IntStream.range(0, nn - p).toArray()); // 1 to n-p

    if (p > 1) {
      double[][] laggedX;
      // Each pass prepends a later observation, so afterwards row j is [y(j+p-1), ..., y(j)] with
      // mm*p columns. For p = 3 that is [y(j+2), y(j+1), y(j)].
      for (int i = 2; i <= p; i++) {
        laggedX = new double[nn - p][mm * i];
        /*
         * Time lagged x in vector form x = [x1, x2, x3 , ....... , xn-p] s.t xi = [y(i+p-1), x(i+p-2), ... , y(i)] for
         * all 1 <= i <= n-p
         */
        for (int j = 0; j < nn - p; j++) { // j -> rows
          System.arraycopy(y[(j + i) - 1], 0, laggedX[j], 0, mm);
          System.arraycopy(x[j], 0, laggedX[j], mm, x[j].length);
        }
        x = laggedX;
      }
    }

    int             k      = 0;
    int             startp = p + 1;
    int[]           model  = new int[mm];
    int[]           mdone  = new int[mm];

    // ytemp row j is y(j+p), one step after the newest lag in x row j. Both have nn-p rows.
    double[][]      ytemp  = Arrays.copyOfRange(y, startp - 1, nn);
    double[][]      ydist  = null;
    int             dnrows = x.length;

    CanonicalCorrelation.CachedXQR cQR = new CanonicalCorrelation.CachedXQR(x);
    CanonicalCorrelation cc = new CanonicalCorrelation();

    for (int j = 0; j < mm; j++) { // j -> columns

      List<Integer> dcols = new ArrayList<>(); // Dependent Y Columns
      dcols.add(j);

      // Select column j together with the earlier columns that are not done yet
      if (j > 0) {
        int[]         mdcols = Arrays.copyOfRange(mdone, 0, j);
        List<Integer> temp   = new ArrayList<>();
        for (int r = 0; r < mdcols.length; r++) {
          if (mdcols[r] == 0) {
            temp.add(r);
          }
        }
        dcols.addAll(temp);
        Collections.sort(dcols);
      }

      int[]                    selected = dcols.stream()
                                               .mapToInt(Integer::intValue)
                                               .toArray();

      CanonicalCorrelation.CanonicalCorrelationResult ccobj = cc.cancor(cQR, ydist = MatrixUtils.getSubMatrix(selected, ytemp));
      // Correlations are in decreasing order, so index dfy-1 is the smallest. That index exists
      // only when ydist has full column rank not above the rank of x.
      double          statistic = ccobj.correlations[ydist[0].length - 1];
      double          dfy       = ydist[0].length; // no. of columns

      double          dfx       = x[0].length;

      int             df        = (int) (dfx - dfy + 1);

      statistic = Math.pow(statistic, 2);

      // Chi-squared statistic -(nn - 1 - (dfx+dfy-1)/2) ln(1 - r^2) with dfx-dfy+1 degrees of
      // freedom. prob is its upper tail.
      double test = -(nn - 1 - 0.5 * (dfx + dfy - 1)) * Math.log(1 - statistic);

      double prob = 1 - (new ChiSquaredDistribution(df)).cumulativeProbability(test);

      double[] tempStat = new double[] { test, df, prob };

      if (j > 0) { // Append output to the Results Matrix
        result.add(tempStat);
      } else {
        result = new ArrayList<>(); // new Result Matrix
        result.add(tempStat);
      }

      // A column whose test is not significant is finished at order 0. ydist keeps the last
      // selection and seeds the lag loop.
      if (prob > criticality) {
        mdone[j] = 1;
        model[j] = k;// rows
      }
    }

    // Run the loop for finding remaining x's

    while (sumOfElements(mdone) < mm) {
      // Move to next time lag for x [x1,x2,....,xn-p-1]
      k++;
      // Each pass drops the last row of x and starts ytemp k rows later. So x row j now pairs with
      // y(j+p+k) and row counts stay equal.
      int xRows = x.length;
      x = Arrays.copyOfRange(x, 0, xRows - 1);

      ydist = Arrays.copyOfRange(ydist, 0, xRows - 1);

      ytemp = Arrays.copyOfRange(y, startp + k - 1, nn);

      // x shrinks on every pass, so the cached QR is rebuilt each time.
      if (x.length != dnrows) {
        cQR = new CanonicalCorrelation.CachedXQR(x);
        dnrows = x.length;
      }

      for (int j = 0; j < mm; j++) { // From 0 to end

        if (mdone[j] == 0) { // Not done
          // Extract the specific vector and append
          double[] select = MatrixUtils.getColumn(ytemp, j);
          // The candidate column goes last so its correlation sits at index dfy-1.
          ydist = MatrixUtils.appendColumn(ydist, select);

          // Compute cancor(t(data[(startp+k):n,]),x)
          CanonicalCorrelation.CanonicalCorrelationResult ccobj = cc.cancor(cQR, ydist);

          double statistic = ccobj.correlations[ydist[0].length - 1];
          double dfy       = ydist[0].length;
          double dfx       = x[0].length;

          int    df        = (int) (dfx - dfy + 1);

          double rSquared = Math.pow(statistic, 2);

          // Calculate the Y x hat
          double[][] yxhat = MatrixUtils.multiplication(ydist, ccobj.ycoef.getColumnMatrix(ydist[0].length - 1)
                                                                           .getData());

          // Calculate the X x hat
          double[][]               xxhat  = MatrixUtils.multiplication(x, ccobj.xcoef.getColumnMatrix(ydist[0].length - 1)
                                                                                    .getData());

          // Transpose the matrices to perform the autocorrelation function
          double[]                 yxh    = MatrixUtils.transpose(yxhat)[0];
          // The variates use uncentered ydist and x. acf subtracts the mean, so the
          // autocorrelations are unaffected.
          double[]                 xxh    = MatrixUtils.transpose(xxhat)[0];

          // Autocorrelations at lags 1 to k
          double[]                 ax     = Arrays.copyOfRange(acf(xxh, k), 1, k + 1);
          double[]                 ay     = Arrays.copyOfRange(acf(yxh, k), 1, k + 1);

          // sum of product correction
          double                   corr   = 1 + 2 * sop(ax, ay);

          // r^2 is divided by 1 + 2 * sum of products of the two variates' autocorrelations at
          // lags 1..k.
          rSquared /= corr;

          double test = -(nn - 1 - 0.5 * (dfx + dfy - 1)) * Math.log(1 - rSquared);

          double prob = 1 - (new ChiSquaredDistribution(df)).cumulativeProbability(test);

          result.add(new double[] { test, df, prob });

          if (prob > criticality) { // mdone
            mdone[j] = 1;
            model[j] = k; // rows
            // A finished column is dropped from ydist. A still-significant one stays and is tested
            // alongside later columns.
            ydist = MatrixUtils.getSubMatrix(IntStream.range(0, ydist[0].length - 1)
                                                      .toArray(), ydist);
          }
        }
      }
    }

    return model;
  }

  /**
   * Finds the sum of product of a1 and a2
   * 
   * @param a1
   * @param a2
   * @throws MLException
   */
  private static double sop(double a1[],
                            double a2[]) throws MLException {
    // Both arguments come from acf with the same k, so lengths match there.
    if (a1.length != a2.length) {
      throw new MLException("It should have equal number of elements", null);
    }
    double sum = 0;
    for (int i = 0; i < a1.length; i++) {
      sum += a1[i] * a2[i];
    }
    return sum;
  }

  private static int sumOfElements(int[] elem) {
    int sum = 0;
    for (int i = 0; i < elem.length; i++) {
      sum += elem[i];
    }
    return sum;
  }

  /**
   * Finds acf for lags 0 to h
   * 
   * @param x
   * @param h
   * @return
   */
  private static double[] acf(double[] x,
                              int h) {
    // Each lag sum is divided by the full sum of squares, so acf[0] is 1. Example: [1, 2, 3] gives
    // acf[1] = 0 and acf[2] = -0.5. A constant series gives 0/0, i.e. NaN.
    int      len = x.length;
    double   numerator = 0, denominator = 0;

    double[] acf = new double[h + 1];

    double   m   = StatUtils.mean(x);

    for (int t = 0; t < len; t++) {
      denominator += (x[t] - m) * (x[t] - m);
    }

    for (int s = 0; s <= h; s++) {
      numerator = 0;

      for (int t = 0; t < len - s; t++) {
        numerator += (x[t] - m) * (x[t + s] - m);
      }
      acf[s] = numerator / denominator;
    }
    return acf;
  }

}
