package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Sample canonical correlation of two data sets sharing rows, computed from QR factors of the
 * column-centered matrices and an SVD.
 */
public class CanonicalCorrelation {

  public class CanonicalCorrelationResult {

    public double[] correlations;
    public RealMatrix xcoef;
    public RealMatrix ycoef;

    public CanonicalCorrelationResult(double[] correlations, RealMatrix xcoef, RealMatrix ycoef) {
      this.correlations = correlations;
      this.xcoef = xcoef;
      this.ycoef = ycoef;
    }

    public double[] getCorrelations() {
      return this.correlations;
    }
  }

  /**
   * Centers X and factors it once, so repeated cancor calls against the same X skip that work. New
   * CanonicalCorrelation instances are built here because centerMatrix and getRank are instance
   * methods.
   */
  public static class CachedXQR {

    final QRDecomposition qr;
    final double[][]      centeredX;
    final int             rank;

    public CachedXQR(double[][] rawX) throws MLException {
      this.centeredX = new CanonicalCorrelation().centerMatrix(rawX);
      this.qr = new QRDecomposition(MatrixUtils.createRealMatrix(centeredX));
      this.rank = new CanonicalCorrelation().getRank(qr);
    }
  }

  /**
   * Computes the sample canonical correlation between two matrices.
   *
   * @param X
   *          first data matrix, one observation per row
   * @param Y
   *          second data matrix, with the same number of rows as X
   * @return the canonical correlations and coefficients
   * @throws MLException
   */
  public CanonicalCorrelationResult cancor(final double[][] X,
                                           double[][] Y) throws MLException {

    int xRows = X.length;
    int yRows = Y.length;

    boolean ctype = true;

    // Rows pair observations, so both matrices need the same row count.
    if (xRows != yRows) {
      throw new MLException("Dimension mismatch : Given matrices have unequal dimension !", null);
    }

    int xCols = X[0].length;
    int yCols = Y[0].length;

    if (xRows == 0 || xCols == 0 || yCols == 0) {
      throw new MLException("Given matrices should have atleast one element !", null);
    }

    /*
     * Determine and apply any mean centering
     */

    double[][] X_new;
    double[][] Y_new;

    if (ctype) {
      X_new = centerMatrix(X);
      Y_new = centerMatrix(Y);
    } else {
      X_new = X;
      Y_new = Y;
    }

    /*
     * The rank of each matrix is taken from the rows of its QR factor R that are not entirely zero
     */

    QRDecomposition qrX = new QRDecomposition(MatrixUtils.createRealMatrix(X_new));
    QRDecomposition qrY = new QRDecomposition(MatrixUtils.createRealMatrix(Y_new));

    int rankX = getRank(qrX);
    int rankY = getRank(qrY);

    if (rankX == 0) {
      throw new MLException("Rank of x Matrix is zero", null);
    } else if (rankY == 0) {
      throw new MLException("Rank of Y Matrix is zero", null);
    }

    return computeCanonical(X_new, qrX, rankX, Y_new, qrY, rankY);
  }

  /**
   * Overload method to use cached values for performance in case of iterative or multiple computation
   * 
   * @param cachedX
   * @param Y
   * @return
   * @throws MLException
   */
  public CanonicalCorrelationResult cancor(final CachedXQR cachedX,
                                           double[][] Y) throws MLException {
    // Rows are compared against the cached, already centered X. Only Y is centered in this
    // overload.
    int xRows = cachedX.centeredX.length;
    int yRows = Y.length;

    if (xRows != yRows) {
      throw new MLException("Dimension mismatch : Given matrices have unequal dimension !", null);
    }

    int yCols = Y[0].length;

    if (yCols == 0) {
      throw new MLException("Given matrices should have atleast one element !", null);
    }

    if (cachedX.rank == 0) {
      throw new MLException("Rank of x Matrix is zero", null);
    }

    // Y is centered the same way the cached X was, so both rest on deviations from column means.
    Y = centerMatrix(Y);
    QRDecomposition qrY = new QRDecomposition(MatrixUtils.createRealMatrix(Y));
    int rankY = getRank(qrY);

    if (rankY == 0) {
      throw new MLException("Rank of Y Matrix is zero", null);
    }

    return computeCanonical(cachedX.centeredX, cachedX.qr, cachedX.rank, Y, qrY, rankY);
  }

  private CanonicalCorrelationResult computeCanonical(final double[][] X_new,
                                                      QRDecomposition qrX,
                                                      final int rankX,
                                                      final double[][] Y_new,
                                                      QRDecomposition qrY,
                                                      final int rankY) throws MLException {
    /*
     * The canonical correlations are the singular values of Rx^-T (X'Y) Ry^-1, where Rx and Ry are the leading
     * rank-sized blocks of the QR factors of X and Y
     */

    double[][] l = crossProduct(X_new, Y_new);

    // Only the leading rankX columns of X and rankY columns of Y enter. This matches the leading
    // blocks of R taken below.
    double[][] a = new double[rankX][rankY];

    // Clip the cross product to rankX x rankY
    for (int k = 0; k < rankX; k++) {
      System.arraycopy(l[k], 0, a[k], 0, rankY);
    }

    // Leading upper triangular blocks of the R factors

    double[][] rX = qrX.getR().getSubMatrix(0, rankX - 1, 0, rankX - 1).getData();
    double[][] rY = qrY.getR().getSubMatrix(0, rankY - 1, 0, rankY - 1).getData();

    // xx solves Rx' xx = a, and z = xx Ry^-1, so z = Rx^-T (X'Y) Ry^-1.
    double[][] xx = forwardSolveUpperTranspose(rX, a);
    double[][] z = solveRightUpper(rY, xx);

    SingularValueDecomposition svdZ = new SingularValueDecomposition(MatrixUtils.createRealMatrix(z));

    // Commons Math returns singular values in non-increasing order, so correlations[0] is the
    // largest. There are min(rankX, rankY) of them.
    double[] correlations = svdZ.getSingularValues();
    RealMatrix u = svdZ.getU();
    RealMatrix v = svdZ.getV();

    // Maps the singular vectors back to coefficients on the centered columns: xcoef = Rx^-1 U and
    // ycoef = Ry^-1 V.
    RealMatrix xcoef = MatrixUtils.createRealMatrix(backsolve(rX, u.getData()));
    RealMatrix ycoef = MatrixUtils.createRealMatrix(backsolve(rY, v.getData()));

    return new CanonicalCorrelationResult(correlations, xcoef, ycoef);
  }

  /**
   * Computes A'B: entry [i][j] sums A[k][i]*B[k][j] over rows. Zero entries of A add nothing and
   * are skipped. B needs at least as many rows as A.
   */
  private static double[][] crossProduct(double[][] A, double[][] B) {
    int rows = A.length;
    int px = A[0].length;
    int py = B[0].length;
    double[][] l = new double[px][py];

    for (int k = 0; k < rows; k++) {
      double[] aRow = A[k];
      double[] bRow = B[k];
      for (int i = 0; i < px; i++) {
        double ai = aRow[i];
        if (ai == 0) continue;
        double[] t = l[i];
        for (int j = 0; j < py; j++) {
          t[j] += ai * bRow[j];
        }
      }
    }
    return l;
  }

  /**
   * Solves A' b = x by forward substitution for upper-triangular A, since A'[i][j] = A[j][i] is
   * lower triangular. A zero diagonal entry gives infinite or NaN values, not an exception.
   */
  private static double[][] forwardSolveUpperTranspose(double[][] A, double[][] x) {
    int n = A.length;
    int p = x[0].length;

    double b[][] = new double[n][p];

    for (int k = 0; k < p; k++) {
      for (int i = 0; i < n; i++) {
        double a = x[i][k];
        for (int j = 0; j < i; j++) {
          a -= A[j][i] * b[j][k];
        }
        b[i][k] = a / A[i][i];
      }
    }
    return b;
  }

  /**
   * Solves b A = x, i.e. b = x A^-1, row by row. Entry i of a row needs only earlier entries
   * because A is upper triangular.
   */
  private static double[][] solveRightUpper(double[][] A, double[][] x) {
    int py = x.length;
    int n = A.length;

    double b[][] = new double[py][n];

    for (int k = 0; k < py; k++) {
      double[] bk = b[k];
      double[] xk = x[k];
      for (int i = 0; i < n; i++) {
        double a = xk[i];
        for (int j = 0; j < i; j++) {
          a -= A[j][i] * bk[j];
        }
        bk[i] = a / A[i][i];
      }
    }
    return b;
  }

  /**
   * Solves uu x = b by back substitution from the last row up. Only the upper triangle of uu is
   * read.
   */
  public double[][] backsolve(double[][] uu,
                              double[][] b) {
    // uu is a upper right matrix
    int  n = uu.length;
    int  k = b[0].length;

    double[][] x = new double[n][k];

    for (int j = 0; j < k; j++) {
      for (int i = n - 1; i >= 0; i--) {
        double sum = 0.0;
        for (int h = i + 1; h < n; h++) {
          sum += uu[i][h] * x[h][j];
        }
        x[i][j] = (b[i][j] - sum) / uu[i][i];
      }
    }
    return x;
  }

  /**
   * Subtracts each column's mean from that column. It works on the transpose so each column is one
   * row. Example: column [1, 2, 3] has mean 2 and becomes [-1, 0, 1].
   */
  private double[][] centerMatrix(double[][] signal) throws MLException {
    double[][] columns = com.norvatia.ml.timeseries.utils.MatrixUtils.transpose(signal);
    for (int i = 0; i < columns.length; i++) {
      double mean = new BasicStatistics(columns[i]).getMean();
      int signalLen = columns[i].length;
      for (int j = 0; j < signalLen; j++) {
        columns[i][j] = columns[i][j] - mean;
      }
    }
    return com.norvatia.ml.timeseries.utils.MatrixUtils.transpose(columns);
  }

  /**
   * Counts the rows of the QR factor R that are not all zeros up to rounding
   * 
   * @param qrDecomp
   * @return
   */
  private int getRank(QRDecomposition qrDecomp) {
    // An entry counts as zero when its size is at most 1e-7 times the norm of R, so the threshold
    // scales with the data: series of returns rank as series of prices do.
    double[][] r = qrDecomp.getR().getData();
    double     tolerance = 1e-7 * qrDecomp.getR().getNorm();
    int        rank = 0;

    for (int i = 0; i < r.length; i++) {
      int zeros = 0;
      for (int j = 0; j < r[i].length; j++) {
        if (Math.abs(r[i][j]) <= tolerance) {
          zeros++;
        }
      }

      if (zeros != r[i].length) {
        rank++;
      }
    }
    return rank;
  }
}
