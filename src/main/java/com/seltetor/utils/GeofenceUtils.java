/*
 * Serialises regions with Gson into one private preferences file, using one string key for the
 * region list and one for the current region.
 */
package com.seltetor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Geofence.GeofenceRegion;

import java.util.List;

/**
 * Keeps the club's regions and the member's current region as JSON in SharedPreferences.
 */
public class GeofenceUtils
{
  private static final String PREFS = "geofence";
  private static final String REGIONS = "geofenceRegions";
  private static final String CURRENT_REGION = "currentRegion";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static List<GeofenceRegion> getGeofenceRegions(Context context) {
    // Gson returns null for a null string, so this returns null until regions have been saved
    // once.
    return new Gson().fromJson(prefs(context).getString(REGIONS, null), new TypeToken<List<GeofenceRegion>>() {}.getType());
  }

  public static void saveGeofenceRegions(Context context, List<GeofenceRegion> regions) {
    prefs(context).edit().putString(REGIONS, new Gson().toJson(regions)).apply();
  }

  // Null when the member is in no region
  public static GeofenceRegion getCurrentRegion(Context context) {
    return new Gson().fromJson(prefs(context).getString(CURRENT_REGION, null), GeofenceRegion.class);
  }

  public static void saveCurrentRegion(Context context, GeofenceRegion region) {
    // Putting null removes the key, so getCurrentRegion then returns null. apply updates the
    // in-memory copy at once and writes to disk later.
    prefs(context).edit().putString(CURRENT_REGION, region == null ? null : new Gson().toJson(region)).apply();
  }
}
