/*
 * Keeps the local user's record, profile, avatar and hint counter in one shared-preferences file,
 * behind a singleton that getInstance creates once and initialises with the global context before
 * returning it. Each write goes through the one shared editor and is flushed at once by
 * DmPreferenceHelper.savePreference. The user record is stored as its toString() JSON and parsed
 * back in getLocalUser, and meCache holds the parsed object so repeat reads skip the parse. When
 * no local user exists, tryBindImei starts a thread that posts device details to the server,
 * builds a DmUser from the reply and stores it through saveUser. getProfile falls back to a name
 * taken from device accounts or the device model when no valid profile is stored.
 */
package com.syvelin.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.meldevik.log.DmLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DmLocalUserManager {

    /**
     * Created at most once, under the class lock taken by getInstance.
     */
    private static DmLocalUserManager inst;

    private SharedPreferences sharedPref;
    /**
     * One editor serves every write method, so each of them saves right after its put rather than
     * leaving changes pending.
     */
    private SharedPreferences.Editor editor;

    private static final String TAG = DmLocalUserManager.class.getSimpleName();

    private static final String KEY_LAST_HINT = "hint";
    private static final String KEY_USER = "user";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_AVATAR_RES_NAME = "avatar__res_name";

    /**
     * Width and height in pixels of the scaled copy made in saveAvatar(Bitmap).
     */
    private static final int MINI_SIZE = 100;
    
    /**
     * Set by saveLocalUser and getLocalUser and cleared by saveUser; while it is null, the next
     * getLocalUser reads and parses the stored JSON again.
     */
    private DmUser meCache = null; // cache it to avoid json parse every time
    
    /**
     * Static and synchronized, so two threads cannot both see null and create two instances; init
     * runs before the instance is handed out, so sharedPref and editor are ready for every caller.
     */
    public synchronized static DmLocalUserManager getInstance() {
        if (inst == null) {
            inst = new DmLocalUserManager();
            inst.init(DmGlobalStates.getContext());
        }
        return inst;
    }
    public synchronized void init(Context context){
    	// Above API 10 the file is opened in multi-process mode so that other processes of the app
    	// see the writes; older releases use private mode.
    	if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
    		sharedPref = context.getSharedPreferences("localUser", Context.MODE_MULTI_PROCESS);
		} else {
			sharedPref = context.getSharedPreferences("localUser", Context.MODE_PRIVATE);
		}
        editor = sharedPref.edit();
    }

    /**
     * Save user to local
     */
    public void saveLocalUser(DmUser user) {
        // The cache is updated before the write, so getLocalUser returns this user straight away
        // without parsing.
        meCache = user;
        editor.putString(KEY_USER, user.toString());
        DmPreferenceHelper.savePreference(editor);
    }

    /**
     * Save profile for local user
     * 
     * @param profile the new profile
     */
    public synchronized boolean saveProfile(DmProfile profile) {
        // jsonStr stays null when profile is null, and that null is what gets written under the
        // profile key.
        String jsonStr = null;
        if (profile != null) {
            jsonStr = profile.toString();
        }
        editor.putString(KEY_PROFILE, jsonStr);
        DmPreferenceHelper.savePreference(editor);
        // Returns true in every case; the result does not depend on the save.
        return true;
    }

    public void saveAvatar(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (bitmap != null) {
                // Compresses to JPEG at quality 75; the bytes are then stored as Base64 text by
                // the private saveAvatar(byte[]).
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                saveAvatar(bos.toByteArray());
                // Mini pic
                Bitmap miniBitmap = Bitmap.createScaledBitmap(bitmap,
                        MINI_SIZE, MINI_SIZE, true);
                miniBitmap.recycle();
            }
        } catch (Exception e) {
            // Any failure while compressing or saving is only logged; the stream is closed in
            // finally in every case.
            DmLog.w(TAG, e.getMessage());
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                DmLog.w(TAG, e.getMessage());
            }
        }
    }

    public void saveAvatarResFileName(String fileName) {
        editor.putString(KEY_AVATAR_RES_NAME, fileName);
        DmPreferenceHelper.savePreference(editor);
    }

    public void clearAvatar() {
        editor.putString(KEY_AVATAR, null);
        DmPreferenceHelper.savePreference(editor);
    }

    public String getAvatarResFileName() {
        return sharedPref.getString(KEY_AVATAR_RES_NAME, null);
    }

    private void saveAvatar(byte[] bytes) {
        // NO_WRAP keeps the encoded avatar on a single line; getAvatarStr returns this same Base64
        // text.
        String encoded = Base64.encodeToString(bytes,
                Base64.NO_WRAP);
        editor.putString(KEY_AVATAR, encoded);
        DmPreferenceHelper.savePreference(editor);
    }

    private boolean saveUser(DmUser user) {
        boolean result = false;
        // A null user, or one without a userId, is not stored and the method returns false.
        if (user != null && user.userId != null) {
            saveLocalUser(user);
            // Clearing the cache that saveLocalUser has just set makes the next getLocalUser parse
            // the stored JSON, so the cached object matches what was written.
            setMeCache(null);
            result = true;
        }
        return result;
    }
    
    public void setMeCache(DmUser user){
    	meCache = user;
    }

    /**
     * Posts a description of the device and returns a user only when the reply carries code 200;
     * on any other code, or a network or parse error, it returns null.
     */
    private DmUser bind(Context context, String username, int type) {
        DmUser user = null;
        DmHttpResponse rsp = new DmHttpResponse();
        DmJson postJson = new DmJson();
        postJson.put("imei", username);
        postJson.put("vCode", DmUtilVersion.getZapyaVersionCode(context));
        postJson.put("version", DmUtilVersion.getZapyaVersionName(context));
        postJson.put("channel", DmUtilVersion.getZapyaChannel(context));
        postJson.put("time", System.currentTimeMillis());
        postJson.put("devId", DmPhoneUtil.getImei());
        postJson.put("imei", DmPhoneUtil.getDevImei());
        postJson.put("mac", DmPhoneUtil.getDevMac());
        postJson.put("brand", Build.BRAND);
        postJson.put("model", Build.MODEL);
        postJson.put("os", "Android " + android.os.Build.VERSION.RELEASE);
        postJson.put("location", "");
        DmLog.i("xh", "dmJson:" + postJson.toString());
        try {
            HttpResponse httpResponse = DmHttp.postZip("/v2/user/bind/json", postJson.toString(), null);
            DmJson rspJson = new DmJson(DmHttp.getStr(httpResponse));
            DmLog.i("xh", "response:" + rspJson.toString());
            if (rspJson.has("code")) {
                rsp.setCode(rspJson.getInt("code"));
                rsp.setMsg(rspJson.getString("msg"));
                // The token reply header is kept in the static DmHttp.token, where later requests
                // read it and where user.token is copied from below.
                Header header = httpResponse.getFirstHeader("token");
                String token = (header == null? null: header.getValue());
                DmHttp.token = token;
            }
        } catch (IOException e) {
            // Internet connection error
            rsp.setCode(404);
            rsp.setMsg("network error");
            DmLog.w(TAG, e.getMessage());
        } catch (JSONException e) {
            // Data format error
            rsp.setCode(413);
            rsp.setMsg("data format error");
            DmLog.w(TAG, e.getMessage());
        }
        if (rsp.getCode() == 200) {
            user = new DmUser();
            user.token = DmHttp.token;
            DmLog.i("xh", "bind  rsp:" + rsp.getMsg());
            try {
                // The reply's msg is itself JSON text holding userId; if it fails to parse, the
                // user is returned with a null userId and saveUser then refuses it.
                DmJson respJson = new DmJson(rsp.getMsg());
                user.userId = respJson.getString("userId");
            } catch (JSONException e) {
                DmLog.w(TAG, e.getMessage());
            }
        }
        return user;
    }
    
    public DmUser getLocalUser(){
    	DmUser me = null;
    	// A cache hit skips reading the preferences.
    	if(meCache!=null){
    		me = meCache;
    	}else{
    		String user = sharedPref.getString(KEY_USER, null);
    		DmLog.i("xh", "getLocalUser:"+(user != null));
    		if (user != null) {
    			try {
    				// An empty stored string gives null without any parse.
    				if(user.length()>0){
    					DmJson json = new DmJson(user);
    					me=new DmUser(json);
    					setMeCache(me);
    				}
    			} catch (JSONException e) {
    				// Corrupt JSON is logged and null is returned; the cache stays empty, so the
    				// next call tries to parse again.
    				DmLog.w(TAG, e.getMessage());
    			}
    		}
    	}
        return me;
    }

    public void tryBindImei(final Context context) {
        DmUser me = getLocalUser();
        // Binds only when there is no local user yet and a network is connected; the work runs on
        // a new thread because bind makes a blocking HTTP call.
        if (me == null && DmPhoneUtil.isNetworkAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doBindImei(context);
                }
            }).start();
        }
    }

    /**
     * Returns true whenever bind and saveUser finish without throwing, even if saveUser stored
     * nothing.
     */
    final boolean doBindImei(Context context) {
        boolean flag = false;
        try {
            saveUser(bind(context, DmPhoneUtil.getImei(), DmUser.TYPE_IMEI));
            flag = true;
        } catch (Exception e) {
            DmLog.w(TAG, e.getMessage());
        }
        return flag;
    }

    public int getLastHintTimes() {
        // Returns 0 until saveLastHintTimes has stored a value.
        return sharedPref.getInt(KEY_LAST_HINT, 0);
    }

    public void saveLastHintTimes(int times) {
        editor.putInt(KEY_LAST_HINT, times);
        DmPreferenceHelper.savePreference(editor);
    }

    // return base string type
    public String getMyAvatarStr() {
        return getAvatarStr();
    }

    public String getAvatarStr() {
        return sharedPref.getString(KEY_AVATAR, null);
    }
    
    /**
     * 获取手机主人的姓名,用户的Profile默认使用该名称
     *
     * @return 用户名称
     */
    public String getProfileFromAccount() {
        try {
            Account vChatAccount = null;
            Account qqAccount = null;
            Account[] accounts = AccountManager
                    .get(DmGlobalStates.getContext()).getAccounts();
            // Keeps the last account of each of the two types; an account of the first type is
            // preferred over one of the second.
            for (Account account : accounts) {
                if (account.type.contains("com.tencent.mm.account")) {
                    vChatAccount = account;
                } else if (account.type.contains("com.tencent.mobileqq.account")) {
                    qqAccount = account;
                }
            }
            if (vChatAccount != null) {
                return vChatAccount.name;
            } else if (qqAccount != null) {
                // Cuts the name before its last "(", e.g. "Ann(1234)" gives "Ann"; if "(" is
                // missing or is the first character, the whole name is kept.
                int index = qqAccount.name.lastIndexOf("(");
                return index > 0 ? qqAccount.name.substring(0, index)
                        : qqAccount.name;
            }
            // Otherwise the first account that is not of the listed types, does not start with a
            // digit from 0 to 8 and contains "@" yields the part of its name before the last "@".
            for (Account account : accounts) {
                if (account.type.contains("com.taobao")
                        || account.type.contains("com.tencent.mm.account")
                        || account.type.contains("com.tencent.mobileqq.account")
                        || account.type.contains("com.eg.android.AlipayGphone")
                        || (account.name.charAt(0) >= '0' && account.name
                                .charAt(0) < '9')
                        || !account.name.contains("@")) {
                    continue;
                } else {
                    int index = account.name.lastIndexOf("@");
                    return account.name.substring(0, index);
                }
            }
        } catch (Exception e) {
        }
        // No matching account, or any exception such as charAt on an empty name, falls back to the
        // device model.
        return Build.MODEL;
    }

    /**
     * 获取用户邮箱
     *
     * @return 用户邮箱
     */
    public String getEmailFromAccount() {
        String email = null;
        try {
            Account[] accounts = AccountManager
                    .get(DmGlobalStates.getContext()).getAccounts();
            for (Account account : accounts) {
                // The first account whose name matches the e-mail pattern wins; the result is null
                // if none matches or the lookup throws.
                if (!account.name.contains("@")
                        || !account.name
                        .matches("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")) {
                    continue;
                } else {
                    email = account.name;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return email;
    }

    /**
     * Parses the stored profile; if it is missing or invalid, builds a new one from the account
     * name (or the model when that is empty) and saves it, so later calls read it back.
     */
    public DmProfile getProfile() {
    	DmProfile profile = null;
        String jsonStr = sharedPref.getString(KEY_PROFILE, null);
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                profile = new DmProfile(json);
            } catch (JSONException e) {
                profile = null;
            }
        }
        if (profile == null) {
            String name = getProfileFromAccount();
            if (TextUtils.isEmpty(name)) {
                name = Build.MODEL;
            }
            profile = new DmProfile(name);
            saveProfile(profile);
        } else {
            // An empty device name is filled with the model in the returned object only; this
            // change is not saved.
            if (TextUtils.isEmpty(profile.getDeviceName())) {
                profile.setDeviceName(Build.MODEL);
            }
        }
        return profile;
    }
    
    /**
     * Uses the same parse as getProfile but neither builds a fallback nor writes anything.
     */
    public boolean hasProfile(){
    	DmProfile profile = null;
        String jsonStr = sharedPref.getString(KEY_PROFILE, null);
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                profile = new DmProfile(json);
            } catch (JSONException e) {
                profile = null;
            }
        }
        return profile!= null;
    }
}
