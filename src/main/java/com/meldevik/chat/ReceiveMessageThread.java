/*
 * Prepares local storage for an incoming message that carries a file. It chooses the remote URL
 * (the thumbnail URL for images and videos when one is present), derives a file name, and writes
 * into the message body a path under the PathUtil directory for that type. When no usable name
 * results, it marks the message FAIL, stores that status and reports -1 to the body's download
 * callback. The protected helpers update status or body columns by message id.
 */
package com.meldevik.chat;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;

import com.meldevik.db.DewChatDB;
import com.meldevik.extend.FileMessageBody;
import com.meldevik.extend.ImageMessageBody;
import com.meldevik.extend.VideoMessageBody;
import com.meldevik.utils.PathUtil;

//为收到的文件消息准备本地路径的子线程
class ReceiveMessageThread implements Runnable {
             
	private static final String TAG = "receiver"; //$NON-NLS-1$
	
	private KMMessage msg;
	private FileMessageBody msgbody;
	private boolean encrypted = false;
	
	/**
	 * The message body must be a FileMessageBody, or the cast throws ClassCastException.
	 */
	public ReceiveMessageThread(KMMessage imgMsg){
		msg = imgMsg;
		msgbody = (FileMessageBody) imgMsg.body;
	}
	
	public ReceiveMessageThread(KMMessage imgMsg,boolean encrypted){
		msg = imgMsg;
		msgbody = (FileMessageBody) imgMsg.body;
		this.encrypted = encrypted;
	}
	
	@Override
	public void run() {
		
		// INPROGRESS is set only in memory; only the FAIL status below is written to the database.
		msg.status = KMMessage.Status.INPROGRESS;
		String localUrl = msgbody.localUrl;
		String remoteUrl = msgbody.remoteUrl;
		String fileName  = msgbody.fileName;
		if(msg.type==KMMessage.Type.IMAGE){
			// An image or a video uses its thumbnail URL when one is present, otherwise the full URL.
			if(!TextUtils.isEmpty(((ImageMessageBody)msgbody).thumbnailUrl)){
				remoteUrl = ((ImageMessageBody)msgbody).thumbnailUrl;
			}
		}else if(msg.type==KMMessage.Type.VOICE){
			
		}else if(msg.type==KMMessage.Type.VIDEO){
			if(!TextUtils.isEmpty(((VideoMessageBody)msgbody).thumbnailUrl)){
				remoteUrl = ((VideoMessageBody)msgbody).thumbnailUrl;
			}
		}
		
		if(msg.type==KMMessage.Type.IMAGE){
			// A remote URL ending in /abc123 gives "thabc123" under the image directory. A URL
			// ending in "/" gives just "th", which the check below treats as failure.
			fileName = "th"+remoteUrl.substring(remoteUrl.lastIndexOf("/")+ 1,
					remoteUrl.length());
			localUrl = PathUtil.getInstance().getImagePath()+"/"+fileName;
			msgbody.localUrl = localUrl;
		}else if(msg.type==KMMessage.Type.VIDEO){
			fileName = remoteUrl.substring(remoteUrl.lastIndexOf("/")+ 1,
					remoteUrl.length());
			String thumbnailFileName = PathUtil.getInstance().getImagePath()+"/"+fileName;
			((VideoMessageBody)msgbody).localThumb = thumbnailFileName;
			// For a URL ending in /v9, the thumbnail path is imageDir/v9 and the video path is
			// videoDir/v9.mp4.
			localUrl = PathUtil.getInstance().getVideoPath()+"/"+fileName+".mp4";
			msgbody.localUrl = localUrl;
		}else if(msg.type==KMMessage.Type.VOICE){
			
			
			fileName = remoteUrl.substring(remoteUrl.lastIndexOf("/")+ 1,
					remoteUrl.length());
			
			// The getAudioFileWithExt option decides whether ".amr" is appended to the voice file
			// name.
			if(!KMChatManager.getInstance().getChatOptions().getAudioFileWithExt()){
				localUrl = PathUtil.getInstance().getVoicePath()+"/"+fileName;
			}else{
				localUrl = PathUtil.getInstance().getVoicePath()+"/"+fileName+".amr";
			}
			msgbody.localUrl = localUrl;
			
		}else if(msg.type==KMMessage.Type.FILE){		
			// File messages take their name from the sender's fileName, not the URL, reduced to
			// its last path component.
			fileName = baseName(fileName);
			localUrl = PathUtil.getInstance().getFilePath()+"/"+fileName;	
			msgbody.localUrl = localUrl;
		}

		// Other message types keep the body's own fileName, so an empty name fails here too.
		if(TextUtils.isEmpty(fileName)||fileName.equals("th")){
			msg.status = KMMessage.Status.FAIL;
			updateMsgState();
			
			if(null!=msgbody.downloadCallback){
				msgbody.downloadCallback.onError(-1, "file name is null or empty");
			}
		}
	}


	private static String baseName(String name){
		if(name==null){
			return null;
		}
		// Backslashes are treated as separators, so "a\\b\\c.txt" becomes "c.txt"; "." and ".."
		// become "", which then fails the empty-name check.
		String base = new File(name.replace('\\', '/')).getName();
		if(base.equals(".")||base.equals("..")){
			return "";
		}
		return base;
	}

	/**
	 * 更新消息状态
	 */
	protected void updateMsgState(){
		ContentValues kvs = new ContentValues();
		// Status is stored as its enum ordinal, so reordering KMMessage.Status changes the meaning
		// of stored rows.
		kvs.put("status", msg.status.ordinal());
		DewChatDB.getInstance().updateMessageByMsgid(msg.getMsgId(), kvs);
	}

	/**
	 * 更新消息体
	 */
	protected void updateMsgBody(KMMessage message){
		ContentValues kvs = new ContentValues();
		// The body JSON comes from the message argument, but the row updated is the one with the
		// msgId of the message this runnable was built with.
		kvs.put("msgbody", MessageEncoder.getJSONMsg(message,true));
		DewChatDB.getInstance().updateMessageByMsgid(msg.getMsgId(), kvs);
	}
}
