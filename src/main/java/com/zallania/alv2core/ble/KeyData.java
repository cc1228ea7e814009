/*
 * Wraps the key bytes without copying them; getCo reads the id through Utility.byteToInt.
 */
package com.zallania.alv2core.ble;

/**
 * Key data of 220 bytes; bytes 0-3 are the key id (co), big-endian.
 */
class KeyData {

    private final byte[] data;

    KeyData(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    int getCo() {
        return Utility.byteToInt(data, 0);
    }
}
