/*
 * Receives the outcome of a GeofenceAPI post; one of the two methods runs per request.
 */
package com.seltetor.sdk;

/**
 * Result of an API call, delivered on the main thread. errorCode is the HTTP status, or -1 when
 * no answer came.
 */
public interface HttpCallback
{
  void onSuccess(ModelResult modelResult);

  void onFailure(int errorCode, String errorMessage);
}
