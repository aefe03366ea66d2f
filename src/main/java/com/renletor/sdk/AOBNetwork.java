/*
 * Reports the carrier name and whether the active network is cellular or Wi-Fi, using system
 * services from AOB.activity(), and converts text to and from percent-encoded URL form. The
 * encoder works on UTF-8 bytes and uses urlEncodingMap to decide which bytes under 128 pass
 * through unchanged. The decoder turns each %XX back into one char and does not regroup bytes.
 */
package com.renletor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

class AOBNetwork
{
  /**
   * Indexed by byte value: a space at index c lets byte c be written as-is, and any other
   * character at that index makes urlEncode escape it.
   */
  static String urlEncodingMap = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx xxxxxx   xx  x          xxxxxxx                          xxxx x                          xxxxx";

  static String carrierName()
  {
    TelephonyManager tm = (TelephonyManager) AOB.activity().getSystemService(Context.TELEPHONY_SERVICE);
    String name = tm.getNetworkOperatorName();
    // An empty operator name is reported as "Unknown", so callers never get an empty string.
    if (name.length() == 0)
      name = "Unknown";
    return name;
  }

  static boolean isConnected()
  {
    return isUsingCellular() || isUsingWiFi();
  }

  static boolean isUsingCellular()
  {
    ConnectivityManager cm = (ConnectivityManager) AOB.activity()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork == null)
      return false;
    int type = activeNetwork.getType();
    // TYPE_MOBILE is 0 and TYPE_WIFI is 1, so every active type numbered 2 or above also counts as
    // cellular; only the Wi-Fi type is left to isUsingWiFi.
    return type == ConnectivityManager.TYPE_MOBILE || 2 <= type;
  }

  static boolean isUsingWiFi()
  {
    ConnectivityManager cm = (ConnectivityManager) AOB.activity()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork == null)
      return false;
    return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static String urlEncode(String data)
  {
    StringBuilder ret = new StringBuilder();
    // Encodes the text's UTF-8 bytes, so characters above 127 become several %XX each.
    byte[] bytes = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    int length = bytes.length;
    for (int i = 0; i < length; ++i)
    {
      int c = bytes[i] & 0xFF;
      // Bytes of 128 and up are always escaped. For example, 200 (0xC8) gives hi 12 and lo 8, so
      // it is written as %C8.
      if (c < 128 && urlEncodingMap.charAt(c) == ' ')
      {
        ret.append((char) c);
      }
      else
      {
        ret.append('%');
        int hi = (c >> 4) & 0x0F;
        if (hi < 10)
          ret.append((char) ('0' + hi));
        else
          ret.append((char) ('A' - 10 + hi));
        int lo = c & 0x0F;
        if (lo < 10)
          ret.append((char) ('0' + lo));
        else
          ret.append((char) ('A' - 10 + lo));
      }
    }
    return ret.toString();
  }

  public static String urlDecode(String data)
  {
    if (data.indexOf('%') == -1)
      return data;
    StringBuilder ret = new StringBuilder();
    int length = data.length();
    for (int i = 0; i < length; ++i)
    {
      char c = data.charAt(i);
      if (c == '%')
      {
        // A '%' too near the end reads the missing digits as '0', so a trailing "%4" becomes char
        // 0x40; the skip of two past the end then just ends the loop.
        char hi = i + 1 < length ? data.charAt(i + 1) : '0';
        char lo = i + 2 < length ? data.charAt(i + 2) : '0';
        int val = hexCharacterToValue(hi);
        val <<= 4;
        val |= hexCharacterToValue(lo);
        // Each escape yields one char from 0 to 255, so a multibyte UTF-8 sequence such as %C8%80
        // decodes to two chars rather than the single character urlEncode started from.
        ret.append((char) val);
        i += 2;
      }
      else
      {
        ret.append(c);
      }
    }
    return ret.toString();
  }

  public static int hexCharacterToValue(char c)
  {
    if ('0' <= c && c <= '9')
    {
      return c - '0';
    }
    if ('A' <= c && c <= 'F')
    {
      return c - 'A' + 10;
    }
    if ('a' <= c && c <= 'f')
    {
      return c - 'a' + 10;
    }
    // Any non-hex character counts as 0, so "%G1" decodes to char 0x01.
    return 0;
  }
}
