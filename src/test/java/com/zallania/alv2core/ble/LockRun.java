/*
 * Shared helpers for the alv2core tests. session builds the start intent for the lock at MAC in a
 * given mode. create returns an unstarted controller so a test can set fields first. run starts
 * the service, fails the test unless it stops itself within 15 s, destroys it and returns the
 * instance for its result fields. key makes the test key and attribute data.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltetor.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/**
 * Starts Alv2Service as the host does and runs it until it stops itself.
 */
class LockRun {
    static final String MAC = "D0:39:72:A1:00:01";

    static Intent session(int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), Alv2Service.class)
                .putExtra(Alv2Service.EXTRA_MAC, MAC).putExtra(Alv2Service.EXTRA_MODE, mode);
    }

    static ServiceController<Alv2Service> create(Intent intent) {
        return Robolectric.buildService(Alv2Service.class, intent).create();
    }

    static Alv2Service run(ServiceController<Alv2Service> service) throws InterruptedException {
        service.startCommand(0, 1);
        assertTrue(Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 15000));
        // Destroyed before returning so that onDestroy has run before callers read the service's
        // fields.
        service.destroy();
        return service.get();
    }

    static Alv2Service run(Intent intent) throws InterruptedException {
        return run(create(intent));
    }

    /** Key data (220 bytes) and attribute data (120 bytes) under key id co. */
    static byte[][] key(int co, int attCo) {
        byte[] key = new byte[220];
        byte[] att = new byte[120];
        // Every byte gets co's low byte, and then the first four are overwritten with co in
        // big-endian order, so co 0x01020304 gives 01 02 03 04 04 04 and so on.
        Arrays.fill(key, (byte) co);
        Arrays.fill(att, (byte) 0x5A);
        Utility.setIntToByte(key, 0, co, 4);
        Utility.setIntToByte(att, 0, attCo, 4);
        return new byte[][]{key, att};
    }
}
