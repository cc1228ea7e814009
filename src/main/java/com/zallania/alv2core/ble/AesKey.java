/*
 * Pairs a key id with its key bytes. getKey hands out the stored array itself, so changing that
 * array changes the cached key.
 */
package com.zallania.alv2core.ble;

/**
 * A session key that the lock keeps under a key id, cached for the lock's MAC.
 */
class AesKey {

    private final int keyId;
    private final byte[] key;

    AesKey(int keyId, byte[] key) {
        this.keyId = keyId;
        this.key = key;
    }

    int getKeyId() {
        return keyId;
    }

    byte[] getKey() {
        return key;
    }
}
