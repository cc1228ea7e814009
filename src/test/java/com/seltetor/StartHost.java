/*
 * Runs the app's geofence path and both lock sessions in one Robolectric run and prints the
 * results without asserting them. The order matters: the activity and the stored regions exist
 * before GeofenceService starts, the location follows the ENTER event, and authentication needs
 * the store key id that the pairing's result broadcast brings back.
 */
package com.seltetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.Geofence.GeofenceService;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.utils.GeofenceUtils;
import com.zallania.alv2core.ble.Alv2Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Random;

import stubs.ClubApiServer;
import stubs.LockStandIn;

/**
 * The start, with Robolectric as the Android host doing the host's part: starts the API and lock
 * stand-ins, opens MainActivity, starts GeofenceService on a geofence ENTER and feeds it a location
 * inside a stored region, then starts Alv2Service for a PC pairing and for an authentication with
 * the key that the pairing stored, and prints what came back. Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    /**
     * Stays 0 unless a result broadcast brings a larger id. A failed pairing therefore sends
     * authentication to store key 0, which saveKeyData never writes, since its ids start at 1.
     */
    private int storeKeyId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClubApiServer api = new ClubApiServer(app.getString(R.string.api_base_url));
        LockStandIn lock = new LockStandIn("D0:39:72:A1:00:01", 1, 101, false);
        byte[] key = new byte[220];
        byte[] att = new byte[120];
        new Random().nextBytes(key);
        new Random().nextBytes(att);
        // Copies the key's first 4 bytes, its key id, into the attribute data so that checkSaveKey
        // sees matching ids.
        System.arraycopy(key, 0, att, 0, 4);
        lock.registerFromPc(key, att);
        lock.start();
        // Both MNT and RESULT broadcasts arrive here on the main looper, so they are delivered
        // only while Host.waitFor idles it. The anonymous filter subclass adds the second action
        // in its instance initializer.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Alv2Service.ACTION_RESULT)) {
                    System.out.println("lock result: result=" + intent.getIntExtra("result", -1) + " storeKeyId=" + intent.getIntExtra("storeKeyId", -1));
                    // max keeps the largest id seen, so the -1 of a failed session never
                    // overwrites a good id.
                    storeKeyId = Math.max(storeKeyId, intent.getIntExtra("storeKeyId", -1));
                } else {
                    System.out.println("lock broadcast: code=" + intent.getIntExtra("code", 0) + " value=" + intent.getIntExtra("value", 0));
                }
            }
        }, new IntentFilter(Alv2Service.ACTION_MNT) {{ addAction(Alv2Service.ACTION_RESULT); }}, Context.RECEIVER_NOT_EXPORTED);

        // setup drives the activity through onCreate, which fills
        // MainActivity.mainActivityInstance.
        Robolectric.buildActivity(MainActivity.class).setup();
        GeofenceUtils.saveGeofenceRegions(app, Arrays.asList(new GeofenceRegion(1, true, 35.6586, 139.7454, 800),
                new GeofenceRegion(12, false, 35.6590, 139.7460, 60)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(GeofenceService.class, new Intent(app, GeofenceService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)).create().startCommand(0, 1);
        // This point is about 14 m from region 12's centre, inside its 60 m radius, and about 84 m
        // from region 1's centre, inside its 800 m radius.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6591);
        location.setLongitude(139.7461);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Waits up to 10 s for the first region event, then pumps 300 ms more so that later posts
        // can also arrive.
        Host.waitFor(() -> !api.events.isEmpty(), 10000);
        Host.waitFor(() -> false, 300);
        for (Object entry : api.log) {
            System.out.println("API log: " + entry);
        }
        System.out.println("API region events: " + api.events);

        System.out.println("PC pairing with lock " + lock.address);
        // Pairing runs first because its result broadcast supplies the storeKeyId that the
        // authentication run uses.
        runLock(new Intent().putExtra(Alv2Service.EXTRA_MODE, Alv2Service.MODE_PC_PAIRING));
        System.out.println("authentication with stored key " + storeKeyId);
        runLock(new Intent().putExtra(Alv2Service.EXTRA_MODE, Alv2Service.MODE_AUTH).putExtra(Alv2Service.EXTRA_STORE_KEY_ID, storeKeyId));
        lock.stop();
        api.stop();
    }

    private void runLock(Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), Alv2Service.class).putExtra(Alv2Service.EXTRA_MAC, "D0:39:72:A1:00:01");
        // create and startCommand run onCreate and onStartCommand, which start the scan for the
        // lock's address.
        ServiceController<Alv2Service> service = Robolectric.buildService(Alv2Service.class, intent).create().startCommand(0, 1);
        // Allows up to 20 s for the session to call stopSelf. destroy then runs onDestroy, which
        // sends the result broadcast, and the 100 ms pump delivers it before the next run reads
        // storeKeyId.
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
        service.destroy();
        Host.waitFor(() -> false, 100);
    }
}
