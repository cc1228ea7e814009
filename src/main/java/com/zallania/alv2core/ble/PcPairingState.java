/*
 * Drives pairing with a PC-side peer: on connect it requests a key exchange, then collects a
 * 220-byte key block and a 120-byte att block into the service fields recvKeyData and recvAttData.
 * Once both are held, the att handler checks them with checkSaveKey and sends the key for
 * verification. A zero status in the auth response then saves the key, sets result 0, broadcasts
 * completion and disconnects after a 500 delay. An out-of-order message, bad length, failed check
 * or nonzero status ends in discAndStop.
 */
package com.zallania.alv2core.ble;

class PcPairingState extends ProtocolState {
	
    final Alv2Service service;

    PcPairingState(Alv2Service s ) {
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

        service.sendKeyExReq();
    }


    ///
    /// 認証レスポンス
    ///
    @Override
    public void onAuthRes( byte [] recvData , int iRecvLen ) {

        // Both blocks must already be stored; a response arriving earlier is logged and the
        // session stops below.
        if( service.recvKeyData == null || service.recvAttData == null ) {
            service.addLog("onAuthRes 不正な順序でコマンドを受診");
        } else {

            // Byte 2 holds the status, so at least three bytes are needed before reading it.
            if (iRecvLen >= 3) {
                if (recvData[2] == (byte) 0x00) {

                    service.addLog("onAuthRes Success:00");

                    service.storeKeyId = service.saveKeyData( service.tempData.getKeyData() , service.recvAttData );
                    service.result = 0;

                    /// 完了をブロードキャスト
                    service.sendMntBroadcast( 111 , 0 );
                    service.disconnect( 500 );

                    // Returning skips the discAndStop below; the delayed disconnect ends the
                    // session instead.
                    return;

                } else {

                    service.addLog(String.format("onAuthRes ERROR:res=%02x", recvData[2]));
                }
            } else {
                service.addLog("onAuthRes 不正なコマンドを受診");
            }
        }

        service.discAndStop();
    }


    ///
    /// 受信した attデータの処理
    ///
    @Override
    public void onAttData(byte[] recvData, int iRecvLen) {

        // The payload starts after a 2-byte header, so for example iRecvLen 122 copies bytes 2 to
        // 121. A shorter packet leaves any earlier recvAttData in place.
        if (120 <= iRecvLen - 2) {
            service.recvAttData = new byte[120];
            System.arraycopy(recvData, 2, service.recvAttData, 0, service.recvAttData.length);
        }

        if (service.recvKeyData == null || service.recvAttData == null) {
            service.addLog("不正な順序でコマンドを受信");
        } else {

            if( service.checkSaveKey(service.recvKeyData, service.recvAttData) ) {

                service.sendKeyDataForVerify();
                return;
            } else {

                // Reached when the check fails; this command goes out, then the session stops
                // below.
                service.sendSppCmd( (short)5 , null);
            }
        }

        service.discAndStop();
    }


    ///
    /// 鍵交換要求に対するレスポンスの受信処理
    ///
    @Override
    public void onKeyExRes( byte [] recvData , int iRecvLen ) {

        // On success nothing is sent here; the next step waits for the key data to arrive.
        if( !service.onKeyExAns(recvData, iRecvLen) ) {
			service.addLog("鍵交換失敗");
			service.discAndStop();
		}
    }


    ///
    /// 鍵データ受信
    ///
    @Override
    public void onKeyDataRecv( byte[] recvData, int iRecvLen ) {

        // Same 2-byte header; only the first 220 payload bytes are kept, and a short packet is
        // ignored without stopping the session.
        if( 220 <= iRecvLen - 2 ) {

            service.recvKeyData = new byte[220];
            System.arraycopy( recvData, 2, service.recvKeyData, 0, service.recvKeyData.length );

			service.tempData.setKeyData( service.recvKeyData );
			service.tempData.parseKeyData( service );
        }
    }

}
