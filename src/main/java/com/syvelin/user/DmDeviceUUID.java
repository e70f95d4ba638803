/*
 * Produces a per-device identifier string made of a UUID plus a six-digit random suffix, computed
 * once per process and cached in static fields. On first use it looks in private shared
 * preferences, then in three hidden files on external storage, and only if all of those fail
 * derives a UUID from ANDROID_ID, the telephony device ID or a hash of device properties. A value
 * taken from a file or newly derived is written to the preferences and to all three files, so
 * later runs can find it without the preferences. The files hold Base64-encrypted JSON tagged with
 * a device check string, and a file whose tag differs from the current device's is ignored.
 */
package com.syvelin.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldevik.log.DmLog;
import com.rallero.video.file.FileStreamFactory;
import com.rallero.video.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DmDeviceUUID {
	protected static final String PREFS_FILE = "device_id2.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String PREFS_DEVICE_RAN = "device_ran";
	
	/**
	 * Shared by initUuid, readFile and writeToFile; null until initUuid assigns it.
	 */
	private static UUID uuid;
	/**
	 * Random suffix in 100000..999998 when generated here; 0 if the preferences hold no suffix.
	 */
	private static int ran;
	private static boolean RALLERO_VERSION = true;
	
	/**
	 * Cached final result; once set, getUUID returns it without touching uuid or ran again.
	 */
	private static String uuidString = null;
	
	/**
	 * The three mirror files; they are read in this order and all are rewritten with the same
	 * content.
	 */
	private final static String PLACE_1 = Environment.getExternalStorageDirectory().toString() + "/.zm";
	private final static String PLACE_2 = Environment.getExternalStorageDirectory().toString() + "/Android/.im";
	private final static String PLACE_3 = Environment.getExternalStorageDirectory().toString() + "/zapya/.cache/.im";
	
	/**
	 * The result is the UUID text, a dash and the suffix, e.g. uuid
	 * 123e4567-e89b-12d3-a456-426614174000 with ran 482913 gives
	 * 123e4567-e89b-12d3-a456-426614174000-482913. Being synchronized, the first caller does all
	 * the preference and file I/O while others wait.
	 */
	public static synchronized String getUUID(Context context) {

		if (uuidString != null)
			return uuidString;

		if (uuid == null){
			initUuid(context);
		}
		
		uuidString = uuid.toString()+"-"+ran;
		DmLog.i("Rowan", "device uuid:" + uuidString);
		return uuidString;
	}
	
	/**
	 * The class lock is the one getUUID already holds, so taking it again here is re-entrant.
	 */
	private static void initUuid(Context context){
		if (uuid == null) {
			synchronized (DmDeviceUUID.class){
				if (uuid == null){
					// Creates the parent directory of PLACE_3 so writeFile can create that file.
					File fileCache = FileUtils.getFile(Environment.getExternalStorageDirectory().toString() + "/zapya/.cache");
					
					if(!fileCache.exists()) {
						fileCache.mkdirs();
					}
					
					final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);
					// Read before the branch, so with a stored id the stored suffix is used as is,
					// even when it is 0.
					ran = prefs.getInt(PREFS_DEVICE_RAN, 0);
					
					if (!TextUtils.isEmpty(id)) {
						// Use the ids previously computed and stored in the prefs file
						uuid = UUID.fromString(id);
					}else{
						// success starts false, so the first readFile always runs and each later
						// one runs only while earlier ones failed; a successful readFile has
						// already set uuid and ran and written them back.
						boolean success = false;
						//if there is no any cache
						String deviceInfo = getDeviceInfoForCheck(context);
						if(!success)
							success = readFile(PLACE_1, context, deviceInfo);
						if(!success)
							success = readFile(PLACE_2, context, deviceInfo);
						if(!success)
							success = readFile(PLACE_3, context, deviceInfo);
				
						if(!success){
							final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
							try {
								// An empty ANDROID_ID or this fixed value falls through to the
								// telephony device ID, then to generateDeviceUuid.
								if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId))
									uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
								else {
									TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
									String deviceId = tm.getDeviceId();
									if(deviceId != null){
										// Use the device ID
										uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
									}
									else{
										uuid = generateDeviceUuid(context);
									}
								}
							} catch (UnsupportedEncodingException e) {
								if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId))
									uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
								else {
									TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
									String deviceId = tm.getDeviceId();
									if(deviceId != null){
										// Use the device ID
										uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());
									}
									else{
										uuid = generateDeviceUuid(context);
									}
								}
							}
							
							// nextInt(899999) yields 0..899998, so the suffix is 100000..999998,
							// always six digits and above readFile's lower bound.
							ran = new Random(System.currentTimeMillis()).nextInt(899999) + 100000;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(PREFS_DEVICE_RAN, ran);
							editor.putString(PREFS_DEVICE_ID, uuid.toString());
							editor.commit();
							
							writeToFile(deviceInfo);
						}
						 
					}
				}
			}
		}
	}
	
	/**
	 * Serializes the current static uuid and ran, so both must be set first; the suffix goes under
	 * "r" and "p", but readFile reads only "r". A JSONException only prints a trace and the
	 * partial object is still written.
	 */
	private static void writeToFile(String deviceInfo){
		JSONObject object = new JSONObject();
		try {
			object.put("u", uuid.toString());
			object.put("nd", deviceInfo);
			object.put("r", ran);
			object.put("p", ran);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String encoded = DmSecureUtil.encryptB64(object.toString());
		
		writeFile(PLACE_1, encoded);
		writeFile(PLACE_2, encoded);
		writeFile(PLACE_3, encoded);
	}
	
	/**
	 * Overwrites the file (append false) with default-charset bytes; I/O errors are printed and
	 * swallowed, so one unwritable place does not stop the others.
	 */
	private static void writeFile(String path, String encoded){
		if(path != null){
			File deviceIdFile = FileUtils.getFile(path);
			FileOutputStream writer = null;
			
			try{
				writer = FileStreamFactory.openOutputStream(deviceIdFile, false);
				writer.write(encoded.getBytes());
			}
			catch(IOException e){
				e.printStackTrace();
			}
			finally{
				try {
					if(writer != null)
						writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only when the file decrypts to JSON whose "nd" matches or is absent, whose "u" parses
	 * as a UUID and whose "r" is at least 100000; it then stores both in preferences and rewrites
	 * all three files so they agree. Any exception, such as a missing file or bad content, yields
	 * false.
	 */
	private static boolean readFile(String path, Context context, String deviceInfo){
		boolean result = false;
		if (path != null) {
			File deviceIdFile = FileUtils.getFile(path);
			byte[] bytes = new byte[(int) deviceIdFile.length()];
			FileInputStream reader = null;
		
			try{
				reader = new FileInputStream(deviceIdFile);
				reader.read(bytes);
				String content = new String(bytes);
				
				if(!TextUtils.isEmpty(content)){
					content = DmSecureUtil.decryptB64(content);
					
					JSONObject jsonObject = new JSONObject(content);
					String info = jsonObject.optString("nd");
					// An empty or missing "nd" is accepted; only a different non-empty value
					// rejects the file.
					if(!TextUtils.isEmpty(info) && !deviceInfo.equals(info)){
						Log.i("Rowan", "device info changed, sdcard maybe moved to other phone");
						return false;
					}
					
					// uuid and ran are assigned before the suffix check, so a rejected file can
					// leave them set; initUuid's fallback branch then overwrites both.
					uuid = UUID.fromString(jsonObject.optString("u"));
					ran = jsonObject.optInt("r");
					
					if(ran < 100000)
						return false;
					
					Log.i("Rowan", "get uuid from sdcard:" + uuid + "-" + ran);
					if(uuid != null){
						SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt(PREFS_DEVICE_RAN, ran);
						editor.putString(PREFS_DEVICE_ID, uuid.toString());
						editor.commit();
						
						writeToFile(deviceInfo);
						
						result = true;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				try {
					if(reader != null)
						reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Concatenates brand, manufacturer, model, serial (empty below Gingerbread) and ANDROID_ID,
	 * then a screen value; a change in any of these makes stored files look like another device's.
	 */
	private static String getDeviceInfoForCheck(Context context){
		String serial = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			serial = Build.SERIAL;
		}
		
		String checkString =  Build.BRAND +
				Build.MANUFACTURER +
				Build.MODEL +
				serial +
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		DisplayMetrics metrics = new DisplayMetrics();
		metrics = context.getResources().getDisplayMetrics();
		
		// The parentheses make int plus float add numerically before appending, so width 1080 and
		// density 3.0 append "1083.0".
		checkString += (metrics.widthPixels + metrics.density);
		
		return checkString;
	}
	
	/**
     * Get a formatted string that contains device information
     */
    public static String getDeviceInfo(boolean isTab, Context context) {
    	// isTab true puts tabs between fields and also appends locale, network operator, phone
    	// type and Android release; false joins fewer fields with no separator, the form
    	// generateDeviceUuid hashes.
    	String tab = "";
    	
    	if(isTab)
    		tab = "\t";
    	
    	String serial = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			serial = Build.SERIAL;
		}
    	String deviceInfo = 
				Build.BOARD + tab +
 				Build.BRAND + tab +
				Build.CPU_ABI + tab +
				Build.DEVICE + tab +
				Build.DISPLAY + tab +
				Build.FINGERPRINT + tab +
				Build.HOST + tab +
				Build.ID + tab +
				Build.MANUFACTURER + tab +
				Build.MODEL + tab +
				Build.PRODUCT + tab +
				Build.TAGS + tab + 
				Build.TYPE + tab +
				Build.USER + tab +
				serial + tab +
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	metrics = context.getResources().getDisplayMetrics();
    	
    	// The leading tab string makes this concatenation, not addition: with isTab false, 1080,
    	// 1920 and 3.0 append "108019203.0".
    	deviceInfo += (tab + metrics.widthPixels
    					+ tab + metrics.heightPixels
    					+ tab + metrics.density);
    	
    	if(isTab){
	    	Configuration conf = context.getResources().getConfiguration();  
	    	Locale loc = conf.locale;  
	    	deviceInfo += (tab + loc.getCountry()
	    					+ tab + loc.getLanguage());
	    	
	    	//Telephone
	    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	deviceInfo += (tab + telephonyManager.getNetworkOperator() + tab + telephonyManager.getPhoneType());
	    	
	    	deviceInfo += (tab + "Android " + Build.VERSION.RELEASE);
    	}
		
        return deviceInfo;
    }
	
	/**
	 * Uses a random UUID only when device ID, ANDROID_ID and MAC are all empty; otherwise the
	 * name-based UUID of their concatenation with getDeviceInfo(false) is the same for the same
	 * inputs, and null parts concatenate as "null".
	 */
	private static UUID generateDeviceUuid(Context context){
		String deviceInfo = getDeviceInfo(false, context);
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = manager.getDeviceId();
		
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		final WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
		String macAddress = wm.getConnectionInfo().getMacAddress();
		
		UUID uuid;
		if(TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(androidId) && TextUtils.isEmpty(macAddress))
			uuid = UUID.randomUUID();
		else{
			String uuidString = deviceInfo + deviceId + androidId + macAddress;
			uuid = UUID.nameUUIDFromBytes(uuidString.getBytes()); 
		}
		
		return uuid;
	}
	
	private UUID getDeviceUuid(){
		return uuid;
	}
	
}
