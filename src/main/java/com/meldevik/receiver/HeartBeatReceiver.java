/*
 * Handles each periodic keep-alive broadcast for the XMPP connection it was given. If that
 * connection is usable, it sends a Ping stanza to the configured domain and records the ping's
 * packet id and send time. If not, it checks for a data connection first. When the check passes,
 * or after a ping, it asks StartServiceReceiver to schedule the next heartbeat, so the cycle
 * continues.
 */
package com.meldevik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldevik.chat.KMChatConfig;
import com.meldevik.chat.KMChatManager;
import com.meldevik.chat.XmppConnectionManager;
import com.meldevik.log.DmLog;
import com.meldevik.utils.NetUtils;

import org.jivesoftware.smackx.ping.packet.Ping;

/**
 * 服务器保持链接 循环广播接收器
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    private XmppConnectionManager conManager = null;
    private long previousTime = System.currentTimeMillis();
    private String mPingID;
    private long mPingTimestamp;

    public HeartBeatReceiver(XmppConnectionManager connectionManager) {
        this.conManager = connectionManager;
    }

    public void onReceive(Context context, Intent intent) {
        // The time of the latest broadcast is kept in previousTime, overwriting the value set when
        // the receiver was built.
        previousTime = System.currentTimeMillis();
        DmLog.d("ping", "has network connection:" + NetUtils.hasNetwork(context) +
                " has data conn:" + NetUtils.hasDataConnection(context)
                + "isConnected to easemob server:" + KMChatManager.getInstance().isConnected());

        // A null manager, a disconnected manager and a missing connection object are all treated
        // alike, so no ping is attempted on any of them.
        if (conManager == null || !conManager.isConnected() || conManager.getConnection() == null) {
            DmLog.d("ping", "....no connection to server");
            try {
                if (!NetUtils.hasDataConnection(context)) {
                    // Returning here also skips scheduling the next heartbeat at the end of the
                    // method.
                    return;
                }
                DmLog.d("ping", "... try to reconnect");
                XmppConnectionManager conManager = this.conManager;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Ping ping = new Ping(KMChatConfig.getInstance().getDomain());
                // The id and timestamp are saved before sending, so they hold the latest ping even
                // if sendPacket then throws.
                mPingID = ping.getPacketID();
                mPingTimestamp = System.currentTimeMillis();
                DmLog.d("ping", "send heartbeat mPingID:" + mPingID);
                conManager.getConnection().sendPacket(ping);
            } catch (Exception e) {
                DmLog.e("ping", e.toString());
            }
        }

        StartServiceReceiver.schduleNextHeartbeat(context);

    }


}
