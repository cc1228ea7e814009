/*
 * Runs the Bluetooth LE serial link for Alv2ServiceCore by reacting to GATT callbacks and
 * advancing the manager's shared sppStatus state machine. A connection made in WAIT_CONNECT moves
 * to INIT_GATT and starts service discovery. Discovery picks the ALV3 or default UUID set, stores
 * the TX and RX characteristics on the manager and calls initSpp. A successful descriptor write in
 * WAIT_UPDATE_CCCD brings the link to IDLE. Write completions drive chunked sending in TX and,
 * after the ACK in TX_COMP, deliver received data, decrypting encrypted PDUs.
 */
package com.zallania.alv2core.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

class SppGattCallback extends BluetoothGattCallback {
    /**
     * The callback keeps no state of its own; it reads and writes the manager's status, gatt
     * handle, characteristics, buffers and counters.
     */
    final Alv2ServiceCore manager;

    SppGattCallback(Alv2ServiceCore svc){
        super();
        this.manager = svc;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        manager.addLog(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newState));
        try {
            if (newState == BluetoothProfile.STATE_CONNECTED) {        //接続完了
                manager.addLog("BLE接続");
                manager.tempData.setCount(manager.tempData.getCount()+1);
                // A connection that arrives when none is awaited is not set up; the service stops
                // instead.
                if (manager.sppStatus == SppState.WAIT_CONNECT) {
                    // Resetting retry here means the CCCD retry limit in onDescriptorWrite counts
                    // from zero for each new connection.
                    manager.retry = 0;
                    manager.startProc = new Date();
                    manager.gatt = gatt;
                    manager.setSppStatus(SppState.INIT_GATT);
                    manager.addLog("Discover SV");
                    manager.sendMntBroadcast(2, 0);
                    gatt.discoverServices();
                    //开始初始化服务
                } else {
                    manager.stopSelf();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //连接断开
                manager.addLog("BLE切断");
                manager.setSppStatus(SppState.DISC);
                // chTx is null when discovery never found it, so notifications are disabled only
                // if they could have been enabled.
                if(manager.chTx != null) {
                    gatt.setCharacteristicNotification(manager.chTx, false);
                }
                gatt.close();
                manager.gatt = null;
                manager.stopSelf();
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so a failure partway through can leave sppStatus already
            // changed.
            manager.addLog(Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID sv = Alv2ServiceCore.MIWA_SPP_SV;
            UUID tx = Alv2ServiceCore.MIWA_SPP_TX;
            UUID rx = Alv2ServiceCore.MIWA_SPP_RX;
            if (manager.advData.isAlv3){
                sv = Alv2ServiceCore.MIWA_SPP_ALV3_SV;
                tx = Alv2ServiceCore.MIWA_SPP_ALV3_TX;
                rx = Alv2ServiceCore.MIWA_SPP_ALV3_RX;
            }
            BluetoothGattService svc = bluetoothGatt.getService(sv);
            if (svc != null) {
                manager.addLog("サービス検索完了");
                manager.chTx = svc.getCharacteristic(tx);
                manager.chRx = svc.getCharacteristic(rx);
                // Both characteristics are required; the device cache is refreshed before
                // disconnecting so a later connection rediscovers services.
                if (manager.chTx == null || manager.chRx == null) {
                    manager.addLog("TX-RX Characteristics無し");
                    manager.refreshDeviceCache(bluetoothGatt);
                    manager.discAndStop();
                    return;
                }

                manager.initSpp();
            } else {
                manager.addLog("MIWAサービスなし");
                manager.refreshDeviceCache(bluetoothGatt);
                manager.discAndStop();
            }
        } else {
            // A failed discovery is only logged, which leaves the state at INIT_GATT.
            manager.addLog("discover失敗");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.lastDataSend = new Date();
        switch (manager.sppStatus) {
            case TX:
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    //失敗したのでリトライ
                    manager.addLog("データ送信失敗：RETRY");
                    // sentBytes below is derived from sendSequence, so stepping it back makes the
                    // failed chunk count as unsent and be sent again.
                    manager.sendSequence--;
                }
                //送信済みバイト数 (ALV3は1パケット18バイト、それ以外は19バイト)
                int sentBytes = manager.advData.isAlv3 ? (14+(18 * (manager.sendSequence-1))) : (16+((19 * (manager.sendSequence-1))));
                if (sentBytes < manager.sendBuffer.length) {
                    //まだ送るものが残っているので次の送信を実行
                    manager.startProc = new Date();
                    manager.sending = false;
                    // With a nonzero txMinInterval the next chunk is not sent from this callback;
                    // only the sending flag is cleared.
                    if (manager.txMinInterval == 0) {
                        manager._sendData();
                    }
                } else {
                    //送るものがない
                    manager.sending = false;
                    manager.startProc = new Date();
                    manager.setSppStatus(SppState.TX_END);
                }
                break;
            case TX_COMP:           //ACK送信完了
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    manager.addLog("ACK送信失敗：(NoResponse)");
                    // On failure the state stays TX_COMP and the received data is never delivered.
                    break;
                }
                manager.startProc = new Date();
                manager.setSppStatus(SppState.IDLE);
                if (manager.recvPduType != Alv2ServiceCore.PDU_ENCRYPTED) {
                    manager.onRecvComplete(manager.recvPduType, manager.recvBuffer, manager.recvLength);
                } else {
                    //暗号ブロックの解析
                    if (((manager.recvLength -32 >= 0) && (manager.recvLength % 16 == 0))) {
                        byte[] iv = new byte[16];
                        byte[] encData = new byte[manager.recvLength-16];
                        System.arraycopy(manager.recvBuffer, 0, iv, 0, 16);
                        System.arraycopy(manager.recvBuffer, 16, encData, 0, encData.length);
                        manager.addLog(String.format("暗号文受信:%s", Utility.byteToHex(manager.recvBuffer, 0, manager.recvLength)));
                        // A null result from crypt is treated as a decryption failure. Decrypted
                        // data is passed on as a plain PDU.
                        byte[] data = manager.crypt(false, manager.encKey, iv, encData);
                        if (data != null) {
                            //復号はPlainTextの暗号ブロック
                            manager.onRecvComplete(Alv2ServiceCore.PDU_PLAIN, data, data.length);
                        } else {
                            manager.addLog("暗号文:復号化失敗");
                        }
                    } else {
                        manager.addLog("暗号文:受信データ異常");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        manager.addLog("notify:"+Utility.byteToHex(characteristic.getValue()));
        manager.onRecv(characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes that complete in any other state are ignored.
        if (manager.sppStatus == SppState.WAIT_UPDATE_CCCD) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                manager.setSppStatus(SppState.IDLE);
                manager.onSppConnected();
            } else {
                // The post-increment allows retries while retry is 0 through 9. That is ten
                // retries after the first failure; the eleventh failure disconnects.
                if (manager.retry++ < 10) {
                    manager.refreshDeviceCache(gatt);
                    manager.updateCccd();
                } else {
                    manager.addLog("update cccd retry over");
                    manager.discAndStop();
                }
            }
        }
    }
}
