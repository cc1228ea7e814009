/*
 * Robolectric tests of Alv2Service's link layer against the LockStandIn lock: whole RSSI-setup
 * runs with both packet sizes, a scan with no lock present, failed writes and a lost packet. The
 * last two tests skip the radio. idle builds an unstarted service and sets its state fields by
 * hand, then the test calls StateTimeoutTask.run or onRecv directly, so timeouts and packet
 * reassembly can be checked step by step.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zallania.alv2core.data.AdvFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Date;

import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class Alv2LinkTest {
    private LockStandIn lock;

    @After
    public void tearDown() throws InterruptedException {
        // lock is null when a test starts no lock, as the scan-timeout test does.
        if (lock != null) {
            lock.stop();
        }
    }

    private Alv2Service rssiSetup(boolean alv3, int rssi) throws InterruptedException {
        lock = new LockStandIn(LockRun.MAC, 1, 101, alv3);
        lock.start();
        // RSSI setup sends the EXTRA_RSSI value to the lock, which keeps it in lock.rssi.
        return LockRun.run(LockRun.session(Alv2Service.MODE_RSSI_SETUP).putExtra(Alv2Service.EXTRA_RSSI, rssi));
    }

    @Test
    public void rssiSetupCrossesSeveralPacketsEachWayWithBothPacketSizes() throws Exception {
        for (boolean alv3 : new boolean[]{false, true}) {
            Alv2Service service = rssiSetup(alv3, -70);
            assertEquals(0, service.result);
            assertEquals(-70, lock.rssi);
            // The lock records the same two entries, 1 then 15, whichever packet size it uses.
            assertEquals(Arrays.asList(1, 15), lock.received);
            // The lock is stopped inside the loop so that the second iteration's lock runs alone.
            lock.stop();
        }
    }

    @Test
    public void aLockThatIsNotThereEndsInScanTimeout() throws Exception {
        ServiceController<Alv2Service> service = LockRun.create(LockRun.session(Alv2Service.MODE_RSSI_SETUP));
        // The timeout is shortened on the unstarted controller so the scan gives up quickly. The
        // result of -1 and the empty list of active scans show that the scan was stopped.
        service.get().scanTimeout = 300;
        assertEquals(-1, LockRun.run(service).result);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void aFailedWriteGoesOutAgain() throws Exception {
        lock = new LockStandIn(LockRun.MAC, 1, 101, false);
        // The lock fails its next two writes; a result of 0 and the stored RSSI show that the
        // service wrote again until a write went through.
        lock.failNextWrites(2);
        lock.start();
        assertEquals(0, LockRun.run(LockRun.session(Alv2Service.MODE_RSSI_SETUP).putExtra(Alv2Service.EXTRA_RSSI, -60)).result);
        assertEquals(-60, lock.rssi);
    }

    @Test
    public void aLostPacketIsAskedForAgain() throws Exception {
        lock = new LockStandIn(LockRun.MAC, 1, 101, true);
        lock.loseNextPacket(3);
        lock.start();
        assertEquals(0, LockRun.run(LockRun.session(Alv2Service.MODE_RSSI_SETUP)).result);
        // The extra 21 before 15 matches the value the gap test below finds in sendBuffer after a
        // missing packet.
        assertEquals(Arrays.asList(1, 21, 15), lock.received);
    }

    private Alv2Service idle(SppState state, long age) {
        Alv2Service service = LockRun.create(LockRun.session(Alv2Service.MODE_RSSI_SETUP)).get();
        // Gives the service advertisement data, as a scan would, without any lock present.
        service.advData = AdvFormat.parse(new byte[]{1, 0, 101, 0});
        service.sppStatus = state;
        // Backdating startProc by age makes the timeout task see that much time already spent in
        // the current state.
        service.startProc = new Date(System.currentTimeMillis() - age);
        return service;
    }

    private boolean timesOut(SppState state, long age) {
        Alv2Service service = idle(state, age);
        // The task is run directly on the test thread, so its effect is visible at once.
        new StateTimeoutTask(service).run();
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void eachStateEndsTheLinkAfterItsTimeout() {
        // Each pair brackets one state's timeout: WAIT_CONNECT ends between 6 and 8 s,
        // WAIT_UPDATE_CCCD between 1.5 and 2.5 s, and IDLE between 3 and 5 s. DATA_SEND_DELAY
        // already ends at 10 ms.
        assertFalse(timesOut(SppState.WAIT_CONNECT, 6000));
        assertTrue(timesOut(SppState.WAIT_CONNECT, 8000));
        assertFalse(timesOut(SppState.WAIT_UPDATE_CCCD, 1500));
        assertTrue(timesOut(SppState.WAIT_UPDATE_CCCD, 2500));
        assertFalse(timesOut(SppState.IDLE, 3000));
        assertTrue(timesOut(SppState.IDLE, 5000));
        assertTrue(timesOut(SppState.DATA_SEND_DELAY, 10));

        Alv2Service service = idle(SppState.INIT_GATT, 3000);
        // With retry set to 10, the INIT_GATT timeout at 3 s stops the service.
        service.retry = 10;
        new StateTimeoutTask(service).run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void packetsAreTakenInOrderAndAGapAsksForTheRest() {
        Alv2Service service = idle(SppState.IDLE, 0);
        byte[] frame = {1, 2, 0, 40, 0, 6, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        // The first packet's bytes from index 4 onward fill recvBuffer[0..15], and the state turns
        // to RX.
        service.onRecv(frame);
        assertEquals(SppState.RX, service.sppStatus);
        // Sequence 3 arrives while 2 is due, so it is dropped and recvSequence stays at 1.
        service.onRecv(new byte[]{3, 9, 9});
        assertEquals(1, service.recvSequence);
        // Sequence 2's payload lands right after the first, at recvBuffer[16..18], which is why
        // recvBuffer[18] is 17.
        service.onRecv(new byte[]{2, 15, 16, 17});
        assertEquals(2, service.recvSequence);
        assertArrayEquals(new byte[]{0, 6, 1, 2}, Arrays.copyOf(service.recvBuffer, 4));
        assertEquals(17, service.recvBuffer[18]);

        // The frame is still incomplete after 400 ms in RX, so the timeout moves the link to
        // TX_INTER_PACKET with a resend request in sendBuffer.
        service.startProc = new Date(System.currentTimeMillis() - 400);
        new StateTimeoutTask(service).run();
        assertEquals(SppState.TX_INTER_PACKET, service.sppStatus);
        assertArrayEquals(new byte[]{0, 21, 2, 3}, service.sendBuffer);

        // The lock's ACK of the resend request returns to receiving the frame.
        service.sppStatus = SppState.TX_END;
        service.onRecv(new byte[]{1, 1, 0, 0});
        assertEquals(SppState.RX, service.sppStatus);
        // recvSequence keeps its value of 2 across the resend request, so the packets already
        // taken stay counted.
        assertEquals(2, service.recvSequence);
    }
}
