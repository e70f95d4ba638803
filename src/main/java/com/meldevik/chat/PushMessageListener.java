/*
 * Handles push packets: each incoming packet is cast to a Smack Message and reported to the chat
 * manager as a received PUSH text message carrying the sender. A new thread then waits a random
 * delay and sends a timestamped chat reply to "push_server". Only when that send succeeds is the
 * sent message also passed to notifyPushMessage.
 */
package com.meldevik.chat;

import com.meldevik.callback.KMCallBack;
import com.meldevik.extend.TextMessageBody;
import com.meldevik.log.DmLog;

import java.util.Date;
import java.util.Random;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

class PushMessageListener implements PacketListener {
	
	final static public String TAG = "PushMessageListener"; //$NON-NLS-1$

	final static public int DELAY = 30;//upper bound in seconds of the random reply delay
	protected KMChatManager chatManager = null;
	
	Random random = new Random();
	
	public PushMessageListener(KMChatManager chatManager){
		this.chatManager = chatManager;
	}
	
	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		KMMessage msg = KMMessage.createReceiveMessage(KMMessage.Type.TXT);
		msg.setChatType(KMMessage.ChatType.PUSH);
		msg.setFrom(message.getFrom());
		
		chatManager.notifyPushMessage(msg);
		
		new Thread(new Runnable () {
			@Override
			public void run(){
				try {
					//随机0到DELAY秒后再回复
					long delayTime = random.nextInt(DELAY) * 1000;
					DmLog.i(TAG, "random time:" + delayTime);
					Thread.sleep(delayTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Runs even when the sleep is interrupted, so an interrupt only shortens the wait.
				backPush();
			}
	    }).start();
		
	}
	
	public void backPush(){
		KMMessage  message = KMMessage.createSendMessage(KMMessage.Type.TXT);
        message.setChatType(KMMessage.ChatType.Chat);
        message.addBody(new TextMessageBody("pt：" + new Date(System.currentTimeMillis()).toString())); 
	    message.setReceipt("push_server");	
	    KMChatManager.getInstance().sendMessage(message,new KMCallBack(){
			@Override
			public void onSuccess() {
				chatManager.notifyPushMessage(message);
			}
			
			// A failed reply is dropped without retry or notification.
			@Override
			public void onError(int code, String error) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		
		});
	}
}
