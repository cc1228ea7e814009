package com.seltetor.managers.Geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.JsonParser;
import com.seltetor.Host;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.utils.GeofenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import stubs.ClubApiServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    /**
     * The fixes below are placed by their distance from these centres. 35.6591, 139.7461 is about
     * 14 m from SMALL's centre. 35.6620, 139.7454 is about 380 m from MASTER's and 340 m from
     * SMALL's. 35.7, 139.8 is more than 4 km from both. The assertions treat the first as inside
     * SMALL, the second as inside MASTER only and the third as outside both.
     */
    private static final GeofenceRegion MASTER = new GeofenceRegion(1, true, 35.6586, 139.7454, 800);
    private static final GeofenceRegion SMALL = new GeofenceRegion(12, false, 35.6590, 139.7460, 60);

    private final Application app = RuntimeEnvironment.getApplication();
    private ClubApiServer api;
    private ServiceController<GeofenceService> service;

    @Before
    public void setUp() throws Exception {
        // The server is built at the app's configured API base URL, so the service's requests end
        // up in its events and log lists.
        api = new ClubApiServer(app.getString(R.string.api_base_url));
        // The regions are stored before the service starts because the service looks them up
        // through GeofenceUtils; the last test replaces them with an empty list to make it stop.
        GeofenceUtils.saveGeofenceRegions(app, Arrays.asList(MASTER, SMALL));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Each call builds a new service instance and replaces the field, so stopped() and destroy()
     * act on the latest one. setClass changes the given intent in place, which lets a test reuse
     * one Intent across starts.
     */
    private void start(Intent intent, String permission) {
        shadowOf(app).grantPermissions(permission);
        service = Robolectric.buildService(GeofenceService.class, intent.setClass(app, GeofenceService.class)).create().startCommand(0, 1);
    }

    /**
     * Only the transition extra is set, so the stub GeofencingEvent finds no error code and
     * reports no error.
     */
    private Intent transition(int transition) {
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Manual updates ask for a fix every 10 s at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The timestamp is taken after the clock moves, so the fix is as new as the simulated
        // time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners registered with it, which is
        // where the stub FusedLocationProviderClient puts the service's requests.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the callbacks queued on the main looper, so the service has handled the fix before
        // locate returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In the stub, each fused location request adds one LocationManager listener, so this counts
     * the service's active requests.
     */
    private int listeners() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size();
    }

    /**
     * True once every named process appears in some log entry, in any order and among other
     * entries; Host.waitFor is given 5000 ms.
     */
    private boolean logged(String... processes) throws InterruptedException {
        return Host.waitFor(() -> api.log.stream().map(entry -> entry.get("process").getAsString())
                .collect(Collectors.toList()).containsAll(Arrays.asList(processes)), 5000);
    }

    /**
     * isStoppedBySelf turns true once the service calls stopSelf.
     */
    private boolean stopped() throws InterruptedException {
        return Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
    }

    @Test
    public void enterReportsTheSmallRegionOnceAndExitStopsTheService() throws Exception {
        // An enter transition with fine location starts tracking at once, with a single location
        // request.
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER), Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(GeofenceService.isServiceRunning());
        assertEquals(1, listeners());
        // A second transition while tracking keeps the one registered callback.
        service.startCommand(0, 2);
        assertEquals(1, listeners());

        // This fix lies inside SMALL and also inside MASTER, yet only "Enter 12" is expected, so
        // the smaller region wins.
        locate(35.6591, 139.7461);
        assertTrue(Host.waitFor(() -> api.events.size() == 1, 5000));
        // A second fix in the same region must not report again; the events list ends with just
        // two entries.
        locate(35.6591, 139.7462);
        assertEquals(12, GeofenceUtils.getCurrentRegion(app).getId());

        // Leaving both regions reports an Exit for the current region, clears that region, removes
        // the request and stops the service.
        locate(35.7, 139.8);
        assertTrue(stopped());
        assertEquals(Arrays.asList("Enter 12", "Exit 12"), api.events);
        assertNull(GeofenceUtils.getCurrentRegion(app));
        assertEquals(0, listeners());
        // The first log entry's data is a JSON string whose intent field names the service.
        String data = api.log.get(0).get("data").getAsString();
        assertTrue(JsonParser.parseString(data).getAsJsonObject().get("intent").getAsString().contains("GeofenceService"));
        assertTrue(logged("Android Club Exit Success"));

        // isServiceRunning stays true after the service stops itself and turns false only with
        // this destroy.
        service.destroy();
        assertFalse(GeofenceService.isServiceRunning());
    }

    @Test
    public void masterRegionCountsWhenNoSmallRegionMatches() throws Exception {
        // An exit transition also starts tracking. This fix lies in MASTER but outside SMALL, so
        // MASTER is reported as entered.
        start(transition(Geofence.GEOFENCE_TRANSITION_EXIT), Manifest.permission.ACCESS_FINE_LOCATION);
        locate(35.6620, 139.7454);
        assertTrue(Host.waitFor(() -> api.events.size() == 1, 5000));
        assertEquals("Enter 1", api.events.get(0));
        assertTrue(logged("Android Save Master Region Success"));
    }

    @Test
    public void outsideEveryRegionStopsAndReportsOnlyAKnownLastRegion() throws Exception {
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER), Manifest.permission.ACCESS_FINE_LOCATION);
        // No region holds this fix and none was saved as current, so the service stops with
        // nothing to exit.
        locate(35.7, 139.8);
        assertTrue(stopped());
        assertTrue(api.events.isEmpty());

        // The API has no Enter for the stored region, refuses the Exit, and the service still stops.
        GeofenceUtils.saveCurrentRegion(app, SMALL);
        // This start builds a second service; the first one is never destroyed.
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER), Manifest.permission.ACCESS_FINE_LOCATION);
        locate(35.7, 139.8);
        assertTrue(stopped());
        assertTrue(logged("Android Club Exit Failure"));
        assertTrue(api.events.isEmpty());
    }

    @Test
    public void oneTimeCheckEndsItsRequestAfterTheFirstResult() throws Exception {
        // The same Intent is reused for every start below, and only the check extra is set on it.
        Intent check = new Intent().putExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK, "1");
        // Without background location the check cannot run, and the service stops.
        start(check, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(stopped());
        assertEquals(0, listeners());

        // With background location granted, the check registers one request.
        start(check, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(1, listeners());
        locate(35.6591, 139.7461);
        // The first fix ends the check's own request.
        assertEquals(0, listeners());
        assertTrue(Host.waitFor(() -> api.events.size() == 1, 5000));
        assertEquals("Enter 12", api.events.get(0));
        assertTrue(logged("Android OneTimeCheck RequestLocationUpdates"));
        // The reported Enter starts manual tracking, which ends with the service.
        assertTrue(Host.waitFor(() -> listeners() == 1, 5000));
        // Destroying this service ends the manual tracking. Region 12 stays saved as current for
        // the next check.
        service.destroy();

        // A check inside the region already saved as current reports nothing and stops.
        start(check, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // This is the same fix as before, inside region 12, which is still the current region; the
        // events list stays at one entry.
        locate(35.6591, 139.7461);
        assertTrue(stopped());
        assertEquals(1, api.events.size());

        // So does a check whose Enter the API can't take.
        api.stop();
        // Clearing the current region makes this a check that would report an Enter, so only the
        // failing API is left to stop it.
        GeofenceUtils.saveCurrentRegion(app, null);
        start(check, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locate(35.6591, 139.7461);
        assertTrue(stopped());
    }

    @Test
    public void demoShowsTheWelcomeDialogOverMainActivity() {
        // MainActivity is set up first so that the dialog has an activity to show over.
        Robolectric.buildActivity(MainActivity.class).setup();
        start(new Intent().putExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK, "1")
                .putExtra(GeofenceService.GEOFENCE_DEMO_NOTIFICATION, "1"), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // No dialog exists at 3.4 s, and one is showing 200 ms later, so the demo dialog appears
        // between 3.4 and 3.6 s after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome Back to the Club!", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No fix is delivered in this test, and the demo run leaves no location request behind.
        assertEquals(0, listeners());
    }

    @Test
    public void errorsUnknownTransitionsAndMissingRegionsStopTheService() throws Exception {
        // An error code extra makes the stub GeofencingEvent report an error, which stops the
        // service before it makes any request.
        start(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000), Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(stopped());
        // 4 is neither the enter value (1) nor the exit value (2) in the stub Geofence, so this
        // transition is unknown.
        start(transition(4), Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(stopped());
        assertEquals(0, listeners());

        // With no regions stored, even a fix that would lie in SMALL matches nothing, and the
        // service stops.
        GeofenceUtils.saveGeofenceRegions(app, Arrays.asList());
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER), Manifest.permission.ACCESS_FINE_LOCATION);
        locate(35.6591, 139.7461);
        assertTrue(stopped());
        // These three processes come from the three runs in this test taken together.
        assertTrue(logged("Android GeofencingEvent Error", "Android GeofencingEvent Unknown", "Android GeofenceService Stop"));
        assertTrue(api.events.isEmpty());
    }
}
