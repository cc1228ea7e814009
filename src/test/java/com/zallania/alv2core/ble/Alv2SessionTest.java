/*
 * Robolectric tests of Alv2Service's sessions against a LockStandIn lock registered with known key
 * data. They cover PC pairing, which stores the lock's key and attribute data, and authentication
 * with that stored key, either by a fresh key exchange or with a session key kept from an earlier
 * run. Most tests pair first and clear what the lock recorded, then run MODE_AUTH. They check the
 * lock's received list, the result codes, the broadcasts and the "alv2core" shared preferences.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class Alv2SessionTest {
    /**
     * One key id serves for both the key data and its attribute data; tests add 1 to it to make
     * key or attribute data that the lock does not match.
     */
    private static final int CO = 0x01020304;
    private final byte[][] key = LockRun.key(CO, CO);
    private LockStandIn lock;

    @After
    public void tearDown() throws InterruptedException {
        // Every test must create a lock, since stop is called here without a null check.
        lock.stop();
    }

    private void lock(int type, byte[][] registered) {
        lock = new LockStandIn(LockRun.MAC, type, 0x0123, false);
        lock.registerFromPc(registered[0], registered[1]);
        lock.start();
    }

    /** Pairs with the lock's key, as a user does before the first authentication. */
    private int paired() throws InterruptedException {
        Alv2Service pairing = LockRun.run(LockRun.session(Alv2Service.MODE_PC_PAIRING));
        assertEquals(0, pairing.result);
        // The list is cleared so the auth that follows is judged by its own traffic only.
        lock.received.clear();
        return pairing.storeKeyId;
    }

    private Alv2Service auth(int storeKeyId, boolean keyCache) throws InterruptedException {
        return LockRun.run(LockRun.session(Alv2Service.MODE_AUTH)
                .putExtra(Alv2Service.EXTRA_STORE_KEY_ID, storeKeyId).putExtra(Alv2Service.EXTRA_KEY_CACHE, keyCache));
    }

    private int storedKey(byte[][] stored) {
        // Saves key data through an unstarted service and returns its store id, so a test can hold
        // a key the lock was never paired with.
        return LockRun.create(LockRun.session(Alv2Service.MODE_AUTH)).get().saveKeyData(stored[0], stored[1]);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("alv2core", Context.MODE_PRIVATE);
    }

    private List<String> broadcasts() {
        // Result broadcasts read as "result R key K" and anything else as "mnt CODE", with 9
        // marking a missing extra. Pairing, for example, yields mnt 2, mnt 111, result 0 key 1.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(i -> i.getAction().equals(Alv2Service.ACTION_RESULT) ? "result " + i.getIntExtra("result", 9) + " key " + i.getIntExtra("storeKeyId", 9)
                        : "mnt " + i.getIntExtra("code", 0)).collect(Collectors.toList());
    }

    @Test
    public void authWithAFreshKeyExchangeSucceeds() throws Exception {
        lock(1, key);
        // Cleared first so that the later assertNotNull proves this auth set it.
        Alv2ServiceCore.lastAuthTime = null;
        assertEquals(0, auth(paired(), false).result);
        // Without key cache, the lock sees 1 and 6, keeps one audit record and stores no session
        // key.
        assertEquals(Arrays.asList(1, 6), lock.received);
        assertEquals(0x0123, Alv2ServiceCore.lastRoomNo);
        assertNotNull(Alv2ServiceCore.lastAuthTime);
        assertEquals(1, lock.audit.size());
        assertTrue(lock.sessionKeys.isEmpty());
    }

    @Test
    public void keyCacheSavesTheSessionKeyAndLoadsItNextTime() throws Exception {
        lock(2, key);
        int id = paired();
        Alv2Service first = auth(id, true);
        assertEquals(0, first.result);
        // With key cache, 9 and 11 follow. The audit goes to the "audit" preference as 16
        // characters instead of the lock's list, and the session key is saved under id CO.
        assertEquals(Arrays.asList(1, 6, 9, 11), lock.received);
        assertTrue(lock.audit.isEmpty());
        assertEquals(16, prefs().getString("audit", "").length());
        AesKey saved = first.loadAesKey(LockRun.MAC);
        assertEquals(CO, saved.getKeyId());
        assertArrayEquals(lock.sessionKeys.get(CO), saved.getKey());

        lock.received.clear();
        assertEquals(0, auth(id, true).result);
        // The second run starts with 3 and skips the exchange, using the saved key.
        assertEquals(Arrays.asList(3, 6), lock.received);

        // A lock that no longer knows the key id: a fresh key exchange, and the new key is saved.
        lock.sessionKeys.clear();
        lock.received.clear();
        Alv2Service third = auth(id, true);
        assertEquals(0, third.result);
        // The lock refuses the 3, so a full exchange follows and its new key replaces the saved
        // one.
        assertEquals(Arrays.asList(3, 1, 6, 9, 11), lock.received);
        assertArrayEquals(lock.sessionKeys.get(CO), third.loadAesKey(LockRun.MAC).getKey());
    }

    @Test
    public void type250SendsAttributeDataBeforeKeyData() throws Exception {
        lock(250, key);
        assertEquals(0, auth(paired(), false).result);
        // Type 250 adds a 7 before the 6.
        assertEquals(Arrays.asList(1, 7, 6), lock.received);
    }

    @Test
    public void aKeyTheLockRefusesEndsWithItsDetailCode() throws Exception {
        lock(250, key);
        paired();
        assertNull(prefs().getString("ng", null));
        // A wrong key id gives 3. The right key id with attribute data of another id gives 4,
        // after which "ng" holds the lock's detail code and no audit record is kept.
        assertEquals(3, auth(storedKey(LockRun.key(CO + 1, CO + 1)), false).result);
        assertEquals(4, auth(storedKey(LockRun.key(CO, CO + 1)), false).result);
        assertTrue(prefs().getString("ng", "").startsWith("00080100"));
        assertTrue(lock.audit.isEmpty());
    }

    @Test
    public void pcPairingStoresTheLocksKey() throws Exception {
        lock(1, key);
        Date start = new Date();
        Alv2Service pairing = LockRun.run(LockRun.session(Alv2Service.MODE_PC_PAIRING));
        // The lock sees pairing as 1 then 14.
        assertEquals(Arrays.asList(1, 14), lock.received);
        assertEquals(Arrays.asList("mnt 2", "mnt 111", "result 0 key 1"), broadcasts());
        // Pairing takes at least 500 ms from the start.
        assertTrue(new Date().getTime() - start.getTime() >= 500);
        // The pairing is stored under id 1, matching "key 1" in the result broadcast, and both
        // arrays come back unchanged.
        assertTrue(pairing.loadKeyData(1));
        assertArrayEquals(key[0], pairing.keyData.getData());
        assertArrayEquals(key[1], pairing.attData);
    }

    @Test
    public void pcPairingRefusesAttributeDataOfAnotherKey() throws Exception {
        lock(1, LockRun.key(CO, CO + 1));
        Alv2Service pairing = LockRun.run(LockRun.session(Alv2Service.MODE_PC_PAIRING));
        // The attribute data's id differs from the key's, so the lock gets 5 instead of 14 and
        // nothing is stored.
        assertEquals(Arrays.asList(1, 5), lock.received);
        assertEquals(-1, pairing.result);
        assertEquals(-1, pairing.storeKeyId);

        // A non-zero auth result to the verify ends the link and stops the service too.
        Alv2Service refused = LockRun.create(LockRun.session(Alv2Service.MODE_PC_PAIRING)).get();
        // These fields stand for the key and attribute data as received during pairing.
        refused.recvKeyData = key[0];
        refused.recvAttData = key[1];
        new PcPairingState(refused).onAuthRes(new byte[]{0, 8, 1}, 3);
        assertTrue(shadowOf(refused).isStoppedBySelf());
        assertEquals(-1, refused.storeKeyId);
    }
}
