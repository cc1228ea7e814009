/*
 * Drives the lock link as a state machine held in sppStatus: scan for the MAC, connect, enable TX
 * notification, then send and receive framed PDUs split into packets of at most 20 bytes.
 * sendSppCmd only prepares sendBuffer and sets TX_INTER_PACKET; _sendData then writes it one
 * packet per call. onRecv reassembles incoming frames and answers each complete one with an ACK.
 * The synchronized methods and the timer task share the service's monitor, so their state changes
 * never interleave.
 */
package com.zallania.alv2core.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zallania.alv2core.data.AdvFormat;

import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The link to the lock: scans for its MAC, connects, enables notification on TX, and exchanges
 * commands as framed packets (encrypted once encKey is set). Packet 1 carries the PDU type and
 * length, and every frame received is acknowledged with an ACK PDU. conWaitTimer runs
 * StateTimeoutTask, which watches each state for its timeout.
 */
public abstract class Alv2ServiceCore extends Service {

    static final String TAG = "Alv2Service";

    public static final String EXTRA_MAC = "mac";
    public static final String ACTION_MNT = "com.zallania.alv2core.MNT";

    /**
     * Two sets of service, TX and RX characteristic ids.
     */
    static final UUID MIWA_SPP_SV = UUID.fromString("6e7a0001-4d49-5741-8000-00805f9b34fb");
    static final UUID MIWA_SPP_TX = UUID.fromString("6e7a0002-4d49-5741-8000-00805f9b34fb");
    static final UUID MIWA_SPP_RX = UUID.fromString("6e7a0003-4d49-5741-8000-00805f9b34fb");
    static final UUID MIWA_SPP_ALV3_SV = UUID.fromString("6e7a1001-4d49-5741-8000-00805f9b34fb");
    static final UUID MIWA_SPP_ALV3_TX = UUID.fromString("6e7a1002-4d49-5741-8000-00805f9b34fb");
    static final UUID MIWA_SPP_ALV3_RX = UUID.fromString("6e7a1003-4d49-5741-8000-00805f9b34fb");
    /**
     * The client configuration descriptor that updateCccd writes to turn notifications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * PDU types are carried in the first packet's head. ACK frames have length 0 and no body.
     */
    static final byte PDU_ACK = 1;
    static final byte PDU_PLAIN = 2;
    static final byte PDU_ENCRYPTED = 3;

    /// 最後に認証したルーム№と日時
    public static int lastRoomNo;
    public static Date lastAuthTime;

    /**
     * Written through setSppStatus under the monitor; volatile makes the current value visible to
     * threads that read it without the monitor.
     */
    volatile SppState sppStatus = SppState.IDLE;
    final TempData tempData = new TempData();
    AdvFormat advData;
    String deviceMac;

    BluetoothGatt gatt;
    BluetoothGattCharacteristic chTx;
    BluetoothGattCharacteristic chRx;
    private final SppGattCallback gattCallback = new SppGattCallback(this);
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    Timer conWaitTimer;

    int retry;
    /**
     * Reset at each state change, so a state's elapsed time counts from when it began.
     */
    Date startProc = new Date();
    Date lastDataSend = new Date(0);
    long scanTimeout = 10000;
    long sendTimeout = 3000;
    long waitDiscTimeout;
    long txMinInterval = 0;

    /**
     * Null means plain PDUs; once encKey is set, sendSppCmd encrypts every command.
     */
    byte[] encKey;

    /// 送信中の PDU
    byte[] sendBuffer;
    byte sendPduType;
    /**
     * Counts the packets of sendBuffer already written; it stays 0 until _sendData writes the
     * first.
     */
    int sendSequence;
    boolean sending;
    private boolean stopAfterSend;

    /// 受信中の PDU
    byte[] recvBuffer;
    byte recvPduType;
    /**
     * Taken from the frame head. recvBuffer is sized to it, and recvPos counts the bytes filled so
     * far.
     */
    int recvLength;
    int recvSequence;
    private int recvPos;

    /// 接続してTXの通知が有効になった
    abstract void onSppConnected();

    /// 送信したコマンドにACKが返った
    abstract void onTxEnd();

    /// フレームを受信した (暗号文は復号済み)
    abstract void onRecvComplete(byte pduType, byte[] data, int length);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The MAC serves as the scan filter and, in Alv2Service, as the name under which session
        // keys are stored.
        deviceMac = intent.getStringExtra(EXTRA_MAC);
        addLog("start MAC=" + deviceMac);
        startScan();
        // A single task instance is reused across ticks. Each tick runs under the service monitor,
        // first after 50 ms and then every 50 ms.
        final StateTimeoutTask task = new StateTimeoutTask(this);
        conWaitTimer = new Timer(TAG);
        conWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Alv2ServiceCore.this) {
                    task.run();
                }
            }
        }, 50, 50);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when Alv2Service stopped without calling this class's onStartCommand.
        if (conWaitTimer != null) {
            conWaitTimer.cancel();
        }
        stopScan();
        // close releases this service's GATT client, not just the connection.
        if (gatt != null) {
            gatt.close();
        }
        super.onDestroy();
    }

    String getDeviceMac() {
        return deviceMac;
    }

    void addLog(String msg) {
        Log.d(TAG, msg);
    }

    synchronized void setSppStatus(SppState state) {
        sppStatus = state;
    }

    void sendMntBroadcast(int code, int value) {
        sendBroadcast(new Intent(ACTION_MNT).putExtra("code", code).putExtra("value", value));
    }

    private synchronized void startScan() {
        scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onFound(result);
            }
        };
        startProc = new Date();
        setSppStatus(SppState.SCANNING);
        // The filter passes only the lock's address, and low-latency mode shortens the wait for
        // its advertisement.
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(deviceMac).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    private synchronized void onFound(ScanResult result) {
        // A result with no scan record, or without manufacturer data under COMPANY_ID, parses to
        // null and is ignored.
        AdvFormat adv = result.getScanRecord() == null ? null
                : AdvFormat.parse(result.getScanRecord().getManufacturerSpecificData(AdvFormat.COMPANY_ID));
        // The status check drops results still queued after the scan stopped, so only one connect
        // is ever made.
        if (sppStatus != SppState.SCANNING || adv == null) {
            return;
        }
        stopScan();
        advData = adv;
        addLog(String.format("found type=%d room=%d", AdvFormat.getType(adv.typeData), adv.roomNo));
        startProc = new Date();
        setSppStatus(SppState.WAIT_CONNECT);
        // autoConnect false asks for a direct connection now; connection events go to
        // gattCallback.
        gatt = result.getDevice().connectGatt(this, false, gattCallback);
    }

    synchronized void stopScan() {
        // scanCallback is cleared so that a second call does nothing.
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    /// サービス検索後: TX の通知を有効にする
    void initSpp() {
        startProc = new Date();
        setSppStatus(SppState.WAIT_UPDATE_CCCD);
        updateCccd();
    }

    void updateCccd() {
        // The local flag routes notifications to the callback, and the descriptor write tells the
        // lock to send them; both are needed.
        gatt.setCharacteristicNotification(chTx, true);
        BluetoothGattDescriptor cccd = chTx.getDescriptor(CCCD);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccd);
    }

    /// GATT のキャッシュを消す (非公開API)
    boolean refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        try {
            // This goes through reflection, so a missing method or a failed call is caught and
            // reported as false.
            return (Boolean) bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
        } catch (Exception e) {
            addLog("refresh failed: " + e);
            return false;
        }
    }

    byte[] crypt(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        byte[] ret = Utility.crypt(encrypt ? CryptMode.Encrypt : CryptMode.Decrypt, key, iv, data);
        // Empty output from Utility.crypt becomes null, which is the failure signal sendSppCmd
        // checks.
        return ret.length == 0 ? null : ret;
    }

    ///
    /// コマンド送信: 2バイトのコードとデータ。送信はタイマーが TX_INTER_PACKET から始める
    ///
    synchronized boolean sendSppCmd(short code, byte[] data) {
        // The command is the 2-byte code followed by data; null data gives a 2-byte command.
        byte[] cmd = new byte[2 + (data == null ? 0 : data.length)];
        Utility.setIntToByte(cmd, 0, code, 2);
        if (data != null) {
            System.arraycopy(data, 0, cmd, 2, data.length);
        }
        addLog(String.format("send cmd=%d len=%d", code, cmd.length));
        if (encKey == null) {
            sendPduType = PDU_PLAIN;
            sendBuffer = cmd;
        } else {
            // A fresh 16-byte IV for each command is placed in front of the ciphertext, so the
            // frame is 16 bytes longer than enc.
            byte[] iv = Utility.makeRandomBytes(16);
            byte[] enc = crypt(true, encKey, iv, cmd);
            if (enc == null) {
                addLog("暗号化失敗");
                return false;
            }
            sendPduType = PDU_ENCRYPTED;
            sendBuffer = new byte[16 + enc.length];
            System.arraycopy(iv, 0, sendBuffer, 0, 16);
            System.arraycopy(enc, 0, sendBuffer, 16, enc.length);
        }
        // Nothing is written here. TX_INTER_PACKET with sequence 0 leaves the first packet to the
        // next _sendData call.
        sendSequence = 0;
        startProc = new Date();
        setSppStatus(SppState.TX_INTER_PACKET);
        return true;
    }

    ///
    /// 次のパケットを送信 (sendSequence 番目)
    ///
    synchronized void _sendData() {
        if (gatt == null || chRx == null) {
            return;
        }
        sending = true;
        // Packets are numbered from 1. The first carries the frame head; the rest carry only a
        // sequence number.
        sendSequence++;
        boolean alv3 = advData.isAlv3;
        int first = alv3 ? 14 : 16;
        int body = alv3 ? 18 : 19;
        // For a 50-byte buffer on a non-Alv3 lock, packet 1 carries bytes 0-15, packet 2 bytes
        // 16-34 and packet 3 bytes 35-49. On Alv3 the sizes are 14, then 18 per packet.
        int start = sendSequence == 1 ? 0 : first + body * (sendSequence - 2);
        // Once past the end of the buffer, len clamps to 0, so a further call writes a head with
        // no body.
        int len = Math.max(0, Math.min(sendSequence == 1 ? first : body, sendBuffer.length - start));
        byte[] head = sendSequence == 1 ? frameHead(sendPduType, sendBuffer.length) : sequence(sendSequence);
        byte[] packet = new byte[head.length + len];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(sendBuffer, start, packet, head.length, len);
        write(packet);
    }

    private byte[] sequence(int seq) {
        // Alv3 numbers take two bytes, high byte first. Other locks use one byte, so there the
        // number wraps after 255.
        return advData.isAlv3 ? new byte[]{(byte) (seq >> 8), (byte) seq} : new byte[]{(byte) seq};
    }

    private byte[] frameHead(byte pduType, int length) {
        if (advData.isAlv3) {
            // The Alv3 head is six bytes: sequence 1 as two bytes, the type, a 2-byte length, then
            // a 0. The other head is four bytes: sequence 1, the type and a 2-byte length.
            return new byte[]{0, 1, pduType, (byte) (length >> 8), (byte) length, 0};
        }
        return new byte[]{1, pduType, (byte) (length >> 8), (byte) length};
    }

    private void write(byte[] packet) {
        chRx.setValue(packet);
        // A refused write is only logged; the state is not changed here.
        if (!gatt.writeCharacteristic(chRx)) {
            addLog("write failed:" + Utility.byteToHex(packet));
        }
    }

    ///
    /// パケット受信: 1番目のパケットで新しいフレーム、以降は順番どおりのパケットだけ受け付ける
    ///
    synchronized void onRecv(byte[] packet) {
        boolean alv3 = advData.isAlv3;
        int seqLen = alv3 ? 2 : 1;
        int headLen = alv3 ? 6 : 4;
        if (packet == null || packet.length < seqLen) {
            return;
        }
        // The sequence number is read first so that follow-up packets can be told apart from the
        // start of a new frame.
        int seq = alv3 ? Utility.byteToInt(packet, 0, 2) : Utility.byteToInt(packet[0]);
        int pos;
        // A packet numbered 1 always starts over and drops any partly received frame.
        if (seq == 1) {
            if (packet.length < headLen) {
                return;
            }
            byte pduType = packet[alv3 ? 2 : 1];
            int length = Utility.byteToInt(packet, alv3 ? 3 : 2, 2);
            // An ACK only answers this side's own send, so it never replaces recvBuffer.
            if (pduType == PDU_ACK) {
                onAck();
                return;
            }
            recvPduType = pduType;
            recvLength = length;
            recvBuffer = new byte[length];
            recvPos = 0;
            retry = 0;
            pos = headLen;
        } else if (sppStatus == SppState.RX && seq == recvSequence + 1) {
            // Follow-up packets are accepted only while in RX and only with the next number; a gap
            // or a repeat falls to the branch below.
            pos = seqLen;
        } else {
            addLog("packet ignored: seq=" + seq);
            return;
        }
        // The copy is clamped to the bytes still expected. For example, a 30-byte non-Alv3 frame
        // takes 16 bytes from packet 1 and the last 14 from packet 2.
        int len = Math.min(packet.length - pos, recvLength - recvPos);
        System.arraycopy(packet, pos, recvBuffer, recvPos, len);
        recvPos += len;
        recvSequence = seq;
        startProc = new Date();
        if (recvPos < recvLength) {
            setSppStatus(SppState.RX);
        } else {
            setSppStatus(SppState.TX_COMP);
            // The ACK is a bare frame head with length 0; the peer reads it as sequence 1 with
            // type ACK.
            write(frameHead(PDU_ACK, 0));
        }
    }

    /// 送信したフレームへのACK
    private void onAck() {
        // ACKs that arrive in any other state are ignored.
        if (sppStatus != SppState.TX_END) {
            return;
        }
        startProc = new Date();
        if (recvBuffer != null && recvPos < recvLength) {
            // The ACK of a resend request: the rest of the frame comes next.
            setSppStatus(SppState.RX);
            return;
        }
        // If discAndStop ran while a command was queued, stopAfterSend is set, and the end of this
        // send becomes the disconnect.
        retry = 0;
        setSppStatus(SppState.IDLE);
        if (stopAfterSend) {
            discAndStop();
        } else {
            onTxEnd();
        }
    }

    /// 切断 (切断完了でサービス停止)
    synchronized void disconnect() {
        startProc = new Date();
        setSppStatus(SppState.WAIT_DISCONNECT_DONE);
        // Without GATT there is nothing to wait for, so the service stops at once.
        if (gatt != null) {
            gatt.disconnect();
        } else {
            stopSelf();
        }
    }

    /// ms 後に切断
    synchronized void disconnect(int ms) {
        // Only records the delay and switches state; the disconnect itself is not started here.
        waitDiscTimeout = ms;
        startProc = new Date();
        setSppStatus(SppState.DATA_SEND_DELAY);
    }

    ///
    /// 切断してサービスを停止する。送信待ちのコマンドがあれば、そのACKの後で切断する
    ///
    synchronized void discAndStop() {
        // Disconnecting now would cut off the command waiting to go out, so the flag defers the
        // disconnect to onAck.
        if (sppStatus == SppState.TX_INTER_PACKET) {
            stopAfterSend = true;
            return;
        }
        disconnect();
    }
}
