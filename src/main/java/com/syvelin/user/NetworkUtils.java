/*
 * Gathers device, package and connectivity facts and turns them into a map of request headers. The
 * connectivity helpers read the active network again through getNetworkInfo on every call. The
 * version code, device IDs and MAC address are cached in static fields after their first lookup.
 * getHeaders builds its map once from these cached values, passing the IMEI and MAC through
 * encode, and then refreshes the network, time, user ID and cookie entries on every call. encode
 * and decode replace single ASCII bytes through two fixed lookup tables and leave any other byte
 * as it is.
 */
package com.syvelin.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

public class NetworkUtils {

    /**
     * Returns null both when no network is active and when the service lookup or call throws, so
     * every helper below treats null as offline.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        android.net.NetworkInfo info = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivity.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        return info;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only a connected network counts, so a Wi-Fi network that is present but not connected
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    public static boolean isMobileNetAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Gives the platform type name, such as WIFI or MOBILE, for a connected network, or the
        // literal NONE otherwise; getHeaders sends this value as X-Network.
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    /**
     * -1 marks the code as not yet read; a failed lookup leaves it at -1, so the next call tries
     * again.
     */
    private static int versionCode = -1;

    public static int getVersionCode(Context context) {
        if (versionCode == -1) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    /**
     * Once set, this value is returned for the rest of the process, including when it holds the
     * generated substitute below.
     */
    private static String imei = null;
    public static String getIMEI(Context context) {
        if (imei == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (deviceId != null) {
                deviceId = deviceId.toUpperCase();
            }
            // When the telephony ID is null or empty, a substitute is built from "KY", the device
            // model, the serial where the SDK is above FROYO, and a random long in hex; for a
            // model "Pixel 5" the result starts "KYPixelz5" after spaces become "z". The random
            // part is seeded with the current time, so the substitute stays the same only while it
            // is cached in this process.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "KY" + Build.MODEL;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    deviceId += Build.SERIAL;
                }
                deviceId += Long.toHexString(new Random(System.currentTimeMillis()).nextLong());
                deviceId = deviceId.replace(" ", "z");
            }
            imei = deviceId;
        }
        return imei;
    }

    /**
     * Unlike the other caches, an empty result is not reused: if no MAC was read, the next call
     * queries WifiManager again.
     */
    private static String mac = null;
    public static String getMAC(Context context) {
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        String macAddress = "";
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (manager != null && manager.getConnectionInfo() != null) {
                macAddress = manager.getConnectionInfo().getMacAddress();
                if (macAddress != null) {
                    // Normalises to uppercase with colon separators removed, so aa:bb:cc:dd:ee:ff
                    // becomes AABBCCDDEEFF.
                    macAddress = macAddress.toUpperCase().replaceAll(":", "");
                    // The dot is escaped because replaceAll takes a regex, where a bare dot would
                    // match and delete every character.
                    macAddress = macAddress.replaceAll("\\.", "");
                }
            }
        } catch (Exception e) {
        }
        mac = macAddress;
        return mac;
    }
    
    /**
     * Telephony ID followed by the normalised MAC, built on the first call and then reused.
     */
    private static String devID = null;
    public static String getDevID(Context context) {
        if (devID != null) {
            return devID;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        String macAddress = "";
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (manager != null && manager.getConnectionInfo() != null) {
                macAddress = manager.getConnectionInfo().getMacAddress();
                if (macAddress != null) {
                    macAddress = macAddress.toUpperCase().replaceAll(":", "");
                    macAddress = macAddress.replaceAll("\\.", "");
                }
            }
        } catch (Exception e) {
        }
        if (deviceId != null) {
            deviceId = deviceId.toUpperCase();
        }
        // A null part counts as empty, so an ID "a1b2" and MAC AABBCCDDEEFF give
        // "A1B2AABBCCDDEEFF".
        devID = (deviceId != null ? deviceId : "") + (macAddress != null ? macAddress : "");
        // The random substitute, built by the same rule as in getIMEI, is used only when both the
        // ID and the MAC are missing.
        if (TextUtils.isEmpty(devID)) {
            devID = "KY" + Build.MODEL;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                devID += Build.SERIAL;
            }
            devID += Long.toHexString(new Random(System.currentTimeMillis()).nextLong());
            devID = devID.replace(" ", "z");
        }
        return devID;
    }
    
    /**
     * Returns null when the ZAPYA_CHANNEL key is absent or when any step throws, including when
     * the application has no meta-data bundle.
     */
    public static String getZapyaChannel(Context context) {
        String channel = null;
        final String packageName = context.getPackageName();
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            channel = bundle.getString("ZAPYA_CHANNEL");
        } catch (final Exception e) {
        }
        return channel;
    }

    /**
     * 10000 survives only if the lookup throws; a bundle without ZAPYA_VERSION makes getInt return
     * 0 instead.
     */
    public static int getZapyaVerion(Context context) {
        int version = 10000;
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            version = info.metaData.getInt("ZAPYA_VERSION");
        }
        catch (Throwable e) {
            // The concatenation turns a null message into the text "null".
            Log.w("Oswin", "" + e.getMessage());
        }
        return version;
    }
    /**
     * Built once and then changed in place by every getHeaders call, so all callers share one map
     * instance.
     */
    private static HashMap headers;

    /**
     * Each call overwrites X-Network, X-Date and X-UserId, which may be set to null. X-CK is
     * written only when the current user has a non-empty cookie and is never removed, so otherwise
     * an earlier value stays in the map.
     */
    public static HashMap getHeaders(Context context) {
        if (headers == null) {
            HashMap map = new HashMap();
            // Only X-MI and X-CM are passed through encode; the other identity entries go out as
            // plain strings, and X-CHN may be null.
            map.put("X-MI", encode(getIMEI(context)));
            map.put("X-CM", encode(getMAC(context)));
            // A failed version lookup shows up here as "-1".
            map.put("X-VC", getVersionCode(context) + "");
            map.put("X-ZV", getZapyaVerion(context) + "");
            map.put("X-CHN", getZapyaChannel(context));
            map.put("X-UUID", DmPhoneUtil.getImei());
            map.put("X-APP", "3");
            map.put("X-PID", "0");
            headers = map;
        }
        // These entries change between calls, so they are written on every call, including when
        // the map is reused.
        headers.put("X-Network", getNetworkType(context));
        headers.put("X-Date", String.valueOf(System.currentTimeMillis()));
        DmUser user = DmLocalUserManager.getInstance().getLocalUser();
        String uid = user != null ? user.userId : null;
        headers.put("X-UserId", uid);
        user = DmLocalUserManager.getInstance().getLocalUser();
        if (user != null && !TextUtils.isEmpty(user.cookie)) {
            headers.put("X-CK", user.cookie);
        }
        return headers;
    }

    /**
     * Indexed by the byte value of an input character, where an entry of 0 means the byte has no
     * substitute and is copied unchanged. Only digits and ASCII letters get non-zero entries.
     */
    private static final byte[] ENCODE_TABLE = new byte[256];

    static {
        ENCODE_TABLE['0'] = 'K';
        ENCODE_TABLE['1'] = 'T';
        ENCODE_TABLE['2'] = 'I';
        ENCODE_TABLE['3'] = 'S';
        ENCODE_TABLE['4'] = 'm';
        ENCODE_TABLE['5'] = 'C';
        ENCODE_TABLE['6'] = 'j';
        ENCODE_TABLE['7'] = 'n';
        ENCODE_TABLE['8'] = 'l';
        ENCODE_TABLE['9'] = '5';
        ENCODE_TABLE['A'] = 'P';
        ENCODE_TABLE['B'] = 'Y';
        ENCODE_TABLE['C'] = '7';
        ENCODE_TABLE['D'] = 'G';
        ENCODE_TABLE['E'] = 'h';
        ENCODE_TABLE['F'] = 'o';
        ENCODE_TABLE['G'] = 'p';
        ENCODE_TABLE['H'] = 'z';
        ENCODE_TABLE['I'] = 'O';
        ENCODE_TABLE['J'] = 'r';
        ENCODE_TABLE['K'] = 'q';
        ENCODE_TABLE['L'] = 'e';
        ENCODE_TABLE['M'] = 'L';
        ENCODE_TABLE['N'] = 'b';
        ENCODE_TABLE['O'] = 'W';
        ENCODE_TABLE['P'] = '3';
        ENCODE_TABLE['Q'] = '6';
        ENCODE_TABLE['R'] = '8';
        ENCODE_TABLE['S'] = 's';
        ENCODE_TABLE['T'] = 'f';
        ENCODE_TABLE['U'] = '4';
        ENCODE_TABLE['V'] = 'y';
        ENCODE_TABLE['W'] = 'w';
        ENCODE_TABLE['X'] = 'F';
        ENCODE_TABLE['Y'] = 'Z';
        ENCODE_TABLE['Z'] = 't';
        ENCODE_TABLE['a'] = '9';
        ENCODE_TABLE['b'] = 'k';
        ENCODE_TABLE['c'] = 'A';
        ENCODE_TABLE['d'] = 'X';
        ENCODE_TABLE['e'] = 'B';
        ENCODE_TABLE['f'] = 'D';
        ENCODE_TABLE['g'] = 'd';
        ENCODE_TABLE['h'] = 'U';
        ENCODE_TABLE['i'] = 'Q';
        ENCODE_TABLE['j'] = '0';
        ENCODE_TABLE['k'] = '2';
        ENCODE_TABLE['l'] = 'a';
        ENCODE_TABLE['m'] = 'x';
        ENCODE_TABLE['n'] = 'i';
        ENCODE_TABLE['o'] = 'V';
        ENCODE_TABLE['p'] = 'R';
        ENCODE_TABLE['q'] = 'M';
        ENCODE_TABLE['r'] = 'J';
        ENCODE_TABLE['s'] = 'N';
        ENCODE_TABLE['t'] = 'H';
        ENCODE_TABLE['u'] = 'c';
        ENCODE_TABLE['v'] = 'v';
        ENCODE_TABLE['w'] = 'g';
        ENCODE_TABLE['x'] = '1';
        ENCODE_TABLE['y'] = 'u';
        ENCODE_TABLE['z'] = 'E';
    }

    /**
     * Same layout as ENCODE_TABLE and used by decode; again only digits and ASCII letters get
     * non-zero entries.
     */
    private static final byte[] DECODE_TABLE = new byte[256];

    static {
        DECODE_TABLE['0'] = 'j';
        DECODE_TABLE['1'] = 'x';
        DECODE_TABLE['2'] = 'k';
        DECODE_TABLE['3'] = 'P';
        DECODE_TABLE['4'] = 'U';
        DECODE_TABLE['5'] = '9';
        DECODE_TABLE['6'] = 'Q';
        DECODE_TABLE['7'] = 'C';
        DECODE_TABLE['8'] = 'R';
        DECODE_TABLE['9'] = 'a';
        DECODE_TABLE['A'] = 'c';
        DECODE_TABLE['B'] = 'e';
        DECODE_TABLE['C'] = '5';
        DECODE_TABLE['D'] = 'f';
        DECODE_TABLE['E'] = 'z';
        DECODE_TABLE['F'] = 'X';
        DECODE_TABLE['G'] = 'D';
        DECODE_TABLE['H'] = 't';
        DECODE_TABLE['I'] = '2';
        DECODE_TABLE['J'] = 'r';
        DECODE_TABLE['K'] = '0';
        DECODE_TABLE['L'] = 'M';
        DECODE_TABLE['M'] = 'q';
        DECODE_TABLE['N'] = 's';
        DECODE_TABLE['O'] = 'I';
        DECODE_TABLE['P'] = 'A';
        DECODE_TABLE['Q'] = 'i';
        DECODE_TABLE['R'] = 'p';
        DECODE_TABLE['S'] = '3';
        DECODE_TABLE['T'] = '1';
        DECODE_TABLE['U'] = 'h';
        DECODE_TABLE['V'] = 'o';
        DECODE_TABLE['W'] = 'O';
        DECODE_TABLE['X'] = 'd';
        DECODE_TABLE['Y'] = 'B';
        DECODE_TABLE['Z'] = 'Y';
        DECODE_TABLE['a'] = 'l';
        DECODE_TABLE['b'] = 'N';
        DECODE_TABLE['c'] = 'u';
        DECODE_TABLE['d'] = 'g';
        DECODE_TABLE['e'] = 'L';
        DECODE_TABLE['f'] = 'T';
        DECODE_TABLE['g'] = 'w';
        DECODE_TABLE['h'] = 'E';
        DECODE_TABLE['i'] = 'n';
        DECODE_TABLE['j'] = '6';
        DECODE_TABLE['k'] = 'b';
        DECODE_TABLE['l'] = '8';
        DECODE_TABLE['m'] = '4';
        DECODE_TABLE['n'] = '7';
        DECODE_TABLE['o'] = 'F';
        DECODE_TABLE['p'] = 'G';
        DECODE_TABLE['q'] = 'K';
        DECODE_TABLE['r'] = 'J';
        DECODE_TABLE['s'] = 'S';
        DECODE_TABLE['t'] = 'Z';
        DECODE_TABLE['u'] = 'y';
        DECODE_TABLE['v'] = 'v';
        DECODE_TABLE['w'] = 'W';
        DECODE_TABLE['x'] = 'm';
        DECODE_TABLE['y'] = 'V';
        DECODE_TABLE['z'] = 'H';
    }

    /**
     * Maps each byte of str, in the platform default charset, through ENCODE_TABLE, so the output
     * has as many bytes as the input. Null or empty input is returned as it is.
     */
    public static String encode(String str) {
        if (!TextUtils.isEmpty(str)) {
            final byte[] bb = str.getBytes();
            final byte[] outb = new byte[bb.length];
            for (int i = 0; i < bb.length; i++) {
                // The high bit is tested first because Java bytes are signed, so a non-ASCII byte
                // such as 0xC3 is negative and would index the table out of bounds. Such bytes
                // pass through unchanged, and so do ASCII bytes with no entry, such as ':' or '-'.
                if ((bb[i] & 0x80) != 0 || (ENCODE_TABLE[bb[i]]) == 0) {
                    outb[i] = bb[i];
                } else {
                    outb[i] = ENCODE_TABLE[bb[i]];
                }
            }
            str = new String(outb);
        }
        return str;
    }

    /**
     * Works like encode but uses DECODE_TABLE and has no empty check, so an empty string simply
     * gives an empty string.
     */
    public static String decode(String str) {
        final byte[] bb = str.getBytes();
        final byte[] outb = new byte[bb.length];
        for (int i = 0; i < bb.length; i++) {
            if ((bb[i] & 0x80) != 0 || (DECODE_TABLE[bb[i]]) == 0) {
                outb[i] = bb[i];
            } else {
                outb[i] = DECODE_TABLE[bb[i]];
            }
        }
        return new String(outb);
    }
}
