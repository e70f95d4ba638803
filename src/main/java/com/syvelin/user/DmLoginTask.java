/*
 * Runs one login attempt: either a bind through DmUserApiHelper.bindUser, or a session request
 * through Volley that blocks for up to 30 seconds on a RequestFuture. A successful reply goes to
 * onResponse, which builds tmpUser from the server JSON and copies the device-bind fields from the
 * existing local user, then passes the new user to DmUserApiHelper.logingKyIM. Only the success of
 * that second step saves the user and profile and calls onLoginSuccess. The cancel flag is
 * volatile because cancel() is called from another thread; it is checked between steps and inside
 * callbacks, so a cancelled task reports nothing further.
 */
package com.syvelin.user;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.meldevik.callback.KMCallBack;
import com.meldevik.log.DmLog;
import com.syvelin.utils.CommonUtils;
import com.rallero.video.R;
import com.rallero.video.settings.Prefs;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DmLoginTask implements Runnable{

	private int type;
	private String pwd;
	private String code;
	private String vrc;
	
	Context context;
	LoginCallback  callback;
	DmLocalUserManager userManager;
	private boolean isBind;
	public static final String TAG = DmLoginTask.class.getSimpleName();
	
	/**
	 * Set by another thread through cancel() and read on the thread running the task and in the
	 * KMCallBack callbacks.
	 */
	private volatile boolean cancel;
	
	public DmLoginTask(boolean isBind,int type, String code, String pwd,String vrc, LoginCallback callback) {
		super();
		this.type = type;
		this.code = code;
		this.pwd = pwd;
		this.vrc = vrc;
		this.context = DmGlobalStates.getContext();
		this.callback = callback;
		this.isBind = isBind;
		userManager = DmLocalUserManager.getInstance();
		cancel = false;
	}
	
	public void cancel(){
		cancel = true;
	}

	/**
	 * 
	 * @param error
	 * @return is VolleyError
	 */
	private boolean checkVolleyError(Throwable error){
		// Reports the error and returns true only when the given cause is a VolleyError; any other
		// cause, or null, returns false so the caller reports a generic error.
		boolean isErrorOfVolley = false;
		if (error instanceof VolleyError) {
			onVolleyError((VolleyError) error);
			isErrorOfVolley = true;
		}
		return isErrorOfVolley;
	}
	
	@Override
	public void run() {
		if  (isBind){
			try {
				JSONObject json = DmUserApiHelper.bindUser(DmGlobalStates.getContext(), type, code, pwd, vrc);
				onResponse(json);
			} catch (Exception e) {
				if (!cancel){
					if (!checkVolleyError(e.getCause())) {
						if (callback != null)callback.onLoginError(DmGlobalStates.getContext().getString(R.string.login_error));
					}
				}
			}
		}else{
			JSONObject json = new JSONObject();
			try {
				// The session request sends code as "id" together with pwd.
				json.put("id", code);
				json.put("pwd", pwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = DmApiUtil.getFullUrl(DmApiUtil.SESSION_URL);
		    RequestFuture<JSONObject> future = RequestFuture.newFuture();
		    JsonObjectRequest request = new JsonObjectRequest(url, json, 
		    		future,future);
		    request.setHeaders(NetworkUtils.getHeaders(context));
			Volley.getDefaultRequestQueue(context).add(request);
		    try {
		    	JSONObject response = future.get(30, TimeUnit.SECONDS);
		    	onResponse(response);
		    } catch (Exception e) {
		    	if (!cancel)
		    		if (!checkVolleyError(e.getCause())) {
		    			if (callback != null)callback.onLoginError(DmGlobalStates.getContext().getString(R.string.login_error));
		    		}
		    }			
		}
		
	}

	private String getString(int resId){
		return context.getResources().getString(resId);
	}
	
	private void logingKyIM(String userId, String newPass,String errorString){
		// With no network the error is reported and the method returns; this check comes before
		// the cancel check.
		if (!CommonUtils.isNetWorkConnected(context)){
			if (callback != null)
			callback.onLoginError(getString(R.string.network_isnot_available));
			return;
		}
		// If the server gave no userId or xmppPass, nothing further happens and no callback is
		// made.
		if (!cancel && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(newPass)){
			if (callback != null){
				callback.onLoginProgress(context.getResources().getString(R.string.login_kyim));
				callback.onLoginLockBack();
			}
			DmUserApiHelper.logingKyIM(userId, newPass, new KMCallBack() {
				@Override
				public void onProgress(int progress, String currentPacketId) {
				}
				
				@Override
				public void onSuccess() {
					if (cancel) return;
					// saveLocalUser also refreshes the manager's cache, so getLocalUser returns
					// this user at once.
					userManager.saveLocalUser(tmpUser);
					userManager.saveProfile(tmpProfile);
					if (callback != null)callback.onLoginSuccess();
					// type 6 is the IMEI bind, which is not remembered as last login type
					if(tmpUser.type != DmUser.TYPE_IMEI){
						Prefs.putInt(context, "lastLoginType", tmpUser.type);
					}
				}
				
				@Override
				public void onError(int code, String message) {
					DmLog.e("xh", "login kyim code:"+code+"  message:"+message);
					if (cancel) return;
					// Code -1005 maps to the verification-failed message; every other code maps to
					// the generic login error.
					if (callback != null)callback.onLoginError(code==-1005
							?DmGlobalStates.getContext().getResources().getString(R.string.user_verification_failed)
							:DmGlobalStates.getContext().getResources().getString(R.string.login_error));
				}
			});
		}
	}
	
	
	private void onVolleyError(VolleyError error){
		if (callback != null)callback.onLoginError(error);
	}
	
	/**
	 * Set in onResponse and read later, on success, by the logingKyIM callback.
	 */
	DmUser tmpUser;
	DmProfile tmpProfile;
	/**
	 * 登录成功
	 */
	private void onResponse(JSONObject response) {
		
		DmLog.d(TAG, "login:"+response.optString("uid"));
		
		if (cancel) return;
		
        // The type passed to the constructor overwrites whatever type the server reply carried.
        tmpUser = DmUser.newFromServer(response);
        tmpUser.type = type;
        
        DmUser oldUser = userManager.getLocalUser();
        // Keeps imei, token, username and password from the device bind, since the server reply
        // does not carry them here.
        if (oldUser != null){
        	tmpUser.imei    = oldUser.imei;
        	tmpUser.token   = oldUser.token;
        	tmpUser.username   = oldUser.username;
        	tmpUser.password   = oldUser.password;
        }

        if (cancel) return;
		if (type == DmUser.TYPE_MOBILE) {
			TextUtils.isEmpty(code);
		}
		
        if (cancel) return;
        logingKyIM(tmpUser.userId, tmpUser.xmppPass, "");
	}
}
