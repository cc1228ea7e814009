/*
 * Writes an RSSI setting to the peer: connecting starts a key exchange, a successful exchange
 * sends setRssiValue, and the transmit-complete event for that send sets result 0 and stops. The
 * state field tells onTxEnd which send has just finished.
 */
package com.zallania.alv2core.ble;

class RssiSetupState extends ProtocolState {

    final Alv2Service service;
    private RssiStep state;
	
    RssiSetupState(Alv2Service s ) {
        super();
        this.service = s;
    }

    ///
    /// 接続時の処理
    ///
    @Override
    public void onConnected() {

        final String mac = service.getDeviceMac();
        service.addLog("CONNECTED-PC:" + mac );

        state = RssiStep.KEY_EX_REQ;
        service.sendKeyExReq();
    }

    @Override
    public void onKeyExRes( byte [] data , int dataLength ) {

        if (service.onKeyExAns(data, dataLength)) {

            state = RssiStep.SET_RSSI;
            service.sendSetRssi(service.setRssiValue);
        } else {
            service.addLog("鍵交換失敗");
            service.discAndStop();
        }
    }


    ///
    /// データ送信完了処理
    ///
    @Override
    public void onTxEnd() {

        switch (state) {
            case KEY_EX_REQ:
                // Completion of the key exchange request needs no action; its reply arrives
                // through onKeyExRes.
                break;
            case SET_RSSI:
                service.result = 0;
                service.addLog("RSSI設定完了");
                service.discAndStop();
                break;
        }
    }
}
