/*
 * Runs the authentication session: after connecting it either reloads a cached AES key by its id
 * or performs a fresh key exchange, then sends key data, with att data sent first when the
 * advertised type is 250. The state field records the last send so onTxEnd can chain the next one.
 * The peer's auth response updates the auth count and the last room and time kept statically in
 * Alv2ServiceCore, and may trigger a key save. Audit data is saved and acknowledged, and
 * completion of that acknowledgement stores the AES key and stops.
 */
package com.zallania.alv2core.ble;

import com.zallania.alv2core.data.AdvFormat;

import java.util.Date;

class SecureSessionState extends ProtocolState {
	
    final Alv2Service service;
    private AuthStep state;

    SecureSessionState(Alv2Service s) {
        super();
        this.service = s;
    }


    ///
    /// データ送信完了処理
    ///
    @Override
    public void onTxEnd() {

        service.addLog("onTxEnd");

        switch (state) {
            case KEY_LOAD_REQ:
                break;
            case KEY_DATA:
                break;
            case KEY_ATT_DATA:
                // For type 250 the key data goes out only after the att data send completes.
                state = AuthStep.KEY_DATA;
                service.sendKeyData();
                break;
            case KEY_SAVE:
                break;
            case AUTH_REQ:
                break;
            case AUDIT_RES:
                // Only a held key is saved; a null key skips the save, but the session still
                // stops.
                if (service.aesKey != null) {
                    service.saveAesKey(service.aesKey);
                }
                service.discAndStop();
                break;
            case KEY_EX_REQ:
                break;
        }
    }

    @Override
    public void onConnected() {

        final String mac = service.getDeviceMac();

        service.addLog("CONNECTED MAC=" + mac);

        /// キャッシュモードなら保存済みの鍵をロードして利用する
        {
            // Cleared first so a key from a previous connection is not reused when caching is off
            // or no MAC is known.
            service.aesKey = null;

            if (mac != null && service.isKeyCache) {
                service.aesKey = service.loadAesKey(mac);
            }
        }

        if (service.aesKey != null) {
            state = AuthStep.KEY_LOAD_REQ;
            service.sendKeyLoadReq(service.aesKey.getKeyId());
        } else {

            state = AuthStep.KEY_EX_REQ;
            final boolean isSend = service.sendKeyExReq();

            // If the request could not be sent there is no reply to wait for, so the session stops
            // at once.
            if (!isSend) {
                service.discAndStop();
            }
        }
    }

    @Override
    public void onAuditData(byte[] recvData, int iRecvLen) {

        // The outcome of the save is reported back to the peer in the audit reply.
        boolean isSaveAudit = service.saveAuditInfo(recvData);

        state = AuthStep.AUDIT_RES;
        service.sendAuditRes(isSaveAudit);
    }

    @Override
    public void onAuthRes(byte[] recvData, int iRecvLen) {

        // Status is byte 2; a success needs 3 bytes, an error reply at least 20 because its code
        // is read from byte 4 and the whole packet goes to saveNgInfo.
        if (iRecvLen >= 3) {
            if (recvData[2] == (byte) 0x00) {

                service.addLog("onAuthRes: Success:00");
                service.tempData.setAuthCount(service.tempData.getAuthCount() + 1);

                /// 認証したルーム№を保存
                Alv2ServiceCore.lastRoomNo = service.advData.roomNo;
                Alv2ServiceCore.lastAuthTime = new Date();

                /// この時点で AES鍵を保持していなくてキャッシュモードなら鍵を保存
                if (AdvFormat.getType(service.advData.typeData) == 2 && service.isKeyCache && service.aesKey == null) {

                    /// 結果を保存
                    service.result = recvData[2];
                    // Only for advertised type 2 with caching on and no key held: the key save is
                    // sent and the method returns without disconnecting, and onTxEnd takes no
                    // action in KEY_SAVE.
                    state = AuthStep.KEY_SAVE;
                    service.sendKeySave(service.keyData.getCo());
                    return;

                } else {

                    /// 結果を保存
                    service.result = recvData[2];
                }

            } else if (recvData[2] == (byte) 0x01 && 20 <= iRecvLen) {

                service.addLog(String.format("onAuthRes: res=%02x", recvData[4]));
                service.tempData.setAuthCount(service.tempData.getAuthCount() + 1);
                service.result = recvData[4];

                service.saveNgInfo(recvData);
            } else {
                service.addLog("onAuthRes:lengthError");
            }

        } else {
            service.addLog("onAuthRes:lengthError");
        }

        // Every path except the key save ends the session here, including both length errors.
        service.discAndStop();
    }

    @Override
    public void onKeyExRes(byte [] recvData, int iRecvLen ) {

        if( service.onKeyExAns(recvData, iRecvLen) ) {
            // Type 250 sends att data first; onTxEnd then sends the key data.
            if (AdvFormat.getType(service.advData.typeData) == 250) {
                
                state = AuthStep.KEY_ATT_DATA;
                service.sendKeyAttDataForApi();
            } else {

                state = AuthStep.KEY_DATA;
                service.sendKeyData();
            }
        } else {
			service.addLog("鍵交換失敗");
			service.discAndStop();
		}
    }

    @Override
    public void onKeyLoadRes(byte[] recvData, int iRecvLen) {

        // Same branching as after a key exchange: a loaded key skips the exchange entirely.
        if (service.onKeyLoadAns(recvData, iRecvLen)) {

            if (AdvFormat.getType(service.advData.typeData) == 250) {
                state = AuthStep.KEY_ATT_DATA;
                service.sendKeyAttDataForApi();
            } else {

                state = AuthStep.KEY_DATA;
                service.sendKeyData();
            }
        } else {

            /// 鍵ロード失敗時は古い鍵を破棄

            service.aesKey = null;

            /// 新しいキーを再生成
            state = AuthStep.KEY_EX_REQ;
            // A rejected key id is dropped and the session falls back to a full key exchange,
            // after which onKeyExRes continues as usual.
            service.sendKeyExReq();
        }
    }
}
