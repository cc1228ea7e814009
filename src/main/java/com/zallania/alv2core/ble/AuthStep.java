/*
 * Most values mirror an Alv2Service request sender, e.g. KEY_SAVE for sendKeySave.
 */
package com.zallania.alv2core.ble;

/**
 * The last request of an authenticated session.
 */
enum AuthStep {
    KEY_EX_REQ,
    KEY_LOAD_REQ,
    KEY_ATT_DATA,
    KEY_DATA,
    AUTH_REQ,
    KEY_SAVE,
    AUDIT_RES
}
