package com.google.zxing.qrcode.encoder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** QR helpers: the run-length penalty over a BitMatrix, row by row and column by column. */
public class PenaltyCalculatorTest {
    @Test
    public void runsOfFiveOrMoreCostThreePlusTheCellsBeyondFive() {
        // All other runs in rows and columns are shorter than five, so only the runs named below
        // cost anything.
        String[] rows = {
                "1111101",
                "1010101",
                "0101011",
                "0000001",
                "0101011",
                "1010101"};
        // Width 7 and height 6: each string is one row y, and its characters are the x positions.
        BitMatrix matrix = new BitMatrix(7, 6);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < 7; x++) {
                matrix.setBoolean(x, y, rows[y].charAt(x) == '1');
            }
        }
        // rows: a run of 5 ended by a change (3) and a run of 6 (4); columns: the last one, 6 long (4)
        assertEquals(7, PenaltyCalculator.calculatePenalty(matrix, true));
        assertEquals(4, PenaltyCalculator.calculatePenalty(matrix, false));
    }
}
