/*
 * Queues outgoing chat messages on a shared thread pool, prepares local storage paths for incoming
 * attachment messages, and sends read acknowledgements over the XMPP connection. sendMessage
 * validates the message and hands group chats to sendGroupMessage; otherwise it assigns a msgId if
 * missing, saves the message through the conversation manager, marks it INPROGRESS and passes it
 * to a KMSendMessageRunnable. If a send step throws, the message is set to FAIL, that status is
 * written to the database row matching msgId, and the callback, if any, is notified
 * asynchronously. Lifecycle and connection events are forwarded to KMSendMessageRunnable's static
 * methods.
 */
package com.meldevik.chat;

import android.content.ContentValues;
import android.text.TextUtils;

import com.meldevik.callback.KMCallBack;
import com.meldevik.chat.KMMessage.ChatType;
import com.meldevik.chat.KMMessage.Status;
import com.meldevik.chat.KMMessage.Type;
import com.meldevik.db.DewChatDB;
import com.meldevik.exception.DewMobException;
import com.meldevik.extend.AckPacketExtension;
import com.meldevik.extend.FileMessageBody;
import com.meldevik.extend.ImageMessageBody;
import com.meldevik.extend.LifeOperate;
import com.meldevik.extend.VideoMessageBody;
import com.meldevik.log.DmLog;
import com.meldevik.utils.KMMessageUtils;
import com.meldevik.utils.PathUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

class KMMessageHandler implements LifeOperate{

    private static final String TAG = KMMessageHandler.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final KMMessageHandler instance = new KMMessageHandler();
    
    public static KMMessageHandler getInstance(){
    	return instance;
    }

    /**
     * A cached pool starts threads on demand and reuses idle ones, so sends queued on it do not
     * block the caller.
     */
    ExecutorService sendThreadPool = Executors.newCachedThreadPool();

    /**
     * send group message
     * 
     * @param message
     * @param callback
     */
    public void sendGroupMessage(final KMMessage message, KMCallBack callback) {
        try {

            // Forces group chat type, so the runnable and any saved record treat this as a group
            // message.
            message.setChatType(ChatType.GroupChat);
            
            String messageId = message.msgId;
            // The id is assigned before saving so that the saved record and a later FAIL update
            // use the same msgId.
            if (messageId == null) {
                messageId = KMMessageUtils.getUniqueMessageId();
                //reset msgId
                message.msgId = messageId;
            }
            
            // Command messages in group chats are sent without being saved.
            if(message.getType() != Type.CMD)
            	KMConversationManager.getInstance().saveMessage(message);

            message.status = Status.INPROGRESS;

            message.from = KMSessionManager.getInstance().currentUser;
            
            String toBare = message.getTo();
            
            DmLog.d(TAG, "start send group message:"+toBare + " message:"+message.toString());
            
            // Built from the recipient address rather than a Chat object, unlike the single-chat
            // path.
            KMSendMessageRunnable sendMsgRunnable = new KMSendMessageRunnable(toBare, message, callback);

            sendThreadPool.execute(sendMsgRunnable);

        } catch (Exception e) {
            message.status = Status.FAIL;
            ContentValues values = new ContentValues();
            // The status is stored as the enum ordinal written as a string.
            values.put("status", message.status.ordinal()+"");
            DewChatDB.getInstance().updateMessageByMsgid(message.msgId, values);
            e.printStackTrace();
            
            // -2 is the error code used when an exception is thrown while queueing.
            if(callback != null)
            	KMMessageUtils.asyncCallback(callback, -2, e.getLocalizedMessage());
        }
    }
    
    /**
     * 
     * @param message
     * @throws DewMobException
     */
	public void sendMessage(Chat chat, final KMMessage message) throws DewMobException
	{
		sendMessage(chat, message, null);
	}

    /**
     * send message to server
     * 
     * @param chat
     * @param message
     * @param callback
     */
    public void sendMessage(Chat chat, final KMMessage message, KMCallBack callback) {
    	
    	// A nonzero result is treated as an error code and forwarded unchanged to the callback.
    	int flag = KMMessageUtils.checkMessageError(message);
    	
    	if(flag != 0)
    	{
    		message.status = Status.FAIL;
    		ContentValues values = new ContentValues();
            values.put("status", message.status.ordinal()+"");
            DewChatDB.getInstance().updateMessageByMsgid(message.msgId, values);
            if(callback != null)
            	KMMessageUtils.asyncCallback(callback, flag, "send message error");
            return;
    	}
    	
    	// Group messages pass the same validation first, then follow sendGroupMessage.
    	if(message.getChatType() == ChatType.GroupChat)
    	{
    		sendGroupMessage(message, callback);
    		return ;
    	}
    	
        try {

            String messageId = message.msgId;
            if (messageId == null) {
                messageId = KMMessageUtils.getUniqueMessageId();
                //reset msgId
                message.msgId = messageId;
            }
            
            // Saving is skipped only when the message is both CMD and PUSH; a CMD message in an
            // ordinary chat is still saved.
            if(message.getType() != Type.CMD || message.getChatType() != KMMessage.ChatType.PUSH)
            	KMConversationManager.getInstance().saveMessage(message);

            message.status = Status.INPROGRESS;

            message.from = KMSessionManager.getInstance().currentUser;

            KMSendMessageRunnable sendMsgRunnable = new KMSendMessageRunnable(chat, message, callback);

            sendThreadPool.execute(sendMsgRunnable);

        } catch (Exception e) {
            message.status = Status.FAIL;
            ContentValues values = new ContentValues();
            values.put("status", message.status.ordinal()+"");
            DewChatDB.getInstance().updateMessageByMsgid(message.msgId, values);
            e.printStackTrace();
            
            if(callback != null)
            	KMMessageUtils.asyncCallback(callback, -2, e.getLocalizedMessage());
        }
    }
    
    
    public void asyncFetchMessage(final KMMessage message){

        // The cast throws ClassCastException if the body is not a FileMessageBody.
        FileMessageBody messageBody = (FileMessageBody) message.body;
        String savePath = messageBody.localUrl;

        String remoteUrl = messageBody.remoteUrl;

        String fileName = messageBody.fileName;

        // The check runs on the main remoteUrl before any thumbnail URL replaces it.
        if (TextUtils.isEmpty(remoteUrl)) {
        	if(messageBody.downloadCallback != null){
        		messageBody.downloadCallback.onError(-1, "remoteUrl is null or empty");

        	}
            return;
        }

        // For images and videos a non-empty thumbnail URL is used in place of the full file URL.
        if (message.type == Type.IMAGE) {
            ImageMessageBody imageMessageBody = (ImageMessageBody) messageBody;
            if(!TextUtils.isEmpty(imageMessageBody.thumbnailUrl))
            	remoteUrl = imageMessageBody.thumbnailUrl;
            
        } else if(message.type == Type.VOICE) {
            // voice messages keep their remoteUrl
        }else if(message.type == Type.VIDEO){
        	VideoMessageBody videoBody = (VideoMessageBody) messageBody;
        	if(!TextUtils.isEmpty(videoBody.thumbnailUrl))
        		remoteUrl = videoBody.thumbnailUrl;
        }
        
        message.status = Status.INPROGRESS;
     
        if (message.type == Type.IMAGE) {

            // The image name is "th" plus the text after the last slash, e.g. ".../files/abc123"
            // gives "thabc123" in the image directory; a URL ending in "/" yields just "th".
            fileName = "th"
                    + remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1,
                            remoteUrl.length());

            savePath = PathUtil.getInstance().getImagePath() + "/" + fileName;
            messageBody.localUrl = savePath;

        } else if (message.type == Type.VIDEO) {
    
    		// Video names are built from the last URL segment: "abc" gives a thumbnail at
    		// imagePath/abc and the video at videoPath/abc.mp4.
    		fileName = localFileName(remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1,
                    remoteUrl.length()));
    		
    		VideoMessageBody videoBody = (VideoMessageBody) messageBody;
    		
    		videoBody.localThumb = PathUtil.getInstance().getImagePath() + "/" + fileName;
    		videoBody.localUrl = PathUtil.getInstance().getVideoPath() + "/" + fileName + ".mp4";
		}
        else if(message.type == Type.VOICE){
        	fileName = localFileName(remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1,
                    remoteUrl.length()));
            messageBody.localUrl = PathUtil.getInstance().getVoicePath() + "/" + fileName;
        }
        else if(message.type == Type.FILE){
        	// File messages keep the body's own fileName, with any directory part removed.
        	fileName = localFileName(fileName);
        	messageBody.localUrl = PathUtil.getInstance().getFilePath() + "/" + fileName;
        }

        // A null or empty name, or a bare "th" from an image URL with no final segment, marks the
        // message FAIL, stores that status and reports -1 to the download callback.
        if (TextUtils.isEmpty(fileName) || fileName.equals("th")) {

            message.status = Status.FAIL;
            updateMsgState(message);
            if(messageBody.downloadCallback != null){
        		messageBody.downloadCallback.onError(-1, "fileName is null or empty");

        	}
            return;
        }
    }
    
    public void ackMessageRead(String from, String to, String msgId) throws DewMobException
    {
    	final Message ackMessage = new Message();
		// The recipient username is turned into a JID before the packet is addressed.
		String peer = KMContactManager.getJidFromUserName(to);
		try {
			AckPacketExtension extension = new AckPacketExtension("acked");
			extension.setValue("id", msgId);
			ackMessage.addExtension(extension);
			// The msgId goes both in the "acked" extension and in the body.
			ackMessage.setBody(msgId);
			DmLog.d(TAG, "send ack msg to:" + to + " for msg:" + msgId);
			ackMessage.setType(Message.Type.normal);
			ackMessage.setTo(peer);
			ackMessage.setFrom(KMContactManager.getJidFromUserName(from));
			KMSessionManager.getInstance().getConnection().sendPacket(ackMessage);
			// The message is marked acked locally only after sendPacket returns without throwing.
			DewChatDB.getInstance().updateMsgAcked(msgId, true);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as DewMobException carrying only the original message text.
			throw new DewMobException(e.getMessage());
		}
    }

    /**
     * Keeps only the text after the last '/' and returns "" for "." or "..", so callers'
     * empty-name check rejects them; e.g. "a/b/c.txt" gives "c.txt", "x/.." gives "", and null is
     * returned unchanged.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    private void updateMsgState(KMMessage msg) {
        ContentValues values = new ContentValues();
        // Unlike the send paths, the ordinal is stored here as an integer.
        values.put("status", msg.status.ordinal());

        DewChatDB.getInstance().updateMessageByMsgid(msg.getMsgId(), values);
    }
    
    private void updateMsgBody(KMMessage msg) {
        ContentValues values = new ContentValues();
        // The whole message is re-encoded as JSON and written to the msgbody column of the row
        // matching msgId.
        values.put("msgbody", MessageEncoder.getJSONMsg(msg, true));

        DewChatDB.getInstance().updateMessageByMsgid(msg.getMsgId(), values);
    }
    

    void onConnected() {
        // notifySendMsgLocks runs before flushPendingQueue once a connection is established.
        KMSendMessageRunnable.notifySendMsgLocks();
        KMSendMessageRunnable.flushPendingQueue();
    }

	@Override
	public void onInit() {
		// All send state lives in KMSendMessageRunnable's static members, so initialisation is
		// delegated there.
		KMSendMessageRunnable.onInit();
		
	}

	@Override
	public void onDestroy() {
		// Teardown is likewise delegated; the thread pool itself is not shut down here.
		KMSendMessageRunnable.onDestroy();
	}

}
