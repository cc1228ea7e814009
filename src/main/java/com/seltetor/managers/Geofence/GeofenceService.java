package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GeofenceUtils;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Foreground service that decides which geofence region the user is in from live location fixes.
 * It is started by a geofence transition intent or by a one-time club area check. It reports
 * region enters and exits to the API and stops itself once the user is outside every region.
 */
public class GeofenceService extends Service
{
  /**
   * Constants and other static variables
   */
  public static final String GEOFENCE_ONE_TIME_CLUB_AREA_CHECK = "OneTimeClubAreaCheck";
  public static final String GEOFENCE_DEMO_NOTIFICATION = "GeofenceDemoNotification";
  public static final String GEOFENCE_NOTIFICATION_CHANNEL_ID = "GEOFENCE_NOTIFICATION_CHANNEL_ID";
  public static final String GEOFENCE_NOTIFICATION_CHANNEL_NAME = "GeofenceServiceNotifications";
  /**
   * Static so it can be queried without a service instance; onStartCommand sets it and onDestroy
   * resets it.
   */
  private static boolean isServiceRunning = false;

  // Fused location client used by the manual detection process
  private FusedLocationProviderClient fusedLocationClient = null;
  private LocationCallback locationCallback = null;

  // Booleans that store various states
  private boolean manualDetectionRunning, oneTimeCheck;

  // API
  private GeofenceAPI geofenceAPI = null;

  // Start id of the latest start command
  private int serviceId = 0;

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);

    // Save the startId (used when calling stopService)
    serviceId = startId;
    setIsServiceRunning(true);

    // Create the notification with an OS sanctioned and required channel (required to run in the foreground)
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists with the same id does not add a second one, so
    // repeating this on every start is harmless.
    notificationManager.createNotificationChannel(new NotificationChannel(GEOFENCE_NOTIFICATION_CHANNEL_ID, GEOFENCE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN));

    // Instantiate a notification builder for the new notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, GEOFENCE_NOTIFICATION_CHANNEL_ID);
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setContentTitle("Exclusive Club Area Check");
    builder.setContentText("We are currently checking your location to confirm your presence within the Club area.");
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText("We are currently checking your location to confirm your presence within the Club area."));

    // Run in the foreground with the notification
    startForeground(new Random().nextInt(1000), builder.build());

    // Flag determining if this was a one time check
    oneTimeCheck = false;

    // Used to serialize the GeofencingEvent
    Gson gson = new Gson();

    // Api for logging geofence processes; the intent is logged as its URI, which Gson can write
    geofenceAPI = new GeofenceAPI(this);
    geofenceAPI.logGeofenceProcess("Android GeofenceService onStartCommand", "", null, "{\"serviceId\":" + serviceId + ",\"intent\":" + gson.toJson(intent == null ? null : intent.toUri(0)) + "}");

    // Create the location callback to be used by the manual detection service
    final GeofenceService context = this;
    // One callback serves both the manual updates and the one-time check. It is made once, so a
    // later start keeps the registered one. Requests pass a null Looper, so results are delivered
    // on the looper of the thread that requested them.
    if (locationCallback == null) locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
          return;
        }

        // Stop detection if onetimecheck flag is triggered
        if (oneTimeCheck) {
          stopManualLocationUpdates();
          oneTimeCheck = false;
        }

        List<GeofenceRegion> geofenceRegions = GeofenceUtils.getGeofenceRegions(context);
        if (geofenceRegions == null || geofenceRegions.isEmpty()) {
          // Shutdown the service
          stopService();
          return;
        }

        // Loop through the new location responses
        for (Location location : locationResult.getLocations()) {
          // Store the users last action region
          GeofenceRegion lastRegion = GeofenceUtils.getCurrentRegion(context);

          // Zero stands for "no last region", so a region whose id is 0 never counts as newly
          // entered.
          int lastRegionId = 0;

          if (lastRegion != null) {
            lastRegionId = lastRegion.getId();
          }

          // Does user's current position match a small region ?
          GeofenceRegion currentSmallRegion = findUserRegion(geofenceRegions, location, false);
          GeofenceRegion currentMasterRegion = findUserRegion(geofenceRegions, location, true);

          // Small region has priority over master region
          if (currentSmallRegion != null) {
            // Did the user just enter another small region ?
            if (currentSmallRegion.getId() != lastRegionId) {
              geofenceAPI.logGeofenceProcess("Android Enter Small Region", "Enter", new GeofenceRegion[] { currentSmallRegion }, "");

              // Save the user's current region as the current regionId
              GeofenceUtils.saveCurrentRegion(context, currentSmallRegion);

              // Report the user's region enter action to the API
              HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(ModelResult modelResult) {
                  geofenceAPI.logGeofenceProcess("Android Save Small Region Success", "Enter", new GeofenceRegion[] { currentSmallRegion }, "");

                  // Start manual location updates
                  startManualLocationUpdates();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                  geofenceAPI.logGeofenceProcess("Android Save Small Region Failure", "Enter", new GeofenceRegion[] { currentSmallRegion }, "");

                  // After a one-time check nothing is tracked, so the service ends here
                  if (!manualDetectionRunning) {
                    stopService();
                  }
                }
              };

              geofenceAPI.saveMemberRegion(context, Integer.toString(currentSmallRegion.getId()), RegionEvent.Enter, httpCallback);
            }
            // A one-time check in the current region has nothing to report or track
            else if (!manualDetectionRunning) {
              stopService();
            }
          }
          // Did the user just enter another master region ?
          else if (currentMasterRegion != null) {
            // Did the user just enter another region ?
            if (currentMasterRegion.getId() != lastRegionId) {
              geofenceAPI.logGeofenceProcess("Android Enter Master Region", "Enter", new GeofenceRegion[] { currentMasterRegion }, "");

              // Save the user's current region as the current regionId
              GeofenceUtils.saveCurrentRegion(context, currentMasterRegion);

              // Report the user's region enter action to the API
              HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(ModelResult modelResult) {
                  geofenceAPI.logGeofenceProcess("Android Save Master Region Success", "Enter", new GeofenceRegion[] { currentMasterRegion }, "");

                  // Start manual location updates
                  startManualLocationUpdates();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                  geofenceAPI.logGeofenceProcess("Android Save Master Region Failure", "Enter", new GeofenceRegion[] { currentMasterRegion }, "");

                  // After a one-time check nothing is tracked, so the service ends here
                  if (!manualDetectionRunning) {
                    stopService();
                  }
                }
              };
              geofenceAPI.saveMemberRegion(context, Integer.toString(currentMasterRegion.getId()), RegionEvent.Enter, httpCallback);
            }
            // A one-time check in the current region has nothing to report or track
            else if (!manualDetectionRunning) {
              stopService();
            }
          }
          else {
            // Save null as the current region
            GeofenceUtils.saveCurrentRegion(context, null);

            // Report the user's region exit action to the API if a last region exists
            if (lastRegion != null) {
              HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(ModelResult modelResult) {
                  geofenceAPI.logGeofenceProcess("Android Club Exit Success", "Exit", new GeofenceRegion[] { lastRegion }, "");

                  // Stop manual location updates
                  stopManualLocationUpdates();

                  // Shutdown the service
                  stopService();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                  geofenceAPI.logGeofenceProcess("Android Club Exit Failure", "Exit", new GeofenceRegion[] { lastRegion }, "");
                  // Stop manual location updates
                  stopManualLocationUpdates();

                  // Shutdown the service
                  stopService();
                }
              };
              geofenceAPI.saveMemberRegion(context, Integer.toString(lastRegion.getId()), RegionEvent.Exit, httpCallback);
            }
            else {
              // Shutdown the service
              stopService();
            }
          }
        }
      }
    };

    // Is this a one time club area check ?
    if (intent != null && intent.hasExtra(GEOFENCE_ONE_TIME_CLUB_AREA_CHECK)) {
      // Is this demo mode ?
      if (intent.hasExtra(GEOFENCE_DEMO_NOTIFICATION) && intent.getStringExtra(GEOFENCE_DEMO_NOTIFICATION).equalsIgnoreCase("1")) {
        // Create the new handler instance used for the timed demo popup
        Handler handler = new Handler();
        handler.postDelayed(() -> {
          AlertDialog dialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
              .setTitle("Welcome Back to the Club!")
              .setMessage("We're glad to have you back. Enjoy your visit and explore the latest events and offers while you're here!")
              // Listener for the ok button
              .setPositiveButton(getString(R.string.ok), (dialog1, id) -> {
                // Close the dialog
                dialog1.dismiss();
              })
              .setIcon(android.R.drawable.star_big_on)
              .show();

          // Demo mode tracks nothing, so the service ends once the dialog shows
          stopService();
        }, 3500);
      }
      else {
        // Must be set before the check starts so the first location result stops the updates.
        oneTimeCheck = true;
        triggerOneTimeClubAreaCheck();
      }
    }
    else {
      // Extract a GeofencingEvent from the intent
      GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

      String geofencingEventJson = gson.toJson(geofencingEvent);

      // Did we receive an error ?
      if (geofencingEvent.hasError()) {
        geofenceAPI.logGeofenceProcess("Android GeofencingEvent Error", "", null, geofencingEventJson);
        stopService();
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are delivered.
        return START_NOT_STICKY;
      }

      // Get the transition type
      int geofenceTransition = geofencingEvent.getGeofenceTransition();

      // Enter and exit are not trusted directly; both start manual tracking, and the location
      // callback decides the actual region.
      switch (geofenceTransition) {
        case Geofence.GEOFENCE_TRANSITION_ENTER:
        case Geofence.GEOFENCE_TRANSITION_EXIT:
          geofenceAPI.logGeofenceProcess("Android GeofencingEvent Transition", geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Enter" : "Exit", null, geofencingEventJson);
          startManualLocationUpdates();
          break;
        default:
          geofenceAPI.logGeofenceProcess("Android GeofencingEvent Unknown", "", null, geofencingEventJson);
          stopService();
          break;
      }
    }

    return START_NOT_STICKY;
  }

  /**
   * Does nothing while detection is already running. Updates are requested only when fine location
   * is granted; without it the service stops.
   */
  private void startManualLocationUpdates() {
    // If manual detection is already running, return
    if (manualDetectionRunning) {
      return;
    }

    manualDetectionRunning = true;

    // Create new fused location provider client
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // Create the location request settings object
    LocationRequest locationRequest = new LocationRequest()
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
      .setSmallestDisplacement(10)
      .setInterval(10000);

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED) {
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
    }
    else {
      manualDetectionRunning = false;
      stopService();
    }
  }

  /**
   * Can be called even if updates were never started; it removes the callback only when a client
   * and a callback exist.
   */
  private void stopManualLocationUpdates() {
    manualDetectionRunning = false;

    if (fusedLocationClient != null && locationCallback != null) {
      fusedLocationClient.removeLocationUpdates(locationCallback);
    }
  }

  /**
   * stopSelf(startId) only stops the service if startId is the most recent start, so a newer
   * onStartCommand keeps it alive; with no saved id it stops unconditionally.
   */
  private void stopService() {
    geofenceAPI.logGeofenceProcess("Android GeofenceService Stop", "", null, "startId: " + serviceId);
    if (serviceId > 0) {
      stopSelf(serviceId);
    }
    else {
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    // Ensures location updates do not outlive the service.
    stopManualLocationUpdates();

    isServiceRunning = false;
    super.onDestroy();
  }

  // Trigger a one time club area check
  // This is used if we want to launch the service to check if a user's current location is inside a region
  // and act on that information without executing the geofence process
  // If the user is inside a region, the region will be saved as the current region and the API will be called notifying
  // that the user has entered that region
  // If the user is NOT currently in any existing region and a region was previously captured, the current region will be reset
  // and an API call will be sent notifying that the member has exited the region
  private void triggerOneTimeClubAreaCheck() {
    // Used to serialize objects into a JSON string
    Gson gson = new Gson();

    geofenceAPI.logGeofenceProcess("Android OneTimeCheckTriggered", "", null, "");

    // Create new fused location provider client
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // Create the location request settings object
    LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // The one-time check requires background location permission, unlike manual detection, which
    // checks fine location. Without it the service stops.
    if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);

      geofenceAPI.logGeofenceProcess("Android OneTimeCheck RequestLocationUpdates", "", null, gson.toJson(locationRequest));
    }
    else {
      stopService();
    }
  }

  /**
   * Returns the first region of the requested kind, in list order, whose center lies within its
   * radius, so with overlapping regions the earlier one wins. The bound is inclusive: with radius
   * 100 m, a distance of exactly 100 m counts as inside.
   */
  private GeofenceRegion findUserRegion(List<GeofenceRegion> geofenceRegions, Location location, boolean isMasterRegion) {
    if (geofenceRegions == null) {
      return null;
    }

    // Small and master regions are searched separately so the caller can give small regions
    // priority.
    List<GeofenceRegion> filteredRegions = geofenceRegions.stream().filter(r -> r.isMasterRegion() == isMasterRegion).collect(Collectors.toList());

    double currentLatitude = location.getLatitude();
    double currentLongitude = location.getLongitude();

    // Loop through all the given regions
    for (GeofenceRegion r : filteredRegions) {
      // Calculate the distance between region center and user's current position
      float distanceInMeters[] = new float[1];
      Location.distanceBetween(currentLatitude, currentLongitude, r.getCenterLatitude(), r.getCenterLongitude(), distanceInMeters);

      // If the distance is smaller than the region radius, the user is in the region
      if (distanceInMeters[0] <= r.getRadius()) {
        return r;
      }
    }

    return null;
  }

  public static boolean isServiceRunning() {
    return isServiceRunning;
  }

  public static void setIsServiceRunning(boolean isServiceRunning) {
    GeofenceService.isServiceRunning = isServiceRunning;
  }
}
