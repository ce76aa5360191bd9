/*
 * Static helpers for dense double matrices held as arrays of rows, indexed [row][column]. Public
 * methods check their inputs with the precheck helpers, which throw MLException with BAD_REQUEST.
 * Most then hand off to private builders (insertRow, insertColumn, the two subMatrix forms, the
 * index helpers), which assume their inputs are already valid. Most methods return new arrays, but
 * setRow, setColumn, setSubMatrix, scalarAddition and scalarMultiplication change the given matrix
 * and return that same reference. Methods that need the width read it from row 0, so every row is
 * expected to be that wide.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Has no fields and only static methods, so calls share no state.
 */
public class MatrixUtils {
  // 1. Simple matrix operations
  public static double[] getColumn(double[][] matrix, int columnIndex, int startIndex) {
    // Runs without prechecks. Copies column columnIndex from rows startIndex through the last, so
    // with 5 rows and startIndex 2 the result holds rows 2, 3 and 4. Bad indices surface as Java
    // array exceptions, not MLException.
    int count = 0;
    double[] column = new double[matrix.length - startIndex];
    for(int eachRow = startIndex; eachRow < matrix.length; eachRow++) {
      column[count++] = matrix[eachRow][columnIndex];
    }
    return column;
  }
  
  public static double[] getRow(double[][] matrix, int rowIndex, int startIndex) {
    // The width comes from row 0. The result is the tail of row rowIndex from startIndex onward,
    // e.g. width 6 and startIndex 2 gives 4 values. No prechecks run.
    double[] row = new double[matrix[0].length - startIndex];
    System.arraycopy(matrix[rowIndex], startIndex, row, 0, matrix[0].length - startIndex);
    return row;
  }

  public static double[][] transpose(double[][] matrix) {
    // Sizes are read before any check, so an empty outer array fails at matrix[0]. A 2x3 input
    // yields a 3x2 result, with element [i][j] moved to [j][i].
    int nRows = matrix.length, nColumns = matrix[0].length;
    double[][] transposedMatrix = new double[nColumns][nRows];
    
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        transposedMatrix[eachColumn][eachRow] = matrix[eachRow][eachColumn];
      }
    }
    
    return transposedMatrix;
  }
  
  public static String[][] transpose(String[][] matrix) {
    // Same element-by-element swap as the double overload; the String references are placed into
    // the new array, not duplicated.
    int nRows = matrix.length, nColumns = matrix[0].length;
    String[][] transposedMatrix = new String[nColumns][nRows];
    
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        transposedMatrix[eachColumn][eachRow] = matrix[eachRow][eachColumn];
      }
    }
    
    return transposedMatrix;
  }
  
  // 2. Elementary rowwise and columnwise operations
  public static double[] getRow(double[][] matrix, int rowIndex) throws MLException {
    precheckMatrix(matrix);
    precheckRowIndex(rowIndex, matrix.length);
    // Returns the stored row array itself rather than a copy, so writes through the result change
    // matrix, and the reverse.
    return matrix[rowIndex]; 
  }

  /**
   * Writes row into matrix in place and returns the same matrix reference. The row must be exactly
   * as wide as row 0. Values are copied, so later changes to row do not reach matrix.
   */
  public static double[][] setRow(double[][] matrix, double[] row, int rowIndex) throws MLException {
    precheckMatrix(matrix);
    precheckRow(row);
    precheckRowIndex(rowIndex, matrix.length);
    
    int nColumns = matrix[0].length;
    precheckRowDimension(row.length, nColumns);
    System.arraycopy(row, 0, matrix[rowIndex], 0, nColumns);
    
    return matrix;
  }
  
  /**
   * Unlike the checked getRow, this builds a fresh array, since a column is not stored
   * contiguously; changing the result leaves matrix untouched.
   */
  public static double[] getColumn(double[][] matrix, int columnIndex) throws MLException {
    precheckMatrix(matrix);
    precheckColumnIndex(columnIndex, matrix[0].length);
    
    int nRows = matrix.length;
    double[] column = new double[nRows];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      column[eachRow] = matrix[eachRow][columnIndex]; 
    }
    
    return column;
  }
  
  /**
   * Overwrites column columnIndex in place, one row at a time, and returns the same matrix;
   * column.length must equal the row count.
   */
  public static double[][] setColumn(double[][] matrix, double[] column, int columnIndex) throws MLException {
    precheckMatrix(matrix);
    precheckColumn(column);
    precheckColumnIndex(columnIndex, matrix[0].length);

    int nRows = matrix.length;
    precheckColumnDimension(column.length, nRows);
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      matrix[eachRow][columnIndex] = column[eachRow];
    }
    
    return matrix;
  }
  
  /**
   * Returns a new 1 x width matrix by asking subMatrix for the inclusive range rowIndex..rowIndex
   * across all columns, so the result shares no storage with matrix.
   */
  public static double[][] getRowMatrix(double[][] matrix, int rowIndex) throws MLException {
    precheckMatrix(matrix);
    precheckRowIndex(rowIndex, matrix.length);
    return subMatrix(matrix, rowIndex, rowIndex, 0, matrix[0].length - 1);
  }
  
  /**
   * Returns a new rows x 1 matrix via the inclusive column range columnIndex..columnIndex over all
   * rows.
   */
  public static double[][] getColumnMatrix(double[][] matrix, int columnIndex) throws MLException {
    precheckMatrix(matrix);
    precheckColumnIndex(columnIndex, matrix[0].length);
    return subMatrix(matrix, 0, matrix.length - 1, columnIndex, columnIndex);
  }
  
  // 3. Data Preprocessing operations
  public static List<Integer> getRowsWith(double[][] matrix, double element) throws MLException {
    // Lists each matching row at most once, in ascending order, because the inner break stops
    // scanning a row after its first hit.
    precheckMatrix(matrix);
    int nRows = matrix.length, nColumns = matrix[0].length;
    List<Integer> rowIndices = new ArrayList<>();
    
    // NaN needs its own branch because NaN == NaN is false in Java, so the equality test below
    // would never match it.
    if(Double.isNaN(element)) {
      for(int eachRow = 0; eachRow < nRows; eachRow++) {
        for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
          if(Double.isNaN(matrix[eachRow][eachColumn])) {
            rowIndices.add(eachRow);
            break;
          }
        }
      }
    }else{
      for(int eachRow = 0; eachRow < nRows; eachRow++) {
        for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
          // Exact == match only; 0.0 and -0.0 compare equal here.
          if(matrix[eachRow][eachColumn] == element) {
            rowIndices.add(eachRow);
            break;
          }
        }
      }
    }
    
    return rowIndices;
  }
  
  /**
   * Column counterpart of getRowsWith. The outer loop runs over columns, so each matching column
   * index is added once, in ascending order, with the same NaN handling.
   */
  public static List<Integer> getColumnsWith(double[][] matrix, double element) throws MLException {
    precheckMatrix(matrix);
    int nRows = matrix.length, nColumns = matrix[0].length;
    List<Integer> columnIndices = new ArrayList<>();
    
    if(Double.isNaN(element)) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        for(int eachRow = 0; eachRow < nRows; eachRow++) {
          if(Double.isNaN(matrix[eachRow][eachColumn])) {
            columnIndices.add(eachColumn);
            break;
          }
        }
      }
    }else{
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        for(int eachRow = 0; eachRow < nRows; eachRow++) {
          if(matrix[eachRow][eachColumn] == element) {
            columnIndices.add(eachColumn);
            break;
          }
        }
      }
    }
    
    return columnIndices;
  }
  
  /**
   * rowIndex is checked against nRows + 1 because inserting at nRows, just past the last row, is
   * allowed and appends. Returns a new matrix one row taller and leaves matrix unchanged.
   */
  public static double[][] addRow(double[][] matrix, double[] row, int rowIndex) throws MLException {
    precheckMatrix(matrix);
    precheckRow(row);
    
    int nRows = matrix.length;
    precheckRowIndex(rowIndex, nRows + 1);
    precheckRowDimension(row.length, matrix[0].length);
    
    return insertRow(matrix, row, rowIndex, nRows);
  }

  /**
   * Inserts at index 0 through insertRow, moving every existing row down by one, e.g. 3 rows
   * become 4 with the new row first.
   */
  public static double[][] prependRow(double[][] matrix, double[] row) throws MLException {
    precheckMatrix(matrix);
    precheckRow(row);
    precheckRowDimension(row.length, matrix[0].length);
    return insertRow(matrix, row, 0, matrix.length);
  }
  
  /**
   * Passing nRows as the insertion point makes insertRow copy all old rows first and skip its
   * shifting loop.
   */
  public static double[][] appendRow(double[][] matrix, double[] row) throws MLException {
    precheckMatrix(matrix);
    precheckRow(row);
    precheckRowDimension(row.length, matrix[0].length);
    
    int nRows = matrix.length;
    return insertRow(matrix, row, nRows, nRows);
  }

  /**
   * Builds every row index except rowIndex and gathers those rows into a new matrix; with 4 rows
   * and rowIndex 1 the kept rows are 0, 2 and 3. A one-row matrix yields a matrix with zero rows.
   */
  public static double[][] removeRow(double[][] matrix, int rowIndex) throws MLException {
    precheckMatrix(matrix);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    precheckRowIndex(rowIndex, nRows);
    
    return subMatrix(matrix, retainableIndices(nRows, rowIndex), indices(nColumns), nRows, nColumns);
  }

  /**
   * Indices go through a HashSet first so repeats count once, which keeps the kept-row count
   * exact: rowIndices {1, 1, 3} over 5 rows keeps rows 0, 2 and 4.
   */
  public static double[][] removeRows(double[][] matrix, int[] rowIndices) throws MLException {
    precheckMatrix(matrix);
    int nRows = matrix.length;
    precheckRowIndices(rowIndices, nRows);
    
    int nColumns = matrix[0].length;
    return subMatrix(
      matrix, retainableIndices(nRows, indices(rowIndices)), indices(nColumns), nRows, nColumns
    );
  }
  
  /**
   * Same as the int[] overload, with the list as the first parameter; bounds are checked through
   * min and max, and the HashSet again collapses repeats.
   */
  public static double[][] removeRows(List<Integer> rowIndices, double[][] matrix) throws MLException {
    precheckMatrix(matrix);
    int nRows = matrix.length;
    precheckRowIndices(rowIndices, nRows);
    
    int nColumns = matrix[0].length;
    return subMatrix(
      matrix, retainableIndices(nRows, new HashSet<>(rowIndices)), indices(nColumns), nRows, nColumns
    );
  }
  
  /**
   * columnIndex may equal the width, which appends. The column length is checked later inside
   * insertColumn, not here.
   */
  public static double[][] addColumn(double[][] matrix, double[] column, int columnIndex) throws MLException {
    precheckMatrix(matrix);
    precheckColumn(column);

    int nColumns = matrix[0].length;
    precheckColumnIndex(columnIndex, nColumns + 1);
    
    return insertColumn(matrix, column, columnIndex, nColumns);
  }

  /**
   * Inserting at 0 moves every existing column one place right.
   */
  public static double[][] prependColumn(double[][] matrix, double[] column) throws MLException {
    precheckMatrix(matrix);
    precheckColumn(column);
    return insertColumn(matrix, column, 0, matrix[0].length);
  }

  /**
   * Index nColumns makes insertColumn copy each full row and put the new value last.
   */
  public static double[][] appendColumn(double[][] matrix, double[] column) throws MLException {
    precheckMatrix(matrix);
    precheckColumn(column);
    
    int nColumns = matrix[0].length;
    return insertColumn(matrix, column, nColumns, nColumns);
  }

  /**
   * Keeps all rows and every column but columnIndex, so with 3 columns and index 2 the result has
   * columns 0 and 1. Removing the only column leaves rows of width zero.
   */
  public static double[][] removeColumn(double[][] matrix, int columnIndex) throws MLException {
    precheckMatrix(matrix);
    
    int nColumns = matrix[0].length;
    precheckColumnIndex(columnIndex, nColumns);

    int nRows = matrix.length;
    return subMatrix(matrix, indices(nRows), retainableIndices(nColumns, columnIndex), nRows, nColumns);
  }
  
  /**
   * Column indices are deduplicated through a HashSet before the kept columns are computed, so
   * repeats in columnIndices remove a column only once.
   */
  public static double[][] removeColumns(double[][] matrix, int[] columnIndices) throws MLException {
    precheckMatrix(matrix);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    
    return subMatrix(
      matrix, indices(nRows), retainableIndices(nColumns, indices(columnIndices)), nRows, nColumns
    );
  }
  
  /**
   * List form of removeColumns; the bounds check only needs the smallest and largest value in the
   * list.
   */
  public static double[][] removeColumns(List<Integer> columnIndices, double[][] matrix) throws MLException {
    precheckMatrix(matrix);
    
    int nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    
    int nRows = matrix.length;
    return subMatrix(
      matrix, indices(nRows), retainableIndices(nColumns, new HashSet<>(columnIndices)), nRows, nColumns
    );
  }
  
  /**
   * getRowsWith runs precheckMatrix first, which is why matrix.length can be read safely
   * afterwards. If no row matches, the result is a full copy; if every row matches, it has zero
   * rows.
   */
  public static double[][] removeRowsWith(double[][] matrix, double element) throws MLException {
    List<Integer> removableRows = getRowsWith(matrix, element);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    return subMatrix(
      matrix, retainableIndices(nRows, new HashSet<>(removableRows)), indices(nColumns), nRows, nColumns
    );
  }
  
  /**
   * Same scheme as removeRowsWith applied to columns. If every column holds the element, each row
   * of the result has width zero.
   */
  public static double[][] removeColumnsWith(double[][] matrix, double element) throws MLException {
    List<Integer> removableColumns = getColumnsWith(matrix, element);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    return subMatrix(
      matrix, indices(nRows), retainableIndices(nColumns, new HashSet<>(removableColumns)), nRows, nColumns
    );
  }
  
  // 4. Modular Matrix Operations 
  public static double[][] getSubMatrix(double[][] matrix, int startRowIndex, int endRowIndex) throws MLException {
    // Both row bounds are inclusive and all columns are kept, so startRowIndex 1 and endRowIndex 3
    // give 3 rows; subMatrix validates the range.
    precheckMatrix(matrix);
    return subMatrix(matrix, startRowIndex, endRowIndex, 0, matrix[0].length - 1);
  }
  
  /**
   * The column range comes first. With the matrix first, this signature would clash with the
   * row-range overload above, since both take one matrix and two ints.
   */
  public static double[][] getSubMatrix(int startColumnIndex, int endColumnIndex, double[][] matrix) throws MLException {
    precheckMatrix(matrix);
    return subMatrix(matrix, 0, matrix.length - 1, startColumnIndex, endColumnIndex);
  }
  
  /**
   * Inclusive on both axes; all range checks live in the private range form of subMatrix.
   */
  public static double[][] getSubMatrix(double[][] matrix, int startRowIndex, int endRowIndex, int startColumnIndex, int endColumnIndex) throws MLException {
    precheckMatrix(matrix);
    return subMatrix(matrix, startRowIndex, endRowIndex, startColumnIndex, endColumnIndex);
  }
  
  /**
   * Rows are gathered in the order given, and repeats are kept: {2, 0, 2} returns row 2, row 0,
   * then row 2 again. All columns are kept.
   */
  public static double[][] getSubMatrix(double[][] matrix, int[] rowIndices) throws MLException {
    precheckMatrix(matrix);
    
    int nRows = matrix.length;
    precheckRowIndices(rowIndices, nRows);
    int nColumns = matrix[0].length;
    
    return subMatrix(matrix, rowIndices, indices(nColumns), nRows, nColumns);
  }
  
  /**
   * Returns the listed columns, in the listed order with repeats kept, for every row.
   */
  public static double[][] getSubMatrix(int[] columnIndices, double[][] matrix) throws MLException {
    precheckMatrix(matrix);

    int nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    int nRows = matrix.length;
    
    return subMatrix(matrix, indices(nRows), columnIndices, nRows, nColumns);
  }
  
  /**
   * Takes every pairing of the listed rows and columns, e.g. rows {0, 2} with columns {1} give a
   * 2x1 matrix.
   */
  public static double[][] getSubMatrix(double[][] matrix, int[] rowIndices, int[] columnIndices) throws MLException {
    precheckMatrix(matrix);

    int nRows = matrix.length;
    precheckRowIndices(rowIndices, nRows);
    int nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    
    return subMatrix(matrix, rowIndices, columnIndices, nRows, nColumns);
  }
  
  /**
   * The list is copied into an int[] so the shared gather routine can be used; order and repeats
   * are preserved, as in the int[] form.
   */
  public static double[][] getSubmatrix(double[][] matrix, List<Integer> rowIndices) throws MLException {
    precheckMatrix(matrix);

    int nRows = matrix.length, nColumns = matrix[0].length;
    precheckRowIndices(rowIndices, nRows);

    return subMatrix(matrix, indices(rowIndices, rowIndices.size()), indices(nColumns), nRows, nColumns);
  }
  
  /**
   * List form of the column gather; the listed columns come back in list order.
   */
  public static double[][] getSubmatrix(List<Integer> columnIndices, double[][] matrix) throws MLException {
    precheckMatrix(matrix);

    int nRows = matrix.length, nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    
    return subMatrix(matrix, indices(nRows), indices(columnIndices, columnIndices.size()), nRows, nColumns);
  }
  
  /**
   * List form of the row-and-column gather; both lists are converted to int[] after their bounds
   * are checked.
   */
  public static double[][] getSubmatrix(double[][] matrix, List<Integer> rowIndices, List<Integer> columnIndices) throws MLException {
    precheckMatrix(matrix);

    int nRows = matrix.length;
    precheckRowIndices(rowIndices, nRows);
    int nColumns = matrix[0].length;
    precheckColumnIndices(columnIndices, nColumns);
    
    return subMatrix(matrix, indices(rowIndices, rowIndices.size()), indices(columnIndices, columnIndices.size()), nRows, nColumns);
  }
  
  /**
   * Overwrites a block of matrix in place and returns it. The block starts at (startRowIndex,
   * startColumnIndex) and must fit entirely, e.g. in a 4x5 matrix a block starting at (2, 3) may
   * be at most 2x2.
   */
  public static double[][] setSubMatrix(double[][] matrix, double[][] subMatrix, int startRowIndex, int startColumnIndex) throws MLException {
    precheckMatrix(matrix);
    
    if(subMatrix == null || subMatrix.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "subMatrix must not be null or empty !", null);
    }
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    if(startRowIndex < 0 || startRowIndex >= nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid startRowIndex !", null);
    }else if(startColumnIndex < 0 || startColumnIndex >= nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid startColumnIndex !", null);
    }
    
    // The block's width is read from its first row only.
    int nSubRows = subMatrix.length, nSubColumns = subMatrix[0].length;
    // nRows - startRowIndex counts the rows from the start row through the last one, the start row
    // included.
    if(nSubRows > nRows - startRowIndex || nSubColumns > nColumns - startColumnIndex) {
      throw new MLException(StatusCode.BAD_REQUEST, "subMatrix cannot be added to matrix !", null);
    }
    
    for(int eachRow = 0; eachRow < nSubRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nSubColumns; eachColumn++) {
        matrix[eachRow + startRowIndex][eachColumn + startColumnIndex] = subMatrix[eachRow][eachColumn];
      }
    }
    
    return matrix;
  }

  // 5. Matrix array operations
  public static double[][] verticalConcatenation(double[][] matrixA, double[][] matrixB)  throws MLException {
    // Stacks matrixB below matrixA in a new array. Both widths are read from their first rows and
    // must match, so 2x3 over 4x3 gives 6x3.
    precheckMatrices(matrixA, matrixB);
    
    int nColumns = matrixA[0].length;
    if(nColumns != matrixB[0].length) {
      throw new MLException(StatusCode.BAD_REQUEST, "Number of columns in matrixA and matrixB must be same !", null);
    }
    
    int nRowsA = matrixA.length, nRowsB = matrixB.length;
    double[][] matrixOutput = new double[nRowsA + nRowsB][nColumns];
    
    for(int eachRow = 0; eachRow < nRowsA; eachRow++) {
      System.arraycopy(matrixA[eachRow], 0, matrixOutput[eachRow], 0, nColumns);
    }
    
    for(int eachRow = 0; eachRow < nRowsB; eachRow++) {
      // B's rows are written after A's, offset by nRowsA.
      System.arraycopy(matrixB[eachRow], 0, matrixOutput[nRowsA + eachRow], 0, nColumns);
    }
    
    return matrixOutput;
  }

  /**
   * Places matrixB to the right of matrixA in a new array. The row counts must match, so 3x2
   * beside 3x4 gives 3x6.
   */
  public static double[][] horizontalConcatenation(double[][] matrixA, double[][] matrixB)  throws MLException {
    precheckMatrices(matrixA, matrixB);
    
    int nRows = matrixA.length;
    if(nRows != matrixB.length) {
      throw new MLException(StatusCode.BAD_REQUEST, "Number of rows in matrixA and matrixB must be same !", null);
    }
    
    int nColumnsA = matrixA[0].length, nColumnsB = matrixB[0].length;
    double[][] matrixOutput = new double[nRows][nColumnsA + nColumnsB];
    
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      System.arraycopy(matrixA[eachRow], 0, matrixOutput[eachRow], 0, nColumnsA);
      // B's values start at column nColumnsA in each output row.
      System.arraycopy(matrixB[eachRow], 0, matrixOutput[eachRow], nColumnsA, nColumnsB);
    }
    
    return matrixOutput;
  }

  // 6. Simple math operations
  // 6.1 matrix-matrix operations
  public static double[][] multiplication(double[][] matrixA, double[][] matrixB) throws MLException {
    // output[i][j] is the sum over k of A[i][k] * B[k][j], which needs A's width to equal B's row
    // count; 2x3 times 3x4 gives 2x4.
    precheckMatrices(matrixA, matrixB);
    
    int nRowsA = matrixA.length, nColumnsA = matrixA[0].length, nColumnsB = matrixB[0].length;
    if(matrixA[0].length != matrixB.length) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrixA and matrixB has incompatible dimensions !", null);
    }
    
    // Transposing B turns each of its columns into a contiguous row, so the innermost loop walks
    // two plain arrays with the same index.
    double[][] transposedB = transpose(matrixB);
    double[][] matrixOutput = new double[nRowsA][nColumnsB];
    for(int eachRowA = 0; eachRowA < nRowsA; eachRowA++) {
      double[] rowA = matrixA[eachRowA];
      double[] outputRow = matrixOutput[eachRowA];
      for(int eachColumn = 0; eachColumn < nColumnsB; eachColumn++) {
        double[] colB = transposedB[eachColumn];
        double sum = 0;
        for(int eachElement = 0; eachElement < nColumnsA; eachElement++) {
          sum += rowA[eachElement] * colB[eachElement];
        }
        outputRow[eachColumn] = sum;
      }
    }
    
    return matrixOutput;
  }
  
  /**
   * Element-wise sum into a new matrix; both inputs must have the same row count and width.
   */
  public static double[][] addition(double[][] matrixA, double[][] matrixB) throws MLException {
    precheckMatrices(matrixA, matrixB);

    int nRows = matrixA.length, nColumns = matrixA[0].length;
    if(nRows != matrixB.length || nColumns != matrixB[0].length) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrixA and matrixB has incompatible dimensions !", null);
    }
    
    double[][] matrixOutput = new double[nRows][nColumns];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        matrixOutput[eachRow][eachColumn] = matrixA[eachRow][eachColumn] + matrixB[eachRow][eachColumn]; 
      }
    }

    return matrixOutput;
  }

  /**
   * Element-wise A minus B into a new matrix, with the same shape rule as addition.
   */
  public static double[][] subtraction(double[][] matrixA, double[][] matrixB) throws MLException {
    precheckMatrices(matrixA, matrixB);
    
    int nRows = matrixA.length, nColumns = matrixA[0].length;
    if(nRows != matrixB.length || nColumns != matrixB[0].length) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrixA and matrixB has incompatible dimensions !", null);
    }

    double[][] matrixOutput = new double[nRows][nColumns];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        matrixOutput[eachRow][eachColumn] = matrixA[eachRow][eachColumn] - matrixB[eachRow][eachColumn]; 
      }
    }
    
    return matrixOutput;
  }

  // 6.2 matrix-scalar operations
  public static double[][] scalarAddition(double[][] matrix, double scalar) throws MLException {
    // Changes matrix in place and returns the same reference, so callers that still need the
    // original values must copy it first.
    precheckMatrix(matrix);
    
    for(int eachRow = 0; eachRow < matrix.length; eachRow++) {
      for(int eachColumn = 0; eachColumn < matrix[0].length; eachColumn++) {
        matrix[eachRow][eachColumn] += scalar;
      }
    }
    
    return matrix;
  }

  /**
   * Multiplies every element in place, like scalarAddition; a scalar of 0 sets every element to
   * zero.
   */
  public static double[][] scalarMultiplication(double[][] matrix, double scalar) throws MLException {
    precheckMatrix(matrix);
    
    for(int eachRow = 0; eachRow < matrix.length; eachRow++) {
      for(int eachColumn = 0; eachColumn < matrix[0].length; eachColumn++) {
        matrix[eachRow][eachColumn] *= scalar;
      }
    }
    
    return matrix;
  }
  
  // 6.3 matrix-vector operations
  public static double[] preMultiplyVector(double[][] matrix, double[] vector) throws MLException {
    // Computes the row vector times the matrix: output[j] is the sum over i of vector[i] *
    // matrix[i][j]. vector.length must equal the row count, and the result has one value per
    // column, so a 3x2 matrix and a length-3 vector give 2 values.
    precheckMatrix(matrix);
    precheckVector(vector);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    if(nRows != vector.length) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrix and vector has incompatible dimensions !", null);
    }
    
    double[] matrixOutput = new double[nColumns];
    for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
      for(int eachRow = 0; eachRow < nRows; eachRow++) {
        // Accumulation starts from the zeros a new double array holds.
        matrixOutput[eachColumn] += vector[eachRow] * matrix[eachRow][eachColumn]; 
      }
    }
    
    return matrixOutput;
  }

  /**
   * Computes the matrix times a column vector: output[i] is row i dotted with vector.
   * vector.length must equal the width, so a 3x2 matrix and a length-2 vector give 3 values.
   */
  public static double[] postMultiplyVector(double[][] matrix, double[] vector) throws MLException {
    precheckMatrix(matrix);
    precheckVector(vector);

    int nRows = matrix.length, nColumns = matrix[0].length;
    if(nColumns != vector.length) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrix and vector has incompatible dimensions !", null);
    }
    
    double[] matrixOutput = new double[nRows];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
        matrixOutput[eachRow] += matrix[eachRow][eachColumn] * vector[eachColumn];
      }
    }
    
    return matrixOutput;
  }
  
  // 7. Matrix shuffling
  public static double[][] shuffleRows(double[][] matrix) throws MLException {
    // Draws a random permutation of the row indices and gathers the rows in that order into a new
    // matrix. The input is left unchanged and each row appears once.
    precheckMatrix(matrix);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    return subMatrix(matrix, shuffleIndices(indices(nRows), nRows), indices(nColumns), nRows, nColumns);
  }

  /**
   * Same as shuffleRows, but permutes the column order; every row uses the same permutation.
   */
  public static double[][] shuffleColumns(double[][] matrix) throws MLException {
    precheckMatrix(matrix);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    return subMatrix(matrix, indices(nRows), shuffleIndices(indices(nColumns), nColumns), nRows, nColumns);
  }
  
  // 8. Helper functions
  public static double[][] copy(double[][] matrix) throws MLException {
    // Copies each row into its own new array, so the result shares no row arrays with matrix. The
    // width is taken from row 0.
    precheckMatrix(matrix);
    
    int nRows = matrix.length, nColumns = matrix[0].length;
    double[][] matrixOutput = new double[nRows][nColumns];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      System.arraycopy(matrix[eachRow], 0, matrixOutput[eachRow], 0, nColumns);
    }
    
    return matrixOutput;
  }
  
  /**
   * nRows is the old row count, and rowIndex may range from 0 to nRows. Rows before rowIndex keep
   * their place, row goes at rowIndex, and the rest move down one: with 3 rows and rowIndex 1 the
   * output is old 0, row, old 1, old 2.
   */
  private static double[][] insertRow(double[][] matrix, double[] row, int rowIndex, int nRows) {
    int nColumns = matrix[0].length;
    double[][] matrixOutput = new double[nRows + 1][nColumns];
    
    for(int eachRow = 0; eachRow < rowIndex; eachRow++) {
      System.arraycopy(matrix[eachRow], 0, matrixOutput[eachRow], 0, nColumns);
    }
    
    // Values are copied, so the output does not share storage with row or with any input row.
    System.arraycopy(row, 0, matrixOutput[rowIndex], 0, nColumns);
    
    for(int eachRow = rowIndex; eachRow < nRows; eachRow++) {
      System.arraycopy(matrix[eachRow], 0, matrixOutput[eachRow + 1], 0, nColumns);
    }
    
    return matrixOutput;
  }
  
  /**
   * Each output row is the first columnIndex old values, then the new value, then the remaining
   * nColumns - columnIndex old values. With width 3 and columnIndex 1, a row becomes old 0, new,
   * old 1, old 2.
   */
  private static double[][] insertColumn(double[][] matrix, double[] column, int columnIndex, int nColumns) throws MLException {
    int nRows = matrix.length;
    // The column length check sits here, so addColumn, prependColumn and appendColumn all get it.
    precheckColumnDimension(column.length, nRows);
    double[][] matrixOutput = new double[nRows][nColumns + 1];
    
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      System.arraycopy(matrix[eachRow], 0, matrixOutput[eachRow], 0, columnIndex);
      matrixOutput[eachRow][columnIndex] = column[eachRow];
      System.arraycopy(matrix[eachRow], columnIndex, matrixOutput[eachRow], columnIndex + 1, nColumns - columnIndex);
    }

    return matrixOutput;
  }
  
  /**
   * Both end indices are inclusive. All six checks run before anything is allocated, and a start
   * beyond its end is rejected rather than giving an empty result.
   */
  private static double[][] subMatrix(double[][] matrix, int startRowIndex, int endRowIndex, int startColumnIndex, int endColumnIndex) throws MLException {
    int nRows = matrix.length, nColumns = matrix[0].length;
    if(startRowIndex < 0 || startRowIndex >= nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid startRowIndex !", null);
    }else if(endRowIndex < 0 || endRowIndex >= nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid endRowIndex !", null);
    }else if(startRowIndex > endRowIndex) {
      throw new MLException(StatusCode.BAD_REQUEST, "startRowIndex cannot be greater than endRowIndex !", null);
    }else if(startColumnIndex < 0 || startColumnIndex >= nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid startColumnIndex !", null);
    }else if(endColumnIndex < 0 || endColumnIndex >= nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid endColumnIndex !", null);
    }else if(startColumnIndex > endColumnIndex) {
      throw new MLException(StatusCode.BAD_REQUEST, "startColumnIndex cannot be greater than endColumnIndex !", null);
    }
    
    // Inclusive bounds mean the size is end - start + 1, e.g. rows 1 to 2 give 2 rows.
    nRows = endRowIndex - startRowIndex + 1;
    nColumns = endColumnIndex - startColumnIndex + 1;
    
    double[][] subMatrix = new double[nRows][nColumns];
    for(int eachRow = 0; eachRow < nRows; eachRow++) {
      System.arraycopy(matrix[eachRow + startRowIndex], startColumnIndex, subMatrix[eachRow], 0, nColumns);
    }
    
    return subMatrix;
  }
  
  /**
   * Puts matrix[rowIndices[i]][columnIndices[j]] at [i][j], so the output shape comes from the
   * lengths of the index arrays. Indices are not range-checked here; callers must do that first.
   */
  private static double[][] subMatrix(double[][] matrix, int[] rowIndices, int[] columnIndices, int nRows, int nColumns) {
    int nRowIndices = rowIndices.length, nColumnIndices = columnIndices.length;
    double[][] subMatrix = new double[nRowIndices][nColumnIndices];
    
    for(int eachRow = 0; eachRow < nRowIndices; eachRow++) {
      for(int eachColumn = 0; eachColumn < nColumnIndices; eachColumn++) {
        subMatrix[eachRow][eachColumn] = matrix[rowIndices[eachRow]][columnIndices[eachColumn]];
      }
    }
    
    return subMatrix;
  }
  
  /**
   * Fisher–Yates shuffle: walking down from the last slot, each slot swaps with a random slot at
   * or before it, which gives every ordering the same chance. The given array is shuffled in place
   * and returned, and each call creates a new unseeded Random.
   */
  private static int[] shuffleIndices(int[] indices, int nIndices) {
    Random random = new Random();
    for(int eachIndex = nIndices - 1; eachIndex > 0; eachIndex--){
      // nextInt(eachIndex + 1) returns a value from 0 to eachIndex, so a slot may swap with
      // itself.
      int indexToSwap = random.nextInt(eachIndex + 1);
      int temp = indices[eachIndex];
      indices[eachIndex] = indices[indexToSwap];
      indices[indexToSwap] = temp;
    }
    return indices;
  }

  /**
   * Returns 0..upperLimit-1 in order, without indexToRemove. The array size upperLimit - 1 is
   * right only if indexToRemove lies in that range, e.g. upperLimit 4 and index 1 give {0, 2, 3}.
   */
  private static int[] retainableIndices(int upperLimit, int indexToRemove){
    int[] indicesToRetain = new int[upperLimit - 1];
    int eachRetainedIndex = 0;
    
    for(int eachIndex = 0; eachIndex < upperLimit; eachIndex++) {
      if(eachIndex != indexToRemove) {
        indicesToRetain[eachRetainedIndex++] = eachIndex;
      }
    }
    
    return indicesToRetain;
  }
  
  /**
   * The length upperLimit minus the set size is exact only when every member of the set lies in
   * [0, upperLimit). Callers meet this through their index checks, or by building the set from
   * indices found in the matrix.
   */
  private static int[] retainableIndices(int upperLimit, HashSet<Integer> indicesToRemove){
    int[] indicesToRetain = new int[upperLimit - indicesToRemove.size()];
    int eachRetainedIndex = 0;
    
    for(int eachIndex = 0; eachIndex < upperLimit; eachIndex++) {
      if(!indicesToRemove.contains(eachIndex)) {
        indicesToRetain[eachRetainedIndex++] = eachIndex;
      }
    }
    
    return indicesToRetain;
  }
  
  /**
   * Identity list 0..upperLimit-1, used to keep every row or every column.
   */
  private static int[] indices(int upperLimit){
    int[] indices = new int[upperLimit];
    Arrays.setAll(indices, (index) -> index);
    return indices;
  }
  
  /**
   * Unboxes the first nIndices list entries, keeping their order.
   */
  private static int[] indices(List<Integer> indices, int nIndices) {
    int[] indicesArray = new int[nIndices];
    for(int eachIndex = 0; eachIndex < nIndices; eachIndex++) {
      indicesArray[eachIndex] = indices.get(eachIndex);
    }
    return indicesArray;
  }

  /**
   * Turns an int[] into a set, dropping repeats.
   */
  private static HashSet<Integer> indices(int[] indices){
    HashSet<Integer> indicesSet = new HashSet<>();
    for(int index : indices) {
      indicesSet.add(index);
    }
    return indicesSet;
  }
  
  /**
   * Checks only the outer array. Row lengths are not compared, and methods that need a width read
   * it from row 0.
   */
  private static void precheckMatrix(double[][] matrix) throws MLException {
    if(matrix == null || matrix.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrix must not be null or empty !", null);
    }
  }

  /**
   * matrixA is checked before matrixB, so when both are bad the message names matrixA.
   */
  private static void precheckMatrices(double[][] matrixA, double[][] matrixB) throws MLException {
    if(matrixA == null || matrixA.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrixA must not be null or empty !", null);
    }
    if(matrixB == null || matrixB.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "matrixB must not be null or empty !", null);
    }
  }

  private static void precheckVector(double[] vector) throws MLException {
    if(vector == null || vector.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "vector must not be null or empty !", null);
    }
  }

  private static void precheckRow(double[] row) throws MLException {
    if(row == null || row.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "row must not be null or empty !", null);
    }
  }
  
  private static void precheckColumn(double[] column) throws MLException {
    if(column == null || column.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "column must not be null or empty !", null);
    }
  }
  
  /**
   * Callers pass nRows + 1 as the limit when the index may point just past the last row.
   */
  private static void precheckRowIndex(int rowIndex, int nRows) throws MLException {
    if(rowIndex < 0 || rowIndex >= nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid rowIndex !", null);
    }
  }
  
  private static void precheckColumnIndex(int columnIndex, int nColumns) throws MLException {
    if(columnIndex < 0 || columnIndex >= nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid columnIndex !", null);
    }
  }

  /**
   * Rejects an empty array, then tests every index; repeats are allowed.
   */
  private static void precheckRowIndices(int[] rowIndices, int nRows) throws MLException {
    if(rowIndices == null || rowIndices.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "rowIndices must not be null or empty !", null);
    }
    for(int eachRowIndex : rowIndices) {
      if(eachRowIndex < 0 || eachRowIndex >= nRows) {
        throw new MLException(StatusCode.BAD_REQUEST, "Invalid rowIndices !", null);
      }
    }
  }
  
  private static void precheckRowIndices(List<Integer> rowIndices, int nRows) throws MLException {
    if(rowIndices == null || rowIndices.size() == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "rowIndices must not be null or empty !", null);
    }else if(Collections.min(rowIndices) < 0 || Collections.max(rowIndices) >= nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid rowIndices !", null);
    }
  }

  private static void precheckColumnIndices(int[] columnIndices, int nColumns) throws MLException {
    if(columnIndices == null || columnIndices.length == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "columnIndices must not be null or empty !", null);
    }
    // Tests each index in turn; repeats pass the check.
    for(int eachColumnIndex : columnIndices) {
      if(eachColumnIndex < 0 || eachColumnIndex >= nColumns) {
        throw new MLException(StatusCode.BAD_REQUEST, "Invalid columnIndices !", null);
      }
    }
  }
  
  private static void precheckColumnIndices(List<Integer> columnIndices, int nColumns) throws MLException {
    if(columnIndices == null || columnIndices.size() == 0) {
      throw new MLException(StatusCode.BAD_REQUEST, "columnIndices must not be null or empty !", null);
    }else if(Collections.min(columnIndices) < 0 || Collections.max(columnIndices) >= nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "Invalid columnIndices !", null);
    }
  }
  
  /**
   * A row must be exactly as wide as the matrix.
   */
  private static void precheckRowDimension(int rowLength, int nColumns) throws MLException {
    if(rowLength != nColumns) {
      throw new MLException(StatusCode.BAD_REQUEST, "row incompatible with matrix dimensions !", null);
    }
  }

  /**
   * setColumn calls this directly, and insertColumn calls it for addColumn, prependColumn and
   * appendColumn.
   */
  private static void precheckColumnDimension(int columnLength, int nRows) throws MLException {
    if(columnLength != nRows) {
      throw new MLException(StatusCode.BAD_REQUEST, "column incompatible with matrix dimensions !", null);
    }
  }
}
