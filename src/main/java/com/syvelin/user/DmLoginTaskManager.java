/*
 * Keeps at most one login task live: login cancels the previous DmLoginTask, if there is one, then
 * creates a new one and posts it to workHandler, whose looper comes from GlobalHandlerThread.
 * Tasks run one after another on that looper's thread, so a cancelled task may still make its
 * request but skips its callbacks.
 */
package com.syvelin.user;

import android.os.Handler;

public class DmLoginTaskManager {
	private static DmLoginTaskManager instance;
	public Handler workHandler = new Handler(GlobalHandlerThread.getUiHandlerThreadLooper());
	private DmLoginTask loginTask;
	
	public synchronized static DmLoginTaskManager getInstance() {
		if (instance == null) {
			instance = new DmLoginTaskManager();
		}
		return instance;
	}
	
	public void cancelTask() {
		if (loginTask != null) {
			loginTask.cancel();
		}
	}

	public void login(boolean isBind,int type, String code, String pwd,String vrc, LoginCallback callback) {
		// Cancelling before the replacement silences the older task's pending callbacks.
		cancelTask();
		loginTask = new DmLoginTask(isBind,type, code, pwd,vrc, callback);
		workHandler.post(loginTask);
	}
}
