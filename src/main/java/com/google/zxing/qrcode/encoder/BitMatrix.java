/*
 * Stores a width-by-height grid of byte cells as one array per row, so get and set take x then y
 * but index bits[y][x]. set narrows its int with a byte cast, setBoolean writes 1 or 0, and
 * toString prints each row with cells 0 and 1 shown and any other value as a blank pair.
 */
package com.google.zxing.qrcode.encoder;

import java.lang.reflect.Array;

// Grid of cell values stored row by row: 0 and 1 are set cells, anything else is empty.
public final class BitMatrix {
    final byte[][] bits;
    public final int width;
    public final int height;

    public BitMatrix(int width, int height) {
        // Creates height rows of width bytes, the same shape as new byte[height][width]; every
        // cell starts at 0.
        this.bits = (byte[][]) Array.newInstance(byte.class, new int[]{height, width});
        this.width = width;
        this.height = height;
    }

    public final byte get(int x, int y) {
        return this.bits[y][x];
    }

    public final void set(int x, int y, int value) {
        this.bits[y][x] = (byte) value;
    }

    public final void setBoolean(int x, int y, boolean value) {
        this.bits[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder((this.width * 2 * this.height) + 2);
        for (int i = 0; i < this.height; i++) {
            for (int j = 0; j < this.width; j++) {
                switch (this.bits[i][j]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
