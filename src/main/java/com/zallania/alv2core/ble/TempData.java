/*
 * A plain holder whose values last as long as the service's tempData field.
 */
package com.zallania.alv2core.ble;

/**
 * Counters and the key data received in pairing, kept for one service run.
 */
class TempData {

    private int count;
    private int authCount;
    private byte[] keyData;

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    int getAuthCount() {
        return authCount;
    }

    void setAuthCount(int authCount) {
        this.authCount = authCount;
    }

    byte[] getKeyData() {
        return keyData;
    }

    void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    /// 受信した鍵データを解析してサービスの鍵として保持
    void parseKeyData(Alv2Service service) {
        // setKeyData must be called first. The bytes are wrapped as they are, with no parsing or
        // copying, and they replace the service's keyData.
        service.keyData = new KeyData(keyData);
    }
}
