/*
 * Static helpers for device identity, network state, display metrics, locale, preferences and
 * contacts, most of which use the global context from DmGlobalStates. getImei builds an identifier
 * from a cached value, from the device id plus MAC, or from a random fallback, and stores it
 * through DmGlobalStates.setLocalImei so later calls reuse it; getMacAddr caches the Wi-Fi MAC the
 * same way. The network checks share getNetworkInfo, which returns null when the context, the
 * service or an active network is missing, and each check treats null as not connected.
 */
package com.syvelin.user;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class DmPhoneUtil{

	public static final String SLASH = "/";
	private static final String TAG = DmPhoneUtil.class.getSimpleName();
	
	public static int getSimState(){
		TelephonyManager telephonyManager = (TelephonyManager) DmGlobalStates
				.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimState();
	}
	
	public static String getDevImei() {
		TelephonyManager tm = (TelephonyManager) DmGlobalStates.getContext().getSystemService(Context.TELEPHONY_SERVICE);    
		return tm.getDeviceId();
	}
	
	public static String getDevMac() {
		return getMacAddr();
	}
	
	/**
	 * Get IMEI in order by IMEI code, the local random code, and the wireless Mac Address.
	 * 
	 * 1 IMEI Code:从 IMEI-code 获取
	 * 2 随机码 ： 如果第一步失败，则使用设备的型号信息＋短时间随机数固定下来作为本机唯一标识；
	 * 3 MAC地址 ：将第一步的 IMEI号与MAC地址结合作为imei码提交给服务器。
	 * @return
	 */
	public static String getImei() {
	    // A cached non-empty value is returned unchanged.
	    String imei = DmGlobalStates.getLocalImei();
	    if (TextUtils.isEmpty(imei)) {
	            TelephonyManager tm = (TelephonyManager) DmGlobalStates.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	            imei = tm.getDeviceId();
	            String macAddr = getMacAddr();
	            // The device id is upper-cased; a null id becomes "" so that the concatenation
	            // below still works.
	            imei = imei != null ? imei.toUpperCase() : "";
	            // Stored only when at least one part is non-empty, e.g. device id "abc" and MAC
	            // "0011AA" give "ABC0011AA".
	            if (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(macAddr)) {
	                imei +=macAddr;
	                DmGlobalStates.setLocalImei(imei);
	            }
	    }
	
	    // When both parts are empty: "KY" + model + serial (on API above 8) + the hex of a
	    // time-seeded random long, with spaces replaced by 'z'; it is saved so later calls return
	    // the same value.
	    if (TextUtils.isEmpty(imei)) {
	        imei = "KY"+Build.MODEL;
	        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
	            imei += Build.SERIAL;
	        }
	        Random r = new Random(System.currentTimeMillis());//小概率重复
	        long srand = r.nextLong();
	        imei += Long.toHexString(srand);
	        imei = imei.replace(" ", "z");
	        DmGlobalStates.setLocalImei(imei);//记录新的值
	    }
	    return imei;
	}
	
	/**
	 * Get mac address
	 * 
	 * @return mac address 
	 */
	public static String getMacAddr() {
	    String macAddr = DmGlobalStates.getLocalMac();
	    // Null means nothing is cached yet; an empty result is not cached, so a later call asks
	    // the Wi-Fi service again.
	    if (macAddr == null) {
	        WifiManager wifiMan = (WifiManager) DmGlobalStates.getContext().getSystemService(Context.WIFI_SERVICE);
	        if (wifiMan != null && wifiMan.getConnectionInfo() != null) {
	            macAddr = wifiMan.getConnectionInfo().getMacAddress();
	            if (macAddr != null) {
	                // Upper-cases and strips colons and dots, e.g. "00:1a:2b" becomes "001A2B".
	                macAddr = macAddr.toUpperCase().replaceAll(":", "").replaceAll("\\.", "");
	                DmGlobalStates.setLocalMac(macAddr);
	            } else {
	                macAddr = "";
	            }
	        } else {
	            macAddr = "";
	        }
	    }
	    return macAddr;
	}
	
	public static NetworkInfo getNetworkInfo() {
		NetworkInfo info = null;
		if (null == DmGlobalStates.getContext())
			return info;

		ConnectivityManager manager = (ConnectivityManager) DmGlobalStates
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == manager)
			return info;

		try {
			// An exception here is treated as having no active network.
			info = manager.getActiveNetworkInfo();
		} catch (Exception ex) {
			info = null;
		}

		return info;
	}

	public static boolean isNetworkAvailable() {
		boolean bResult = false;
		NetworkInfo netInfo = getNetworkInfo();
		if (null != netInfo) {
			bResult = netInfo.isConnected();
		}

		return bResult;
	}
	
	public static boolean isWifiAvailable() {
		boolean bResult = false;
		NetworkInfo netInfo = getNetworkInfo();
		if (null != netInfo) {
			bResult = netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
		}

		return bResult;
	}
	
	public static boolean isMobileNetAvailable() {
		boolean bResult = false;
		NetworkInfo netInfo = getNetworkInfo();
		if (null != netInfo) {
			bResult = netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
		}

		return bResult;
	}
	
	public static String getNetworkType(){
		// "NONE" unless a network is connected, in which case it is that network's type name.
		String type = "NONE";
		NetworkInfo netInfo = getNetworkInfo();
		if (null != netInfo) {
			if(netInfo.isConnected()){
				type = netInfo.getTypeName();
			}
		}
		return type;
	}
	
	/**
	 * Get the metrics about display
	 * 
	 * @return Display Metrics
	 */
	public static DisplayMetrics getDisplayMetrics() {
	    WindowManager wm = (WindowManager) DmGlobalStates.getContext()
	            .getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics;
	}
	/**
	 * Changes both the process default locale and the configuration of the given context's
	 * resources.
	 */
	public static void setDefaultLocale(Context context,String language){
		 Locale locale = new Locale(language);
	     Locale.setDefault(locale);
	     Configuration config = new Configuration();
	     config.locale = locale;
	     context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	public static Locale getDefaultLocale(){
		return Locale.getDefault();
	}
	
	public static String getDefaultLocaleString(){
		String language = null;
		Locale locale = getDefaultLocale();
		if(locale!=null){
			language = locale.getLanguage();
		}
		return language;
	}
	
	public static void savePerferences(Context context,String pfName,String key,String value){
		SharedPreferences sh = context.getSharedPreferences(pfName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sh.edit();
		edit.putString(key, value);
		DmPreferenceHelper.savePreference(edit);
	}
	public static PackageInfo checkPkgInstall(Context context,String pckName){
    	PackageInfo info = null;
    	// Returns null when the package is not installed.
    	try{
    		info = context.getPackageManager().getPackageInfo(pckName, 0);
    	}catch(PackageManager.NameNotFoundException ex){	
    	}
    	return info;
    }
	
	public static Bitmap getContactPhoto(Context context,String contactId){
		Bitmap contactPhoto = null;
		
		// contactId must parse as an int; otherwise Integer.valueOf throws NumberFormatException.
		int id = Integer.valueOf(contactId).intValue();
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		contactPhoto = BitmapFactory.decodeStream(input);
		
		return contactPhoto;
	}
	
	public static Cursor findPhoneByContactId(Context context,String contactId){
		String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?";
		String[] selectionArgs = {contactId};
		return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null);
	}
	
	public static Cursor findContactByName(Context context,String name){
		// Matches any part of the display name, keeps only contacts with a phone number and sorts
		// by the primary sort key.
		String selection = "display_name like ?"+" AND has_phone_number = ?";
		String[] selectionArgs = {"%"+name+"%","1"};
		String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY+" ASC";
		return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, sortOrder);
	}
}
