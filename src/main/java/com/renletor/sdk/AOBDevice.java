package com.renletor.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Facts about the device, read through the host activity (AOB.activity()).
 */
class AOBDevice
{
  static String model()
  {
    return Build.MODEL;
  }

  static String osVersion()
  {
    return Build.VERSION.RELEASE;
  }

  static String manufacturer()
  {
    return Build.MANUFACTURER;
  }

  /** The ISO country code of the device's locale, e.g. "US" */
  static String country()
  {
    return Locale.getDefault().getCountry();
  }

  static String userAgent()
  {
    try
    {
      return WebSettings.getDefaultUserAgent(AOB.activity());
    }
    catch (RuntimeException e)
    {
      return System.getProperty("http.agent", "");
    }
  }

  static String androidId()
  {
    String id = Settings.Secure.getString(AOB.activity().getContentResolver(), Settings.Secure.ANDROID_ID);
    return id == null ? "" : id;
  }

  /** Apps cannot read a hardware id (IMEI) on current Android: always empty */
  static String deviceId()
  {
    return "";
  }

  static boolean isTablet()
  {
    int size = AOB.activity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /** The width of the whole display in pixels, system bars included */
  static int trueDisplayWidth()
  {
    return realMetrics().widthPixels;
  }

  static int trueDisplayHeight()
  {
    return realMetrics().heightPixels;
  }

  static int dpi()
  {
    return AOB.activity().getResources().getDisplayMetrics().densityDpi;
  }

  /** dp in pixels, rounded */
  static int pixels(double dp)
  {
    return (int) Math.round(dp * AOB.activity().getResources().getDisplayMetrics().density);
  }

  private static DisplayMetrics realMetrics()
  {
    Activity activity = AOB.activity();
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    return metrics;
  }
}
