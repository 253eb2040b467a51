/*
 * Scores a BitMatrix for long runs of equal cells along rows or columns, and checks whether a
 * stretch of a row or column holds no cell equal to 1. The range checks clamp from up to 0 and to
 * down to the length, so an empty or inverted range returns true.
 */
package com.google.zxing.qrcode.encoder;

final class PenaltyCalculator {
    static boolean isClearRange(byte[] arr, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, arr.length);
        while (from < to) {
            if (arr[from] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }

    static boolean isClearColumn(byte[][] matrix, int col, int from, int to) {
        from = Math.max(from, 0);
        // The clamp uses the row count; col is not clamped and must be valid for every scanned
        // row.
        to = Math.min(to, matrix.length);
        while (from < to) {
            if (matrix[from][col] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }

    // Each run of five or more equal cells adds 3 plus the cells beyond five.
    static int calculatePenalty(BitMatrix matrix, boolean isHorizontal) {
        int lastValue;
        int penalty = 0;
        int iLimit = isHorizontal ? matrix.height : matrix.width;
        int jLimit = isHorizontal ? matrix.width : matrix.height;
        byte[][] array = matrix.bits;
        for (int i = 0; i < iLimit; i++) {
            int numSameBitCells = 0;
            lastValue = -1;
            for (int j = 0; j < jLimit; j++) {
                int value = isHorizontal ? array[i][j] : array[j][i];
                if (value == lastValue) {
                    numSameBitCells++;
                } else {
                    if (numSameBitCells >= 5) {
                        penalty += 3 + (numSameBitCells - 5);
                    }
                    lastValue = value;
                    numSameBitCells = 1;
                }
            }
            // Flushes a run that reaches the end of the line; e.g. seven equal cells score 3 + 2 =
            // 5, and runs of blank values such as 2 count too.
            if (numSameBitCells >= 5) {
                penalty += 3 + (numSameBitCells - 5);
            }
        }
        return penalty;
    }
}
