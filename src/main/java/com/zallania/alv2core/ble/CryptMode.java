/*
 * Chooses the direction in Alv2ServiceCore.crypt, mapped from its boolean encrypt flag.
 */
package com.zallania.alv2core.ble;

///
/// Utility.crypt の動作モード
///
public enum CryptMode {
    Encrypt,
    Decrypt
}
