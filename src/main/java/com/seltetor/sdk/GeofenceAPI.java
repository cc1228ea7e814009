/*
 * Builds small JSON bodies and posts them to the club API on a shared worker thread, then hands
 * the status and body back on the main thread. The log call discards the answer. Region reports
 * deliver it through HttpCallback, and only 2xx statuses count as success.
 */
package com.seltetor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltetor.R;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.zallania.alv2core.ble.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The club's geofence API. Calls go out in order on one background thread; callbacks run on the
 * main thread. The base URL is the api_base_url setting.
 */
public class GeofenceAPI
{
  /**
   * Static, so every GeofenceAPI instance shares this one thread and all posts run one at a time
   * in the order they were submitted.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final String baseUrl;
  private final Gson gson = new Gson();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public GeofenceAPI(Context context)
  {
    // Paths are appended with no separator, so this value must end with a slash.
    baseUrl = context.getString(R.string.api_base_url);
  }

  // Logs a step of the geofence process; the answer is not needed
  public void logGeofenceProcess(String process, String action, GeofenceRegion[] regions, String data)
  {
    JsonObject body = new JsonObject();
    body.addProperty("process", process);
    body.addProperty("action", action);
    body.add("regions", gson.toJsonTree(regions));
    body.addProperty("data", data);
    // A null callback means the request still goes out, but its outcome is never read.
    post("geofence/log", body, null);
  }

  // Reports the member's enter or exit of a region
  public void saveMemberRegion(Context context, String regionId, RegionEvent event, HttpCallback callback)
  {
    JsonObject body = new JsonObject();
    body.addProperty("regionId", regionId);
    // event.name() puts the constant's own text in the body, e.g. "Enter".
    body.addProperty("event", event.name());
    post("member/region", body, callback);
  }

  private void post(String path, JsonObject body, HttpCallback callback)
  {
    executor.execute(() -> {
      int status;
      String text;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        status = connection.getResponseCode();
        // For statuses of 400 and above the body is read from the error stream, because the input
        // stream would throw.
        text = Utility.readStringStream(status < 400 ? connection.getInputStream() : connection.getErrorStream());
      }
      catch (IOException e) {
        // -1 marks a request that never got an HTTP status. String.valueOf keeps the text non-null
        // even when the exception has no message.
        status = -1;
        text = String.valueOf(e.getMessage());
      }
      if (callback != null) {
        final int code = status;
        final String answer = text;
        mainHandler.post(() -> {
          // Only a 2xx status is parsed as ModelResult; a 3xx or 4xx reaches onFailure with its
          // raw body.
          if (code >= 200 && code < 300) {
            callback.onSuccess(gson.fromJson(answer, ModelResult.class));
          }
          else {
            callback.onFailure(code, answer);
          }
        });
      }
    });
  }
}
