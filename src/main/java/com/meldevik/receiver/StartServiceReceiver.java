package com.meldevik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldevik.chat.KMSessionManager;
import com.meldevik.log.DmLog;
import com.meldevik.service.KMChatService;

/**
 * 启动广播接收器
 */
public class StartServiceReceiver extends BroadcastReceiver {
    /**
     * Starts KMChatService with the extra "reason" set to "boot", so the service can tell why it
     * was launched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DmLog.d("boot", "//////start dewemob service on boot/////////");
        Intent serviceIntent = new Intent(context, KMChatService.class);
        serviceIntent.putExtra("reason", "boot");
        context.startService(serviceIntent);
    }

    /**
     * Schedule the next heart beat
     */
    public static void schduleNextHeartbeat (Context context){
        try {
            KMSessionManager.getInstance().scheduleNextHeartBeat();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
