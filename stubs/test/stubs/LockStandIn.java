// Stand-in for the electronic door lock, a BLE peripheral on Robolectric's Bluetooth shadows. It
// advertises through the scanner's callbacks, takes the connection through the device's connection
// interceptor, offers its SPP service, sees each packet that the phone writes, and answers on a
// thread of its own through onCharacteristicChanged, as a BLE stack does. It holds one key that a
// PC registered (handed out in pairing, accepted in auth), session keys by key id, the RSSI value
// and its audit records.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simulates the lock as a thread inside the test JVM, delivering its GATT callbacks through
 * Robolectric's shadows instead of over a radio.
 */
public class LockStandIn {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ACK = 1, PLAIN = 2, ENCRYPTED = 3;

    public final String address;
    private final int type;
    private final boolean alv3;
    private final BluetoothGattCharacteristic tx;
    private final BluetoothGattService service;
    private final ScanResult advertisement;

    private volatile byte[] keyData, attData;
    private volatile boolean pairing;
    public final Map<Integer, byte[]> sessionKeys = new ConcurrentHashMap<>();
    public volatile int rssi;
    public final List<byte[]> audit = new CopyOnWriteArrayList<>();
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger failWrites = new AtomicInteger();
    private volatile int losePacket;

    private final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private Thread thread;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    private byte[] encKey, recvAtt;
    private ByteArrayOutputStream frame;
    private int frameType, frameLength, frameSeq;
    private List<byte[]> lastFrame = new ArrayList<>();

    /** type and roomNo go into the advertisement; alv3 picks the ALV3 service and packet sizes. */
    public LockStandIn(String address, int type, int roomNo, boolean alv3) {
        this.address = address;
        this.type = type;
        this.alv3 = alv3;
        String base = alv3 ? "6e7a100%d-4d49-5741-8000-00805f9b34fb" : "6e7a000%d-4d49-5741-8000-00805f9b34fb";
        service = new BluetoothGattService(UUID.fromString(String.format(base, 1)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UUID.fromString(String.format(base, 2)), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(base, 3)), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        byte[] adv = {7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) type, (byte) (roomNo >> 8), (byte) roomNo, (byte) (alv3 ? 1 : 0)};
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Each advertisement carries a fixed RSSI of -50 and a timestamp of 0, unlike a real scan,
        // whose results report the measured signal strength and the time of receipt.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0);
        shadowOf(device).setGattConnectionInterceptor(g -> inbox.add((Runnable) () -> connect(g)));
    }

    /** A PC registers a key on the lock; the next key exchange hands it out (pairing). */
    public void registerFromPc(byte[] keyData, byte[] attData) {
        this.keyData = keyData;
        this.attData = attData;
        pairing = true;
    }

    /** The next n packets that the phone writes are lost, and their writes fail. */
    public void failNextWrites(int n) {
        failWrites.set(n);
    }

    /** Packet number seq of the lock's next frame is lost on the air. */
    public void loseNextPacket(int seq) {
        losePacket = seq;
    }

    public void start() {
        running = true;
        thread = new Thread(this::loop, "lock " + address);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void loop() {
        while (running) {
            try {
                Object item = inbox.poll(50, TimeUnit.MILLISECONDS);
                if (item instanceof Runnable) {
                    ((Runnable) item).run();
                } else if (item != null) {
                    onPacket((byte[]) item);
                } else if (gatt == null) {
                    advertise();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void advertise() {
        for (org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams scan :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())) {
            // This stub reports the advertisement only when every filter of a scan matches it,
            // unlike Android, which delivers a result that matches any one of the scan's filters;
            // a scan without filters gets it either way.
            if (scan.scanCallback() != null && scan.scanFilters().stream().allMatch(f -> f.matches(advertisement))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    private void connect(BluetoothGatt g) {
        phone = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    inbox.add((Runnable) LockStandIn.this::reset);
                }
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                if (failWrites.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    status = BluetoothGatt.GATT_FAILURE;
                } else {
                    inbox.add(ch.getValue().clone());
                }
                phone.onCharacteristicWrite(gatt, ch, status);
            }
        });
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(tx);
        gatt = g;
        g.connect();
    }

    private void reset() {
        gatt = null;
        encKey = null;
        recvAtt = null;
        frame = null;
    }

    /** Handles a packet that the phone wrote; true for an ACK. */
    private boolean onPacket(byte[] p) throws Exception {
        int seqLen = alv3 ? 2 : 1;
        int seq = alv3 ? ((p[0] & 0xff) << 8) | (p[1] & 0xff) : p[0] & 0xff;
        if (seq == 1) {
            int head = alv3 ? 6 : 4;
            if (p[seqLen] == ACK) {
                return true;
            }
            frameType = p[seqLen];
            frameLength = ((p[seqLen + 1] & 0xff) << 8) | (p[seqLen + 2] & 0xff);
            frame = new ByteArrayOutputStream();
            frame.write(p, head, p.length - head);
        } else if (frame != null && seq == frameSeq + 1) {
            frame.write(p, seqLen, p.length - seqLen);
        } else {
            return false;
        }
        frameSeq = seq;
        if (frame.size() >= frameLength) {
            byte[] pdu = Arrays.copyOf(frame.toByteArray(), frameLength);
            frame = null;
            byte[] cmd = frameType == PLAIN && encKey == null ? pdu
                    : frameType == ENCRYPTED && encKey != null && pdu.length >= 32 ? crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(pdu, 16), Arrays.copyOfRange(pdu, 16, pdu.length)) : null;
            if (cmd != null && cmd.length >= 2) {
                sendFrame(ACK, new byte[0]);
                int code = ((cmd[0] & 0xff) << 8) | (cmd[1] & 0xff);
                received.add(code);
                handle(code, Arrays.copyOfRange(cmd, 2, cmd.length));
            }
        }
        return false;
    }

    private void handle(int code, byte[] data) throws Exception {
        switch (code) {
            case 1: {   // key exchange
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(pair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(data)), true);
                send(2, pair.getPublic().getEncoded());
                encKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 16);
                if (pairing) {
                    pairing = false;
                    send(12, keyData);
                    send(13, attData);
                }
                break;
            }
            case 3: {   // key load
                byte[] key = sessionKeys.get(ByteBuffer.wrap(data).getInt());
                send(4, new byte[]{(byte) (key != null ? 0 : 1)});
                if (key != null) {
                    encKey = key;
                }
                break;
            }
            case 6:     // key data: auth
            case 14:    // key data for verify
                int detail = !Arrays.equals(data, keyData) ? 0x03
                        : code == 6 && type == 250 && !Arrays.equals(recvAtt, attData) ? 0x04 : 0;
                if (detail == 0 && code == 6) {
                    audit.add(ByteBuffer.allocate(8).put(data, 0, 4).putInt((int) (System.currentTimeMillis() / 1000)).array());
                }
                if (detail == 0) {
                    send(8, new byte[]{0});
                } else {
                    byte[] ng = new byte[20];
                    ng[0] = 1;
                    ng[2] = (byte) detail;
                    send(8, ng);
                }
                break;
            case 7:     // attribute data
                recvAtt = data;
                break;
            case 9: {   // key save, then the audit data
                sessionKeys.put(ByteBuffer.wrap(data).getInt(), encKey);
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                for (byte[] record : audit) {
                    records.write(record);
                }
                send(10, records.toByteArray());
                break;
            }
            case 11:    // audit reply: [0] saved
                if (data[0] == 0) {
                    audit.clear();
                }
                break;
            case 15:
                rssi = data[0];
                break;
            case 21:    // resend from packet data[1]
                List<byte[]> packets = lastFrame;
                notify(packets.subList(Math.min((data[1] & 0xff) - 1, packets.size()), packets.size()));
                break;
            default:    // 5: the phone refused the pairing key
                break;
        }
    }

    private void send(int code, byte[] data) throws Exception {
        byte[] cmd = ByteBuffer.allocate(2 + data.length).putShort((short) code).put(data).array();
        if (encKey == null) {
            sendFrame(PLAIN, cmd);
        } else {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] enc = crypt(Cipher.ENCRYPT_MODE, iv, cmd);
            sendFrame(ENCRYPTED, ByteBuffer.allocate(16 + enc.length).put(iv).put(enc).array());
        }
        // Waits for the phone's ACK, handling what the phone writes meanwhile (a resend request).
        long end = System.currentTimeMillis() + 3000;
        while (gatt != null && System.currentTimeMillis() < end) {
            Object item = inbox.poll(50, TimeUnit.MILLISECONDS);
            if (item instanceof Runnable) {
                ((Runnable) item).run();
            } else if (item != null && onPacket((byte[]) item)) {
                return;
            }
        }
    }

    private void sendFrame(int pduType, byte[] pdu) {
        List<byte[]> packets = new ArrayList<>();
        int first = alv3 ? 14 : 16, body = alv3 ? 18 : 19;
        for (int pos = 0, seq = 1; seq == 1 || pos < pdu.length; seq++) {
            int len = Math.min(seq == 1 ? first : body, pdu.length - pos);
            ByteBuffer p = ByteBuffer.allocate((seq == 1 ? (alv3 ? 6 : 4) : (alv3 ? 2 : 1)) + len);
            if (alv3) {
                p.putShort((short) seq);
            } else {
                p.put((byte) seq);
            }
            if (seq == 1) {
                p.put((byte) pduType).putShort((short) pdu.length);
                if (alv3) {
                    p.put((byte) 0);
                }
            }
            packets.add(p.put(pdu, pos, len).array());
            pos += len;
        }
        if (pduType != ACK) {
            lastFrame = packets;
        }
        List<byte[]> sent = new ArrayList<>(packets);
        if (losePacket > 1 && losePacket <= sent.size()) {
            sent.remove(losePacket - 1);
            losePacket = 0;
        }
        notify(sent);
    }

    private void notify(List<byte[]> packets) {
        BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
        for (byte[] p : packets) {
            if (gatt == null || !shadowOf(gatt).isConnected() || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            tx.setValue(p);
            phone.onCharacteristicChanged(gatt, tx, p);
        }
    }

    private byte[] crypt(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
