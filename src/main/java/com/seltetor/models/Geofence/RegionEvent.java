/*
 * The constant's name is sent as the event text, "Enter" or "Exit".
 */
package com.seltetor.models.Geofence;

/**
 * A member's region action, as reported to the API.
 */
public enum RegionEvent
{
  Enter,
  Exit
}
