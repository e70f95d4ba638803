/*
 * Compares dotted version strings and reads the running package's version code, version name and
 * "RALLERO_CHANNEL" manifest meta-data. Each package lookup logs a failure and returns 0 or null
 * instead of throwing.
 */
package com.syvelin.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meldevik.log.DmLog;

import java.util.regex.Pattern;

public class DmUtilVersion {
  public static final String TAG = "DmUtilVersion";
  private final static String MANIFEST_META_DATA_CHANNEL = "RALLERO_CHANNEL";

  /**
   * Pads every part to width 4 and compares the strings. For "1.9" against "1.10", "   1   9" and
   * "   1  10" first differ at index 6, where a space sorts before '1', so the result is true.
   * Equal versions give false, and "1.0" against "1.0.1" gives true because the longer string
   * shares the prefix.
   */
  public static boolean isIncreasing(String current, String latest) {
    current = normalisedVersion(current, ".", 4);
    latest = normalisedVersion(latest, ".", 4);
    if (latest.compareTo(current) > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pattern.LITERAL makes "." split on a dot rather than match any character. "%4s" pads each part
   * on the left with spaces, and a part longer than maxWidth is kept whole, so "12345" outranks
   * "9999" only through its first character.
   */
  public static String normalisedVersion(String version, String sep, int maxWidth) {
    String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
    StringBuilder sb = new StringBuilder();
    for (String s : split) {
      sb.append(String.format("%" + maxWidth + 's', s));
    }
    return sb.toString();
  }

  public static int getZapyaVersionCode(Context context) {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo;
    int versionCode = 0;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      DmLog.d(TAG, e.getMessage());
    }
    return versionCode;
  }

  public static String getZapyaVersionName(Context context) {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo;
    String versionName = null;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      DmLog.d(TAG, e.getMessage());
    }
    return versionName;
  }

  public static String getZapyaChannel(Context context) {
    final String pkgName = context.getPackageName();
    ApplicationInfo info;
    String channel = null;
    try {
      info =
          context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
      // metaData is null when the manifest has no meta-data; the resulting exception is caught and
      // the method returns null. A missing key also gives null.
      channel = info.metaData.getString(MANIFEST_META_DATA_CHANNEL);
    } catch (Exception e) {
      DmLog.w(TAG, e.getMessage());
    }
    return channel;
  }

}
