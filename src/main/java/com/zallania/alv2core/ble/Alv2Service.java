/*
 * Picks a ProtocolState from the start intent and routes link events and received commands to it.
 * It also gives the session states the command senders and the key store they use. Each request
 * goes out as a 2-byte command code plus data. Keys, attribute data, session keys and audit
 * records are kept as hex strings in the private alv2core preferences. result and storeKeyId are
 * filled in during the session and broadcast once, when the service is destroyed.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Runs one session on the lock, picked by the start intent: authentication with a stored key,
 * pairing with a key that a PC registered on the lock, or RSSI setup. When the service ends, a
 * broadcast carries the result and the store key id.
 */
public class Alv2Service extends Alv2ServiceCore {

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_STORE_KEY_ID = "storeKeyId";
    public static final String EXTRA_KEY_CACHE = "keyCache";
    public static final String EXTRA_RSSI = "rssi";
    public static final String ACTION_RESULT = "com.zallania.alv2core.RESULT";

    public static final int MODE_AUTH = 0;
    public static final int MODE_PC_PAIRING = 1;
    public static final int MODE_RSSI_SETUP = 2;

    private static final String PREFS = "alv2core";

    private ProtocolState protocolState;
    private KeyPair keyPair;

    boolean isKeyCache;
    int setRssiValue;
    /**
     * -1 in both fields is what the result broadcast carries if the session never sets them.
     */
    int result = -1;
    int storeKeyId = -1;

    /// 認証に使う鍵と属性データ
    KeyData keyData;
    byte[] attData;
    AesKey aesKey;

    /// ペアリングで受信した鍵と属性データ
    byte[] recvKeyData;
    byte[] recvAttData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int mode = intent.getIntExtra(EXTRA_MODE, MODE_AUTH);
        isKeyCache = intent.getBooleanExtra(EXTRA_KEY_CACHE, false);
        setRssiValue = intent.getIntExtra(EXTRA_RSSI, 0);
        // protocolState must be set before super starts the scan, because link events go straight
        // to it.
        if (mode == MODE_PC_PAIRING) {
            protocolState = new PcPairingState(this);
        } else if (mode == MODE_RSSI_SETUP) {
            protocolState = new RssiSetupState(this);
        } else {
            storeKeyId = intent.getIntExtra(EXTRA_STORE_KEY_ID, -1);
            // With no stored key the service stops before super runs, so no scan or timer starts.
            // onDestroy still broadcasts result -1 together with the requested id.
            if (!loadKeyData(storeKeyId)) {
                addLog("no key: " + storeKeyId);
                stopSelf();
                return START_NOT_STICKY;
            }
            protocolState = new SecureSessionState(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Sent after super has cancelled the timer and closed GATT.
        super.onDestroy();
        sendBroadcast(new Intent(ACTION_RESULT).putExtra("result", result).putExtra("storeKeyId", storeKeyId));
    }

    @Override
    void onSppConnected() {
        protocolState.onConnected();
    }

    @Override
    void onTxEnd() {
        protocolState.onTxEnd();
    }

    ///
    /// 受信コマンドをコードごとに状態の処理へ渡す
    ///
    @Override
    void onRecvComplete(byte pduType, byte[] data, int length) {
        // Only plain frames long enough to hold the 2-byte code are dispatched; anything else is
        // logged and dropped.
        if (pduType != PDU_PLAIN || length < 2) {
            addLog("unknown PDU:" + pduType);
            return;
        }
        int code = Utility.byteToInt(data, 0, 2);
        addLog(String.format("recv cmd=%d len=%d", code, length));
        switch (code) {
            case 2:
                protocolState.onKeyExRes(data, length);
                break;
            case 4:
                protocolState.onKeyLoadRes(data, length);
                break;
            case 8:
                protocolState.onAuthRes(data, length);
                break;
            case 10:
                protocolState.onAuditData(data, length);
                break;
            case 12:
                protocolState.onKeyDataRecv(data, length);
                break;
            case 13:
                protocolState.onAttData(data, length);
                break;
            default:
                addLog("unknown cmd:" + code);
        }
    }

    ///
    /// 鍵交換要求: EC P-256 の公開鍵 (X.509)
    ///
    boolean sendKeyExReq() {
        try {
            // A new P-256 pair is made for every exchange, so each session gets its own shared
            // secret.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            addLog("key pair: " + e);
            return false;
        }
        // Clearing encKey makes this request go out as a plain PDU, even after an earlier
        // encrypted exchange.
        encKey = null;
        return sendSppCmd((short) 1, keyPair.getPublic().getEncoded());
    }

    ///
    /// 鍵交換応答: 共有鍵の SHA-256 の先頭16バイトを暗号鍵にする
    ///
    boolean onKeyExAns(byte[] recvData, int iRecvLen) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            // Works only after sendKeyExReq in the same service run, because keyPair is set only
            // there.
            agreement.init(keyPair.getPrivate());
            // The lock's X.509 public key starts after the 2-byte code and ends at iRecvLen.
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Arrays.copyOfRange(recvData, 2, iRecvLen))), true);
            // The secret is hashed and cut to 16 bytes. Once encKey is set, sendSppCmd encrypts
            // every following command with it.
            encKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 16);
            return true;
        } catch (Exception e) {
            addLog("key exchange: " + e);
            return false;
        }
    }

    void sendKeyLoadReq(int keyId) {
        sendSppCmd((short) 3, intToBytes(keyId));
    }

    /// 鍵ロード応答: [0] 既知の鍵ならその鍵で暗号化する
    boolean onKeyLoadAns(byte[] recvData, int iRecvLen) {
        // Byte 2 is the lock's status. 0 switches encryption to the cached session key in aesKey,
        // which must be set beforehand. Any other value, or a frame shorter than 3 bytes, leaves
        // encKey as it was.
        if (iRecvLen >= 3 && recvData[2] == 0) {
            encKey = aesKey.getKey();
            return true;
        }
        return false;
    }

    void sendKeyData() {
        sendSppCmd((short) 6, keyData.getData());
    }

    void sendKeyAttDataForApi() {
        sendSppCmd((short) 7, attData);
    }

    /// 鍵保存: 錠はこの鍵IDで今の暗号鍵を保持する
    void sendKeySave(int co) {
        // This only holds the key in memory; saveAesKey persists it under this lock's MAC.
        aesKey = new AesKey(co, encKey);
        sendSppCmd((short) 9, intToBytes(co));
    }

    void sendAuditRes(boolean isSaved) {
        // 0 tells the lock the audit data was stored; 1 tells it the data was not.
        sendSppCmd((short) 11, new byte[]{(byte) (isSaved ? 0 : 1)});
    }

    void sendKeyDataForVerify() {
        sendSppCmd((short) 14, recvKeyData);
    }

    void sendSetRssi(int rssi) {
        // Only the low byte is sent; for example, -70 goes out as 0xBA.
        sendSppCmd((short) 15, new byte[]{(byte) rssi});
    }

    /// 鍵データと属性データの鍵ID (先頭4バイト) が一致するか
    boolean checkSaveKey(byte[] key, byte[] att) {
        // True when both arrays begin with the same 4-byte key id.
        return Utility.byteToInt(key, 0) == Utility.byteToInt(att, 0);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /// 鍵を保存し、その保存ID を返す
    int saveKeyData(byte[] key, byte[] att) {
        // Ids start at 1 and grow by one per save, so the counter never hands out the same id
        // twice.
        int id = prefs().getInt("lastStoreKeyId", 0) + 1;
        prefs().edit().putInt("lastStoreKeyId", id)
                .putString("key" + id, Utility.byteToHex(key))
                .putString("att" + id, Utility.byteToHex(att)).commit();
        return id;
    }

    boolean loadKeyData(int id) {
        String key = prefs().getString("key" + id, null);
        if (key == null) {
            return false;
        }
        keyData = new KeyData(Utility.hexToByte(key));
        attData = Utility.hexToByte(prefs().getString("att" + id, ""));
        return true;
    }

    void saveAesKey(AesKey key) {
        // The value is the 4-byte key id in hex followed by the key in hex; loadAesKey splits it
        // the same way.
        prefs().edit().putString("aes" + getDeviceMac(),
                Utility.byteToHex(intToBytes(key.getKeyId())) + Utility.byteToHex(key.getKey())).commit();
    }

    AesKey loadAesKey(String mac) {
        String s = prefs().getString("aes" + mac, null);
        if (s == null) {
            return null;
        }
        byte[] b = Utility.hexToByte(s);
        // For a 16-byte key the string has 40 hex digits: bytes 0-3 give the id and bytes 4-19
        // give the key.
        return new AesKey(Utility.byteToInt(b, 0), Arrays.copyOfRange(b, 4, b.length));
    }

    /// 監査データを追記保存
    boolean saveAuditInfo(byte[] recvData) {
        String audit = prefs().getString("audit", "");
        // The 2-byte command code is dropped and the rest is appended to the earlier audit
        // records. The commit result reports whether the write was stored.
        return prefs().edit().putString("audit", audit + Utility.byteToHex(recvData, 2, recvData.length - 2)).commit();
    }

    void saveNgInfo(byte[] recvData) {
        // Stores the whole frame, code included, and replaces any earlier one.
        prefs().edit().putString("ng", Utility.byteToHex(recvData)).commit();
    }

    private static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        Utility.setIntToByte(b, 0, value, 4);
        return b;
    }
}
