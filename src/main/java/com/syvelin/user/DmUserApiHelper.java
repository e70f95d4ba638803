/*
 * Sends account and profile requests through Volley's default request queue and logs the user in
 * to the KMChat messaging layer. bindUserAsync and bindUser post the same body to USER_URL: type,
 * code, the device IMEI, MAC address and device info, plus "vrc" and "pwd" only for TYPE_MOBILE.
 * The async form hands the reply to the caller's listeners, while bindUser blocks on a
 * RequestFuture for up to 30 seconds. updateProfileAsync sends a caller-built JSON with PUT to
 * PROFILE_URL_UPDATE. logingKyIM logs out any existing session before logging in, and
 * asyncLoadHxData fetches groups from the server, then loads groups and conversations.
 */
package com.syvelin.user;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.meldevik.callback.KMCallBack;
import com.meldevik.chat.KMChat;
import com.meldevik.chat.KMChatManager;
import com.meldevik.chat.KMGroupManager;
import com.meldevik.exception.DewMobException;
import com.meldevik.log.DmLog;
import com.syvelin.applib.SDKHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DmUserApiHelper {

    static final String TAG = DmUserApiHelper.class.getSimpleName();

    public static int MODE_EMPTY_PROFILE = 0;
    public static int MODE_NICK_PROFILE = 1;
    public static int MODE_ALL_PROFILE = 2;

    public static void bindUserAsync(Context context, int type, String code, String pwd, String vrc,
                                     final Response.Listener listener, final Response.ErrorListener errorListener) {

        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("code", code);
            // Only mobile binding carries the verification code and password; other types send
            // type and code alone.
            if (type == DmUser.TYPE_MOBILE) {
                json.put("vrc", vrc);
                json.put("pwd", pwd);
            }

            json.put("imei", DmPhoneUtil.getDevImei());
            json.put("mac", DmPhoneUtil.getDevMac());
            json.put("dif", DmDeviceUUID.getDeviceInfo(true, context));
            // Location is sent as an empty string on every call.
            json.put("loc", "");
        } catch (JSONException e) {
            // ignore
        }

        DmLog.d("POST", "bindUserAsync:" + type + "," + code);
        String url = DmApiUtil.getFullUrl(DmApiUtil.USER_URL);
        // With a non-null body and no method argument, this Volley constructor sends a POST.
        @SuppressWarnings({"unchecked", "rawtypes"})
        JsonObjectRequest req = new JsonObjectRequest(url, json, listener, errorListener);
        req.setHeaders(NetworkUtils.getHeaders(context));
        // The queue comes from the global context, while the headers are built from the context
        // passed in.
        Volley.getDefaultRequestQueue(DmGlobalStates.globalContext).add(req);
    }

    public static JSONObject bindUser(Context context, int type, String code, String pwd, String vrc)
            throws InterruptedException, ExecutionException, TimeoutException {

        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("code", code);
            if (type == DmUser.TYPE_MOBILE) {
                json.put("vrc", vrc);
                json.put("pwd", pwd);
            }

            json.put("imei", DmPhoneUtil.getDevImei());
            json.put("mac", DmPhoneUtil.getDevMac());
            json.put("dif", DmDeviceUUID.getDeviceInfo(true, context));
            json.put("loc", "");
        } catch (JSONException e) {
            // ignore
        }

        DmLog.d("DmLoginTask", "bindUser:" + type + "," + code);

        RequestQueue queue = Volley.getDefaultRequestQueue(DmGlobalStates.globalContext);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = DmApiUtil.getFullUrl(DmApiUtil.USER_URL);
        // The future serves as both listener and error listener, so a Volley error comes out of
        // get as an ExecutionException.
        JsonObjectRequest req = new JsonObjectRequest(url, json, future, future);
        req.setHeaders(NetworkUtils.getHeaders(context));
        queue.add(req);
        // Blocks the calling thread. Volley delivers replies on the main thread by default, so
        // calling this from the main thread would wait the full 30 seconds and end in a
        // TimeoutException.
        return future.get(30, TimeUnit.SECONDS);
    }

    public static void updateProfileAsync(Context context, String urlPath, JSONObject json, final Response.Listener listener,
                                          final Response.ErrorListener errorListener) {
        String url = DmApiUtil.getFullUrl(DmApiUtil.PROFILE_URL_UPDATE);
        // Wraps the caller's listeners so that either may be null; each wrapper forwards the
        // result first and then logs it.
        Response.Listener<JSONObject> profileListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
                DmLog.d(TAG, "update profile error" + response.toString());
            }
        };

        Response.ErrorListener profileErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                DmLog.e(TAG, "update profile error" + error.toString());
            }
        };

        // Uses PUT explicitly, and the headers here come from DmGlobalStates.getContext() rather
        // than from the context parameter.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url, json, profileListener, profileErrorListener);
        req.setHeaders(NetworkUtils.getHeaders(DmGlobalStates.getContext()));
        Volley.getDefaultRequestQueue(DmGlobalStates.globalContext).add(req);
    }

    public static void logingKyIM(final String username, final String password, final KMCallBack callBack) {
        DmLog.d("DmLoginTask", "loginKYIM:" + username);
        // If either value is empty, nothing happens and callBack is never called.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            try {
                // A failed logout is only logged, so the login below still goes ahead.
                if (KMChat.getInstance().isLoggedIn()) {
                    KMChatManager.getInstance().logout();
                }
            } catch (Exception e) {
                DmLog.e("login", "try to logout error:" + e.toString());
            }
            // Both flags are set before each login attempt, whether or not a session existed.
            KMChat.getInstance().setAppInited();

            KMChat.isReg = 1;
            KMChatManager.getInstance().login(username, password, new KMCallBack() {

                @Override
                public void onSuccess() {
                    DmLog.d("Donald", "loginKYIM login success !");
                    if (callBack != null)
                        callBack.onSuccess();
                }

                @Override
                public void onProgress(int progress, String status) {

                }

                @Override
                public void onError(int code, String message) {
                    DmLog.e(TAG, "login KYIM error:" + message);
                    // Local SDK data is cleared before the caller hears of the failure.
                    SDKHelper.clearLocal();
                    if (callBack != null)
                        callBack.onError(code, message);
                }
            });
        }
    }

    /**
     * Runs on the calling thread. A failed server group fetch is printed, and the local group and
     * conversation loading still runs afterwards.
     */
    public static void asyncLoadHxData() {
        try {
            KMGroupManager.getInstance().getGroupsFromServer();
        } catch (DewMobException e) {
            e.printStackTrace();
        }
        KMGroupManager.getInstance().loadAllGroups();
        KMChatManager.getInstance().loadAllConversations();
    }

}
