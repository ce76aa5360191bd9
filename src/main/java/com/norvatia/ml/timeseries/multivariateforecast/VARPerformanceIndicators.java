package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.wrapper.util.MathUtils;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * Fit statistics and FEVD for a VAR model. residuals has one row per variable and one column per
 * time step, and the variable count comes from its row count, not from the first constructor
 * argument.
 */
public class VARPerformanceIndicators {
	double[][] residuals = null;
	double[][] coefficientMatrix = null;
	int modelParameters = 0;
	int lag = 0;
	int variables = 0;
	int observationMinusLag = 0;
	int forecastPoints = 0;
	double aic = 0d;

	/**
	 * Leaves forecastPoints at 0. calculateFEVD throws when it is 0, so FEVD needs the
	 * seven-argument constructor.
	 */
	VARPerformanceIndicators(int variable, int observation, double[][] residuals, int modelParameters, int lag, double[][] coefficientMatrix) {
		this.residuals = residuals;
		this.modelParameters = modelParameters;
		this.lag = lag;
		this.variables = this.residuals.length;
		this.observationMinusLag = observation - this.lag;
		this.coefficientMatrix = coefficientMatrix;
	}
	
	
	VARPerformanceIndicators(int variable, int observation, double[][] residuals, int modelParameters, int lag, double[][] coefficientMatrix, int forecastPoints) {
		this.residuals = residuals;
		this.modelParameters = modelParameters;
		this.lag = lag;
		this.variables = this.residuals.length;
		this.observationMinusLag = observation - this.lag;
		this.coefficientMatrix = coefficientMatrix;
		this.forecastPoints = forecastPoints;
		
	}
	

	/**
	 * Returns twice the natural log of the determinant of R·Rᵀ / (observation - lag). When that
	 * divisor is 0, the undivided product is used. A determinant of 0 gives -Infinity, and a
	 * negative one gives NaN.
	 */
	protected double getLikelihood() {
		double[][] sse = MatrixUtils.createRealMatrix(residuals).multiply(MatrixUtils.createRealMatrix(residuals).transpose())
				.getData();
		if (observationMinusLag != 0) {
			for (int eachRow = 0; eachRow < sse.length; eachRow++) {
				for (int eachColumn = 0; eachColumn < sse[0].length; eachColumn++) {
					sse[eachRow][eachColumn] = sse[eachRow][eachColumn] / observationMinusLag;
				}
			}
		}

		LUDecomposition l = new LUDecomposition(MatrixUtils.createRealMatrix(sse));
		double determinant = l.getDeterminant();
		return 2 * Math.log(determinant);
	}

	public double getAIC() {
		// The penalty counts lag·k² coefficients plus k intercepts: lag 2 with 3 variables gives
		// 21, and with observationMinusLag 100 it adds 0.42. An observationMinusLag of 0 makes it
		// Infinity. The aic field keeps the unrounded value.
		double freeParameters = lag * Math.pow(variables, 2) + variables;
		aic = getLikelihood() + (2d / observationMinusLag * freeParameters);
		return MathUtils.fourDecimalFormat(aic);
	}
	
	public RealMatrix[] calculateFEVD() {
		// Step 1: Calculate the residuals covariance matrix
		RealMatrix residualMatrix = MatrixUtils.createRealMatrix(residuals);
		// Covariance treats rows as observations, hence the transpose. It needs at least two time
		// steps.
		Covariance covariance = new Covariance(residualMatrix.transpose());
		RealMatrix residualCovariance = covariance.getCovarianceMatrix();

		// Step 2: Calculate Cholesky decomposition (lower triangular matrix)
		CholeskyDecomposition decomposition = new CholeskyDecomposition(residualCovariance);
		// The decomposition above throws unless the covariance is symmetric positive definite, for
		// example when one variable's residuals are constant. Because L·Lᵀ equals the covariance,
		// the squared responses below sum to the MSE diagonal.
		RealMatrix lowerTriangularMatrix = decomposition.getL();

		// Step 3: Calculate the moving average coefficients from the VAR coefficients
		RealMatrix[] maCoefficients = calculateMACoefficients(lowerTriangularMatrix, this.coefficientMatrix,
				this.forecastPoints);

		// Orthogonalize each MA coefficient matrix using the Cholesky factor
		RealMatrix[] orthogonalIRF = new RealMatrix[maCoefficients.length];
		for (int i = 0; i < maCoefficients.length; i++) {
			orthogonalIRF[i] = maCoefficients[i].multiply(lowerTriangularMatrix);
		}

		int numRows = orthogonalIRF[0].getRowDimension();
		int numColumn = orthogonalIRF[0].getColumnDimension();

		// maCoefficients has forecastPoints + 1 entries, but only the first forecastPoints are
		// used.
		RealMatrix[] irfs = new RealMatrix[forecastPoints];

		// Step 4: Accumulate the squared orthogonalized impulse responses over the horizons
		for (int i = 0; i < forecastPoints; i++) {
			RealMatrix squaredMatrix = orthogonalIRF[i].copy();
			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < numColumn; col++) {
					double squaredValue = squaredMatrix.getEntry(row, col) * squaredMatrix.getEntry(row, col);
					squaredMatrix.setEntry(row, col, squaredValue);
				}
			}
			// irfs[i] is the running sum over horizons 0..i, matching mse[i], which also sums
			// Φ_0..Φ_i.
			if (i > 0) {
				irfs[i] = irfs[i - 1].add(squaredMatrix); // Accumulate the results
			} else {
				irfs[i] = squaredMatrix;
			}
		}

		// Step 5: Calculate the forecast mean squared error (MSE) across horizons
		RealMatrix[] mse = calculateMSE(maCoefficients, this.forecastPoints, residualCovariance);

		int periods = mse.length;

		double[][] mseDiagonal = new double[periods][variables];

		for (int i = 0; i < periods; i++) {
			for (int j = 0; j < variables; j++) {
				mseDiagonal[i][j] = mse[i].getEntry(j, j);
			}
		}

		RealMatrix meanSquaredError = MatrixUtils.createRealMatrix(mseDiagonal);

		int numVariables = irfs[0].getRowDimension();
		int numCols = irfs[0].getColumnDimension();

		RealMatrix[] fevd = new RealMatrix[periods];

		// Row j of irfs[i] sums to mse[i](j,j). After the final transpose, row j of fevd[i] holds
		// the share of variable j's error variance due to each shock and sums to 1.
		for (int i = 0; i < periods; i++) {
			RealMatrix irfsTransposed = irfs[i].transpose();
			double[] mseRow = meanSquaredError.getRow(i);

			double[][] fevdData = new double[numVariables][numCols];

			for (int j = 0; j < numCols; j++) {
				double[] irfsColumn = irfsTransposed.getColumn(j);
				for (int k = 0; k < numVariables; k++) {
					fevdData[k][j] = irfsColumn[k] / mseRow[j];
				}
			}

			fevd[i] = MatrixUtils.createRealMatrix(fevdData).transpose();
		}

		// One matrix per variable, with one row per horizon and one column per shock: 3 variables
		// and 5 horizons give three 5×3 matrices.
		return reshapeArray(fevd);
	}

	// Function to calculate moving average coefficients from the VAR coefficient matrix
	public static RealMatrix[] calculateMACoefficients(RealMatrix lowerTriangularMatrix, double[][] coefficientMatrix, int forecastPoints) {
		int attributes = coefficientMatrix.length; // Number of variables

		// Initialize moving average coefficients (Phi)
		RealMatrix[] phis = new RealMatrix[forecastPoints + 1];
		phis[0] = MatrixUtils.createRealIdentityMatrix(attributes); // Phi_0 is the identity matrix

		// Iterate over each period, calculate the Phi matrices
		for (int i = 1; i <= forecastPoints; i++) {
			phis[i] = MatrixUtils.createRealMatrix(attributes, attributes);

			// Recursive relation to calculate the moving average coefficients (Phi matrices)
			// One block of attributes columns per lag: Phi_i = sum over j = 1..min(i, p) of Phi_(i-j) A_j.
			for (int j = 1; j <= i && j <= coefficientMatrix[0].length / attributes; j++) {
				RealMatrix dotProduct = phis[i - j]
						.multiply(MatrixUtils.createRealMatrix(coefficientMatrix).getSubMatrix(0, attributes - 1,
								(j - 1) * attributes, j * attributes - 1));
				phis[i] = phis[i].add(dotProduct);
			}
		}

		return phis;
	}

	// Function to calculate Mean Squared Error (MSE) for each horizon
	public static RealMatrix[] calculateMSE(RealMatrix[] maCoefficients, int forecastPoints,
			RealMatrix residualCovariance) {
		int k = residualCovariance.getRowDimension(); // Number of variables

		RealMatrix[] mse = new RealMatrix[forecastPoints];		// MSE matrix for each forecast period

		RealMatrix prior = MatrixUtils.createRealMatrix(k, k).scalarMultiply(0d); 		// Initialize previous MSE to zero

		// Calculate MSE for each forecast period
		for (int h = 0; h < forecastPoints; h++) {
			RealMatrix phi = maCoefficients[h];
			RealMatrix var = phi.multiply(residualCovariance).multiply(phi.transpose());
			mse[h] = prior = prior.add(var); // Accumulate MSE over periods
		}

		return mse;
	}

	// Function to regroup the per-period matrices into one matrix per row, with one row per period
	public static RealMatrix[] reshapeArray(RealMatrix[] inputArray) {
		int numRows = inputArray[0].getRowDimension();
		int numCols = inputArray.length;

		RealMatrix[] reshapedArray = new RealMatrix[numRows];

		// Row i of every period's matrix becomes the rows of the i-th output matrix
		for (int i = 0; i < numRows; i++) {
			RealMatrix rowMatrices = MatrixUtils.createRealMatrix(numCols, numRows);
			for (int j = 0; j < numCols; j++) {
				rowMatrices.setRowMatrix(j, inputArray[j].getRowMatrix(i));
			}
			reshapedArray[i] = rowMatrices;
		}

		return reshapedArray;
	}

}
