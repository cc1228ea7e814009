/*
 * Publishes the current activity in a static field between onCreate and onDestroy.
 */
package com.seltetor.fragments;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's main screen. mainActivityInstance is the one showing, so that services can open a
 * dialog over it.
 */
public class MainActivity extends Activity
{
  public static MainActivity mainActivityInstance = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mainActivityInstance = this;
  }

  @Override
  protected void onDestroy()
  {
    // Cleared only if the field still holds this instance, so a newer activity created before this
    // one is destroyed stays published.
    if (mainActivityInstance == this) {
      mainActivityInstance = null;
    }
    super.onDestroy();
  }
}
