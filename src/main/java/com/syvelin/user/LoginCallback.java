/*
 * Receives login progress and results; errors arrive either as a message string or as a Volley
 * error.
 */
package com.syvelin.user;

import com.android.volley.VolleyError;

public interface LoginCallback {
	void onLoginSuccess();
    void onLoginProgress(String msg);
    void onLoginError(String msg);
    void onLoginError(VolleyError error);
    void onLoginLockBack();
}
