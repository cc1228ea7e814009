/*
 * KEY_EX_REQ matches sendKeyExReq and SET_RSSI matches sendSetRssi.
 */
package com.zallania.alv2core.ble;

/**
 * The last request of an RSSI setup session.
 */
enum RssiStep {
    KEY_EX_REQ,
    SET_RSSI
}
