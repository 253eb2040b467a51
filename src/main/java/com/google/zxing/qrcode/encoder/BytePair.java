/*
 * Holds two byte-array references together, stored as given without copying.
 */
package com.google.zxing.qrcode.encoder;

final class BytePair {
    final byte[] first;
    final byte[] second;

    BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
