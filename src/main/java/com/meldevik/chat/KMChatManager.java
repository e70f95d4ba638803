/*
 * Central singleton for an XMPP chat client: it holds the Smack chat manager, the listeners for
 * each packet type and the per-participant Chat cache, and forwards most conversation, session and
 * notification calls to other manager singletons. A new connection goes through
 * onNewConnectionCreated, which binds the chat manager, registers the packet and connection
 * listeners, and starts the background service. Connection events are handled in
 * XmppConnectionListener. Handler-posted work updates the message handler, and a cached thread
 * pool notifies the two listener lists. Roster presences that arrive before the app is initialised
 * are queued and replayed by onAppInited.
 */
package com.meldevik.chat;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.meldevik.callback.ConnectionListener;
import com.meldevik.callback.KMCallBack;
import com.meldevik.callback.KMConnectionListener;
import com.meldevik.db.DewChatDB;
import com.meldevik.exception.DewMobException;
import com.meldevik.extend.CustomConnectionListener;
import com.meldevik.log.DmLog;
import com.meldevik.service.KMChatService;
import com.meldevik.utils.CryptoUtils;
import com.meldevik.utils.EncryptProvider;
import com.meldevik.utils.KMMessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class KMChatManager {
	static String TAG = "kmchatmanager";

	/**
	 * Created eagerly when the class loads. The application context is filled in later by
	 * getInstance or onInit, because KMChat may not have one yet at that point.
	 */
	private static KMChatManager instance = new KMChatManager();
	private Context applicationContext;

	// init in constructor
	private KMChatOptions chatOptions;

	/**
	 * Set false by doStartService and true by doStopService, so it records which of the two ran
	 * last.
	 */
	public boolean stopService;

	/**
	 * Built with no Looper argument, so it posts to the Looper of the thread that loads this
	 * class. Connection callbacks hand message-handler and conversation-loading work to that
	 * thread through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Cached pool used only to deliver listener callbacks off the calling thread. Because each
	 * task runs on its own pool thread, callbacks from separate events may run concurrently.
	 */
	private ExecutorService threadPool = null;

	CryptoUtils cryptoUtils = new CryptoUtils();

	// Encrypt provider
	private EncryptProvider encryptProvider = null;

	private ChatManager xmppChatManager;
	private XmppConnectionManager xmppConnectionManager;
	private final ChatListener chatListener = new ChatListener(this);
	private final GroupChatListener groupChatListener = new GroupChatListener(this);

	private KMChatManagerListener chatManagerListener = new KMChatManagerListener();

	private final XmppConnectionListener xmppConnectionListener = new XmppConnectionListener();

	private final RecvAckListener recvAckListener = new RecvAckListener();

	private final ErrorMessageListener errorMessageListener = new ErrorMessageListener(
			this);
	private final ErrorIQListener errorIQListener = new ErrorIQListener(
			this);
	private final PushMessageListener pushMessageListener = new PushMessageListener(
			this);
	private KMNotifier notifier;
	
	/**
	 * Invite presences received while KMChat.appInited is false. They are replayed in arrival
	 * order and cleared by processOfflinePresenceMessages.
	 */
	private ArrayList offlineRosterPresenceList = new ArrayList();
	ArrayList offlineMessagesList = new ArrayList();
	ArrayList offlineCmdMessagesList = new ArrayList();
	
	/**
	 * Two parallel registries. This one holds ConnectionListener objects, which receive connected,
	 * closed and error. The next one holds KMConnectionListener objects, which receive onConnected
	 * and onDisconnected with a code. Both are synchronized lists, so add, remove and toArray are
	 * thread-safe; every notifier iterates over a toArray snapshot.
	 */
	final List connectionListeners = Collections.synchronizedList(new ArrayList());
	List newConnectionListeners = Collections.synchronizedList(new ArrayList());

	/**
	 * Smack Chat objects keyed by participant JID. KMChatManagerListener fills it for every
	 * created chat, and logout clears it.
	 */
	private Map<String,Chat> chats;
	/**
	 * Single-threaded executor, so tasks submitted here run one at a time in submission order.
	 */
	ExecutorService msgCountThreadPool;
	
	/**
	 * Synchronized, so concurrent first calls cannot both assign the context. A null context is
	 * retried on every call until KMChat provides one.
	 */
	public static synchronized KMChatManager getInstance() {
		if (instance.applicationContext == null) {
			instance.applicationContext = KMChat.getInstance().getAppContext();
		}
		return instance;
	}

	private KMChatManager() {
		chats = Collections.synchronizedMap(new HashMap<String, Chat>());
		
		cryptoUtils.init(1);
		
		threadPool = Executors.newCachedThreadPool();
		msgCountThreadPool = Executors.newSingleThreadExecutor();
		chatOptions = new KMChatOptions();
		ServiceConnection start = new ChatServiceConnection();
	}
	
	/**
	 * Casts the binder to KMChatService.LocalBinder, which works only when the service runs in
	 * this process. Both callbacks otherwise just log.
	 */
	private class ChatServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
	        // cast the IBinder and get the service instance
            KMChatService.LocalBinder binder = (KMChatService.LocalBinder) ibinder;
            binder.getService();
			DmLog.d(TAG, "service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DmLog.d(TAG, "DewMobService is disconnected");
			DmLog.d(TAG, "service disconnected");
		}
		
	}

	/**
	 * Must run before any notify or broadcast method here, because those dereference notifier
	 * without a null check.
	 */
	synchronized KMChatManager onInit() {
		DmLog.d(TAG, "init chat manager");
		if(applicationContext == null) {
			this.applicationContext = KMChat.getInstance().getAppContext();
		}

		notifier = KMNotifier.getInstance(this.applicationContext);
		return this;
	}

	public KMChatOptions getChatOptions() {
		return this.chatOptions;
	}

	public String getCurrentUser() {
		return KMSessionManager.getInstance().currentUser.username;
	}
	
	public void setChatOptions(KMChatOptions options) {
		this.chatOptions = options;
	}

	/**
	 * 判断是否已经登录
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return KMSessionManager.getInstance().isConnected();
	}

	/**
	 * 设置消息的加密提供者
	 * 
	 * @param encryptProvider
	 */
	public void setEncryptProvider(EncryptProvider encryptProvider) {
		this.encryptProvider = encryptProvider;
	}

	/**
	 * Returns null on every path. Its only effect is to log when the context is missing or the app
	 * key is empty.
	 */
	public String getAccessToken() {
		if (applicationContext == null) {
			DmLog.e(TAG, "applicationContext is null");
			return null;
		}

		if (TextUtils.isEmpty(KMChatConfig.getInstance().APPKEY)) {
			DmLog.e(TAG, "appkey is null or empty");
		}
		
		return null;
	}
	
	/**
	 * 获取加密消息提供者
	 * 
	 * @return
	 */
	public EncryptProvider getEncryptProvider() {
		// The fallback provider is created lazily and kept. It returns its input unchanged, except
		// that null becomes the fixed nullString in both directions, so encrypt(null) and
		// decrypt(null) give the same text.
		if (encryptProvider == null) {
			DmLog.d(TAG, "encrypt provider is not set, create default");
			encryptProvider = new EncryptProvider() {
				final String nullString = "This is null string";

				@Override
				public String encrypt(String txt) {
					if (txt == null) {
						txt = nullString;
					}
					return txt;
				}

				@Override
				public String decrypt(String encrypted) {
					if (encrypted == null) {
						encrypted = nullString;
					}

					return encrypted;
				}
			};
		}
		return encryptProvider;
	}

	/**
	 * Stores the connection manager only when both it and its raw connection are non-null. A null
	 * connection only logs, leaving xmppConnectionManager unchanged, and sendMessage then fails
	 * with -1022 while it is still null. Exceptions inside the try are printed and swallowed, so a
	 * partial setup is possible.
	 */
	private void init(XmppConnectionManager connection) {
		 DmLog.d(TAG, "init chat manager");
		 if (connection != null && connection.getConnection() != null)
		 {
			 try {
			 this.xmppConnectionManager = connection;
			 
			 xmppChatManager = connection.getConnection().getChatManager();
			 // The chat listener must be registered before any createChat call so that every new
			 // Chat, local or remote, lands in the chats map.
			 xmppChatManager.addChatListener(chatManagerListener);
			 KMMessageHandler.getInstance().onInit();
			 
			 connection.setChatConnectionListener(xmppConnectionListener);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
		 else 
		 {
			 DmLog.e(TAG, "error in Chat Manage init. connection is null");
		 }
	}

	/**
	 * Does nothing while KMChat has no application context, so the database is created only after
	 * the app context exists.
	 */
	void initDB(String username) {
		KMChat chatManager = KMChat.getInstance();
		if (chatManager.getAppContext() == null) {
			return;
		}
		
		KMChatDB.initDB(username);
	}
	
	void loadDB() {
		// Empties the in-memory group and conversation caches before any reload.
		KMGroupManager.getInstance().clear();
		KMConversationManager.getInstance().clear();
		Thread thread = new Thread() {
			@Override
			public void run() {
			}
		};
		thread.setPriority(9);
		thread.start();
	}
	
	/**
	 * Rejects a null callback and a null or empty username or password with
	 * IllegalArgumentException before any session work. The result is passed straight through from
	 * KMSessionManager to the caller's callback.
	 */
	public void login(final String username, final String password,
			final KMCallBack callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback is null!");
		}
		
		if (username == null || password == null || 
				username.equals("")|| password.equals("")) {
			throw new IllegalArgumentException("username or password is null or empty!");
		}
		
		
		DmLog.d(TAG, "kmchat manager login in process:" + android.os.Process.myPid());
		// User names are lowercased, so "Alice" and "alice" log in as the same account. The
		// password is passed unchanged.
		String name = username.toLowerCase();
		KMSessionManager.getInstance().login(name, password, true, new KMCallBack() {

			@Override
			public void onSuccess() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(int code, String error) {
				if (callback != null) {
					callback.onError(code, error);
				}

			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}
		});
	}

	/**
	 * Teardown order: forget the saved credentials, reset the contact, listener, chat and
	 * conversation state, log out of groups, close the database, mark the session logged out,
	 * clear appInited, then stop the service. Each later stage has its own try block, so a failure
	 * in one stage does not skip the stages after it.
	 */
	public void logout() {
		// clear the last login data, so next time it will show at login screen.
		KMSessionManager.getInstance().clearLastLoginUser();
		KMSessionManager.getInstance().clearLastLoginPwd();
		// One exception here skips the rest of this block, for example the message handler's
		// onDestroy, but execution continues at the group logout below.
		try {
		KMContactManager.getInstance().reset();
		this.groupChatListener.clearRecentMsgIdQueue();
		this.chatListener.clearRecentMsgIdQueue();
		this.chatListener.resetOfflineFlags();
		this.groupChatListener.resetOfflineFlags();
		this.chats.clear();
		KMConversationManager.getInstance().clear();
		KMMessageHandler.getInstance().onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside any try, so an exception here stops the database close, the session logout and
		// the service stop.
		KMGroupManager.getInstance().logout();
		try {
			if (DewChatDB.getInstance() != null) {
				DewChatDB.getInstance().closeDB();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// set login status flag
			KMSessionManager.getInstance().syncLogout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cleared before the service stops, so any SingleInvitationListener delivery from now on
		// queues presences instead of processing them.
		KMChat.getInstance().appInited = false;
		
		this.doStopService();
		
	}
	

	/**
	 * logout the user with a call back
	 * @param callback
	 */
	public void logout(final KMCallBack callback) {
		// Runs logout on a new thread with priority 9. A thrown exception reaches the callback as
		// onError(-1, message); otherwise onSuccess is called.
		Thread thread = new Thread() {
			public void run() {
				
				try {
					logout();

					if (callback != null) {
						callback.onSuccess();
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(-1, e.getMessage());
					}
				}
			}
		};
		thread.setPriority(9);
		thread.start();
	}

	/**
	 * Updates both the in-memory flag and the stored row, keyed by message id.
	 */
	public void setMessageListened(KMMessage message) {
		message.setListened(true);
		DewChatDB.getInstance().updateMsgIslistened(message.getMsgId(), true);
	}

	/**
	 * Null and already-registered listeners are ignored. A new listener immediately receives its
	 * current state on the pool: onConnected if the connection manager reports connected,
	 * otherwise onDisconnected(-1, "connecting"), which also covers the case where no connection
	 * manager exists yet.
	 */
	public void addConnectionListener(KMConnectionListener connectionListener) {
		if (connectionListener != null 
				&& !newConnectionListeners.contains(connectionListener)) {
			newConnectionListeners.add(connectionListener);
			if (this.xmppConnectionManager != null && xmppConnectionManager.isConnected()) {
				threadPool.submit(new Runnable() {
					@Override 
					public void run() {
						connectionListener.onConnected();
					}
				});
			} else {
				threadPool.submit(new Runnable() {
					@Override 
					public void run() {
						connectionListener.onDisconnected(-1, "connecting");
					}
				});
			}
			
		}
	}

	/**
	 * Removes from the ConnectionListener list only; the KMConnectionListener overload below
	 * removes from the other list.
	 */
	public void removeConnectionListener(ConnectionListener connectionListener) {
		if (connectionListener != null) {
			connectionListeners.remove(connectionListener);
		}
	}
	
	public void removeConnectionListener(KMConnectionListener connectionListener) {
		if (connectionListener != null) {
			newConnectionListeners.remove(connectionListener);
		}
	}
	
	/**
	 * Needs a non-null applicationContext, since it builds the Intent and calls startService on
	 * it.
	 */
	public void doStartService() {
		DmLog.d(TAG, "do start service: context:" + this.applicationContext);
		stopService = false;
		Intent intent = new Intent(applicationContext, KMChatService.class);
		applicationContext.startService(intent);
	}
	
	
	/**
	 * A null context is logged as a warning and skipped. Any exception from stopService is
	 * printed, so logout always continues past this call.
	 */
	void doStopService() {
		try {
			if (applicationContext == null) {
				DmLog.w(TAG, "applicationContext is null, the server is not started before");
			} else {
				DmLog.d(TAG, "do stop service");
				stopService = true;
				Intent intent = new Intent(applicationContext, KMChatService.class);
				applicationContext.stopService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	CryptoUtils getCryptoUtils() {
		return cryptoUtils;
	}

	void forceReconnect() {
		KMSessionManager.getInstance().forceReconnect();
	}

	void checkConnection() throws DewMobException {
		KMSessionManager.getInstance().checkConnection();
	}

	
	/**
	 * Order matters: init stores xmppConnectionManager, which addPacketListeners then reads to
	 * register the invitation listener. The service starts only after the listeners are attached.
	 */
	void onNewConnectionCreated(XmppConnectionManager conn) {
		DmLog.w(TAG, "on new connection created");
		this.init(conn);
		KMGroupManager.getInstance().init(conn);
		addPacketListeners(conn.getConnection());
		doStartService();
	}
	
	/**
	 * Replays queued work in a fixed order: roster presences, then group offline messages, then
	 * single-chat offline messages, then command messages. An exception in one step skips the
	 * steps after it.
	 */
	void onAppInited() {
		try {
			processOfflinePresenceMessages();
			KMGroupManager.getInstance().processOfflineMessages();
			processOfflineMessages();
			processOfflineCmdMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	void processOfflinePresenceMessages() {
		DmLog.d(TAG, "process offline RosterPresence msg start");
		// Casts each queued entry to Presence, so only Presence objects may be added to the list.
		// The list is cleared after the whole loop, so a failure partway keeps every entry.
		for (Object object :  offlineRosterPresenceList) {
			Presence presence = (Presence)object;
			processRosterPresence(presence);
		}
		
		offlineRosterPresenceList.clear();
		DmLog.d(TAG, "proess offline RosterPresence msg finish");
	}
	
	void processOfflineCmdMessages() {
		// Each queued command message is rebroadcast through the chat listener in queue order,
		// then the queue is cleared.
		for (Object queued : this.offlineCmdMessagesList) {
			KMMessage message = (KMMessage) queued;
			this.chatListener.sendCmdMsgBroadcast(message);
		}
		this.offlineCmdMessagesList.clear();
	}
	
	void processOfflineMessages() {
		this.chatListener.sendOfflineMsgBroadcast();
		this.groupChatListener.sendOfflineMsgBroadcast();
		
	}
	
	private void processRosterPresence(Presence presence) {
		KMPresenceHandler.getInstance().processRosterPresence(presence);
	}
	
	
	/**
	 * Attaches one listener per packet kind: chat, groupchat, normal (read receipts), error
	 * messages, error IQs, push messages, and invite presences.
	 */
	private void addPacketListeners(XMPPConnection connection) {

		DmLog.e(TAG, "addPacketListeners:"
				+ "isConnected=" + connection.isConnected()
				+ "isAuthenticated()=" + connection.isAuthenticated());
		// When the connection is both connected and authenticated, the method returns here and
		// none of the listeners below are attached.
		if (connection.isConnected() && connection.isAuthenticated()) {
			return;
		}
		
		PacketFilter msgFilter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this.chatListener, msgFilter);
		
		PacketFilter groupMsgFilter = new MessageTypeFilter(Message.Type.groupchat);
		connection.addPacketListener(this.groupChatListener, groupMsgFilter);
			
		PacketFilter recvAckFilter = new MessageTypeFilter(Message.Type.normal);
		connection.addPacketListener(this.recvAckListener, recvAckFilter);
			
		PacketFilter errMsgFilter = new MessageTypeFilter(Message.Type.error);
		connection.addPacketListener(this.errorMessageListener, errMsgFilter);
			
		PacketFilter errIqFilter = new IQTypeFilter(IQ.Type.ERROR);
		connection.addPacketListener(this.errorIQListener, errIqFilter);
		
		PacketFilter pushMsgFilter = new MessageTypeFilter(Message.Type.push);
		connection.addPacketListener(this.pushMessageListener, pushMsgFilter);
		
		// add presence notification
		PacketFilter presenceInFilter = new PacketTypeFilter(Presence.class) {
			
			@Override
			public boolean accept(Packet packet) {
				Presence presence = (Presence) packet;
				if (MsgTypeKey.inviteStatus.equals(presence.getType().name())) 
				{
					return true;
				}
				return false;
			}
		};
		
		// Registered on the stored connection manager's connection rather than the parameter, so
		// init must already have stored the same connection.
		this.xmppConnectionManager.getConnection().addPacketListener(new SingleInvitationListener(), presenceInFilter);
				
	}
	
	//-------------------- define broadcast action here ---------------------------
	/**
	 * get new message broadcast action
	 * return string for new message broadcast
	 * it is in the format as: dewmob.newmsg.{appkey}{packagename}
	 * @return
	 */
	public String getNewMessageBroadcastAction () {
		// With a suffix of "acme.demo.appcom.example" this yields
		// "dewmob.newmsg.acme.demo.appcom.example".
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.newmsg.")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	/**
	 * get new cmd message received broadcast intent action
	 * it is in the format as: dewmob.cmdmsg{appkey}{packagename}
	 * @return broadcast action in String format
	 */
	public String getCmdMessageBroadcastAction () {
		// Unlike the other actions there is no dot before the suffix, giving
		// "dewmob.cmdmsgacme..." for the same example.
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.cmdmsg")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	public String getAckMessageBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.ackmsg.")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	public String getDeliveryAckMessageBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.deliverymsg.")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	public String getContactInviteEventBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.contact.invite")
			.append(".").append(this.getBroadcastSuffix());
		return buffer.toString();
	}
	
	public String getErrorMessageBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.errormsg.")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	public String getPushMessageBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		// The only action that ignores the app key and package, so it is the same string for every
		// app.
		buffer.append("dewmob.pushmsg.xh.action");
		
		return buffer.toString();
	}
	
	public String getOfflineMessageBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.offlinemsg.")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	public String getIncomingVoiceCallBroadcastAction () {
		StringBuffer buffer = new StringBuffer();
		// No separator before the suffix here either, so the suffix follows "invite" directly.
		buffer.append("dewmob.incomingvoicecall.invite")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	public String getIncomingCallBroadcastAction() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dewmob.incomingcall.invite")
			.append(this.getBroadcastSuffix());
		
		return buffer.toString();
	}
	
	// appkey with '#' and '-' replaced by '.', followed by the package name if a context is known
	private String getBroadcastSuffix() {
		// replaceAll takes a regular expression, but "#" and "-" are literal there. For example,
		// APPKEY "acme#demo-app" with package "com.example" gives "acme.demo.appcom.example", with
		// no separator between key and package.
		StringBuffer buffer = new StringBuffer();
		if (this.applicationContext != null) {
			buffer.append(
					KMChatConfig.getInstance().APPKEY.replaceAll("#", ".")
							.replaceAll("-", "."))
					.append(this.applicationContext.getPackageName());
		} else {
			buffer.append(KMChatConfig.getInstance().APPKEY.replaceAll("#", ".").replaceAll("-", "."));
		}
		return buffer.toString();
	}
	
	/**
	 * get message with msgId
	 * @param msgId
	 * @return KMMessage
	 */
	public KMMessage getMessage(String msgId) {
		return KMConversationManager.getInstance().getMessage(msgId);
	}
	
	
	/**
	 * add the message to its conversation
	 */
	void addMessage(KMMessage msg) {
		KMConversationManager.getInstance().addMessage(msg);
	}
	
	
	/**
	 * add the message to its conversation
	 * 
	 * @param msg 
	 * @param hasNewMessage passed on to the conversation manager
	 */
	void addMessage(KMMessage msg, boolean hasNewMessage) {
		KMConversationManager.getInstance().addMessage(msg, hasNewMessage);
	}
	
	/**
	 * get conversation by given id, as a group conversation
	 * if a group with this id is known
	 * @param id
	 * @return
	 */
	public KMConversation getConversation(String id) {
		// A conversation id counts as a group only if KMGroupManager currently knows a group with
		// that id. An id for a group that is not loaded yet is treated as a single chat.
		if (KMGroupManager.getInstance().getGroup(id) != null) {
			return KMConversationManager.getInstance().getConversation(id, true);
		} else {
			return KMConversationManager.getInstance().getConversation(id, false);
		}
	}
	
	/**
	 * get conversation by given id
	 * @param id conversation id, it is the username for single chat and groupId for group chat
	 * @param isGroup group chat or not
	 * @return The KMConversion
	 */
	public KMConversation getConversation(String id, boolean isGroup) {
		return KMConversationManager.getInstance().getConversation(id, isGroup);
	}
	
	/**
	 * delete the conversation
	 * @param conversationId the conversation id
	 * @return true is delete is succeed, return false if 
	 *         some error happened.
	 */
	public boolean deleteConversation(String conversationId) {
		return KMConversationManager.getInstance().deleteConversation(conversationId);
	}
	
	/**
 	 * 清空并删除所有的conversation和消息
	 */
	public void deleteAllConversation() {
		KMConversationManager.getInstance().deleteAllConversations();
	}
	
	/**
	 * reset all unread msgcount
	 */
	public void resetAllUnreadMsgCount() {
		KMConversationManager.getInstance().resetAllUnreadMsgCount();
	}
	
	/**
	 * delete the conversation with messages flag
	 * @param conversationId the conversation id
	 * @param deleteMessages if true, the messages under the conversation will be deleted as well
	 * @return true is delete is succeed, return false if 
	 *         some error happened.
	 */
	public boolean deleteConversation(String conversationId, boolean deleteMessages) {
		return KMConversationManager.getInstance().deleteConversation(conversationId, deleteMessages);
	}
	
	/**
	 * clear a conversation
	 *  
	 * this api will remove all messages under the conversation
	 * and keep the conversation only
	 * @param conversationId
	 * @return
	 */
	public boolean clearConversation(String conversationId) {
		return KMConversationManager.getInstance().clearConversation(conversationId);
	}
	
	/**
	 * load all the conversations asynchronously, with
	 * the number of messages set in the chat options
	 */
	public void loadAllConversations (KMCallBack cb) {
		KMConversationManager.getInstance().asyncloadAllConversations(
				cb, chatOptions.getNumberOfMessagesLoaded());
	}
	
	/**
	 * load all the conversations asynchronously, with
	 * the number of messages set in the chat options
	 */
	public void asyncLoadAllConversations (KMCallBack cb) {
		asyncLoadAllConversations(cb, chatOptions.getNumberOfMessagesLoaded());
	}
	
	/**
	 * load all the conversations asynchronously, with
	 * numOfMessages messages per conversation
	 */
	void asyncLoadAllConversations (final KMCallBack cb, final int numOfMessages) {
		KMConversationManager.getInstance().asyncloadAllConversations(
				cb, numOfMessages);
	}
	
	/**
	 * load all the conversations, with
	 * the number of messages set in the chat options
	 */
	public void loadAllConversations () {
		KMConversationManager.getInstance().loadAllConversations(chatOptions.getNumberOfMessagesLoaded());
	}

	/**
	 * Call {@link #loadAllConversations()} or asyncLoadAllConversations to load all conversations
	 * @return
	 */
	public Hashtable getAllConversations() {
		return KMConversationManager.getInstance().getAllConversations();
	}
	/**
	 * get all the unread messages count for 
	 * all the converstaions
	 * @return all the conversations unread message count
	 */
	public int getUnreadMsgsCount() {
		return KMConversationManager.getInstance().getUnreadMsgsCount();
	}
	
	/**
	 * ack that the msg is read.
	 * @param conversationId
	 * @param msgId
	 * @throws DewMobException
	 */
	public void ackMessageRead(String conversationId, String msgId) throws DewMobException {
		// Returns silently when acks are disabled in the options. Otherwise it throws from
		// checkConnection before any chat is touched.
		if ( !this.chatOptions.getRequireAck()) {
			DmLog.d(TAG, "chat option reqire ack set to false. skip send out ask msg read");
			return;
		}
		checkConnection();
		
		// Maps the username to a JID and makes sure a Chat exists and is cached for it before the
		// read ack is sent.
		String jid = KMContactManager.getJidFromUserName(conversationId);
		Chat chat = this.chats.get(jid);
		if (chat == null) {
			chat = xmppChatManager.createChat(jid, null);
			this.chats.put(jid, chat);
		}
		KMMessageHandler.getInstance().ackMessageRead(this.getCurrentUser(), conversationId, msgId);
	}
	
	/**
	 * fetch the message asynchronously
	 * 
	 * @param message
	 */
	public void asyncFetchMessage(KMMessage message) {
		KMMessageHandler.getInstance().asyncFetchMessage(message);
	}
	
	private void notifyMessageHandlerConnectionConnected() {
		KMMessageHandler.getInstance().onConnected();
	}
	// check send msg valid: is sdk init, is param is valid, then send msg
	
	public void sendMessage(final KMMessage message) throws DewMobException {
		sendMessage(message, null);
	}
	
	public void sendMessage(final KMMessage message, final KMCallBack callback) {
		// A null connection manager means no connection was ever bound. The callback gets -1022
		// asynchronously and nothing is written to the database.
		if (this.xmppConnectionManager == null) {
			KMMessageUtils.asyncCallback(callback, -1022, "connection init is failed due to failed login");
			return;
		}
		
		int code = 0;
		// A non-zero validation code marks the message FAIL and persists that status before the
		// callback. A null callback skips only the callback, not the status write.
		if ((code = KMMessageUtils.checkMessageError(message)) != 0) {
			message.status = KMMessage.Status.FAIL;
			ContentValues values = new ContentValues();
	        // The status is stored as the text form of the enum ordinal, so reordering
	        // KMMessage.Status would change the meaning of stored rows.
	        values.put("status", message.status.ordinal() + "");
	        DewChatDB.getInstance().updateMessageByMsgid(message.msgId, values);
			if (callback != null) {
				KMMessageUtils.asyncCallback(callback, code, "send message error");
			}
			return;
		}
		
		boolean isGroup = false;
		if (message.getChatType() ==  KMMessage.ChatType.GroupChat) {
			isGroup = true;
		}
		
		if (isGroup) {
			sendGroupMessage(message, callback);
			return ;
		}
		
		String toJid = message.to.jid;
		// Bare user names get the configured domain appended: "alice" becomes "alice@" plus
		// DOMAIN. A JID that already contains "@" is used as is.
		if (!toJid.contains("@"))
		{
			toJid = toJid + "@" + KMChatConfig.getInstance().DOMAIN;
		}
		Chat chat = this.chats.get(toJid);
		if (chat == null) {
			DmLog.d(TAG, "create a new chat for jid:" + toJid);
			// The new chat is not stored here. It enters the cache through KMChatManagerListener
			// when the chat manager reports the creation.
			chat = xmppChatManager.createChat(toJid, null); 
		}
		KMMessageHandler.getInstance().sendMessage(chat, message, callback);
	}

	public void sendGroupMessage(final KMMessage message, final KMCallBack callback) {
		KMMessageHandler.getInstance().sendGroupMessage(message, callback);
	}

	/**
	 * Clears the notification counter and any shown notification. Safe to call before onInit
	 * because of the null check.
	 */
	public void activityResumed() {
		if (notifier != null) {
			notifier.resetNotificationCount();
			notifier.cancelNotificaton();
		}
	}
	
	public void saveMessage(KMMessage message) {
		KMConversationManager.getInstance().saveMessage(message);
	}
	
	public void saveMessage(KMMessage message, boolean notify) {
		KMConversationManager.getInstance().saveMessage(message, notify);
	}
	
	// ---------------------------------------------------------------
	void notifyMessage(KMMessage msg) {
		this.notifier.notifyChatMsg(msg);
	}
	
	void notifyPushMessage(KMMessage msg) {
		this.notifier.sendPushMsgBroadcast(msg);
	}
	
	
	void broadcastMessage(KMMessage msg) {
		DmLog.d(TAG, "broad offline msg");
		this.notifier.sendBroadcast(msg);
	}
	
	void notifiyReadAckMessage(String from, String msgId) {
		this.notifier.sendReadAckMsgBroadcast(from, msgId);
	}
	
	void notifyDeliveryAckMessage(String from, String msgId) {
		this.notifier.sendDeliveryAckMsgBroadcast(from, msgId);
	}
	
	
	void notifyIncomingCall(String from, String to) {
		this.notifier.sendIncomingVoiceCallBroadcast(from, to);
	}
	
	/**
	 * on reconnection is successful
	 */
	public void onReconnectionSuccessful() {
		// The message handler's onConnected runs on the handler thread, while listener callbacks
		// run on the pool, so the two can interleave.
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				notifyMessageHandlerConnectionConnected();
			}
			
		});
		this.threadPool.submit(new Runnable() {

			@Override
			public void run() {
				// Iterating a toArray snapshot lets listeners add or remove themselves during a
				// callback without a ConcurrentModificationException.
				Object[] connArray = connectionListeners.toArray();
				
				DmLog.e(TAG, "Trying to notify connectionsuccess");
				for (Object conn : connArray) {
					ConnectionListener listener = (ConnectionListener) conn;
					DmLog.e(TAG, "Prepare to notify:" + listener);
					listener.connected();
				}
				
				
				Object[] newConnArray = newConnectionListeners.toArray();
				for (Object conn : newConnArray) {
					KMConnectionListener listener = (KMConnectionListener) conn;
					DmLog.e(TAG, "Prepare to notify:" + listener);
					listener.onConnected();
				}
			}
			
		});
	}

	/**
	 * Translates connection events into the codes KMConnectionListener sees: -1 for a normal
	 * close, -2 for a close on error, and -3 for a failed reconnection.
	 */
	class XmppConnectionListener implements CustomConnectionListener {

		private XmppConnectionListener() {
		}

		@Override
		public void connectionClosed() {
			DmLog.d(TAG, "closing connection");
			handler.post(new Runnable() {

				@Override
				public void run() {
					KMMessageHandler.getInstance().onDisconnected();
				}
				
			});
			
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					Object[] connArray = connectionListeners.toArray();
					DmLog.e(TAG, "Try to notify disconnect:" + connArray.length);
					for (Object conn : connArray) {
						ConnectionListener listener = (ConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.closed();
					}
					
					
					Object[] newConnArray = newConnectionListeners.toArray();
					for (Object conn : newConnArray) {
						KMConnectionListener listener = (KMConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.onDisconnected(-1, "kicked by other");
					}
				}
				
			});
			
		}

		@Override
		public void connectionClosedOnError(final Exception e) {
			DmLog.d(TAG, "connectionClosedOnError");
			//团队移除
			KMGroupManager.getInstance().removeMucs();
			handler.post(new Runnable() {

				@Override
				public void run() {
					KMMessageHandler.getInstance().onDisconnected();
				}
				
			});
			
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					Object[] connArray = connectionListeners.toArray();
					DmLog.e(TAG, "Try to notify error:" + connArray.length);
					for (Object conn : connArray) {
						ConnectionListener listener = (ConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.error(e.getMessage(), -1);
					}
					
					
					Object[] newConnArray = newConnectionListeners.toArray();
					for (Object conn : newConnArray) {
						KMConnectionListener listener = (KMConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						// The new-style listeners receive the message of the exception's cause, or
						// null when there is no cause. The old-style listeners receive the
						// exception's own message.
						Throwable throwable = e.getCause();
						String cause = null;
						if (throwable != null) {
							cause = throwable.getMessage();
						}
						listener.onDisconnected(-2, cause);
					}
				}
				
			});

		}

		@Override
		public void reconnectingIn(int seconds) {
			DmLog.d(TAG, "reconnectingIn in " +  seconds);
		}

		@Override
		public void reconnectionSuccessful() {
			DmLog.d(TAG, "reconnectionSuccessful");
			// The heartbeat is rescheduled before listeners learn of the reconnection.
			KMSessionManager.getInstance().scheduleNextHeartBeat();
			onReconnectionSuccessful();
		}

		@Override
		public void reconnectionFailed(final Exception e) {
			DmLog.d(TAG, "reconnectionFailed");
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					KMMessageHandler.getInstance().onDisconnected();
				}
				
			});
			
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					Object[] connArray = connectionListeners.toArray();
					DmLog.e(TAG, "Try to notify reconnectionFailed:" + connArray.length);
					for (Object conn : connArray) {
						ConnectionListener listener = (ConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.error(e.getMessage(), -1);
					}
					
					Object[] newConnArray = newConnectionListeners.toArray();
					for (Object conn : newConnArray) {
						KMConnectionListener listener = (KMConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						Throwable throwable = e.getCause();
						String cause = null;
						if (throwable != null) {
							cause = throwable.getMessage();
						}
						listener.onDisconnected(-3, cause);
					}
				}
				
			});

		}

		@Override
		public void onConnectionSuccessful() {
			DmLog.d(TAG, "onConnectionSuccessful");

			// The message handler is marked connected and the contact manager is initialised with
			// the current connection before any listener hears of the connection.
			notifyMessageHandlerConnectionConnected();
			KMSessionManager.getInstance().scheduleNextHeartBeat();
			KMContactManager.getInstance().init(KMChat.getInstance().getAppContext(), xmppConnectionManager);
			if (xmppConnectionManager != null) {
				String last = KMSessionManager.getInstance().getLastLoginUser();
				String now = xmppConnectionManager.getCurrentUser();
				if (now != null && (last == null || !last.equals(now))) {//确保只在第一次登陆或者切换用户时执行
					KMSessionManager.getInstance().setLastLoginUser(now);//比较保存上次登陆用户，退出登录的时候清空
					KMSessionManager.getInstance().setLastLoginPwd(xmppConnectionManager.getCurrentPwd());
				}
			}
			
			// Conversations are reloaded on the handler thread with the configured
			// per-conversation message count.
			handler.post(new Runnable() {

				@Override
				public void run() {
					KMConversationManager.getInstance().loadAllConversations(chatOptions.getNumberOfMessagesLoaded());
				}
				
			});
			
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					Object[] connArray = connectionListeners.toArray();
					DmLog.e(TAG, "Try to notify connectionsuccess:" + connArray.length);
					for (Object conn : connArray) {
						ConnectionListener listener = (ConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.connected();
					}
					
					
					Object[] newConnArray = newConnectionListeners.toArray();
					for (Object conn : newConnArray) {
						KMConnectionListener listener = (KMConnectionListener) conn;
						DmLog.e(TAG, "Prepare to notify:" + listener);
						listener.onConnected();
					}
				}
				
			});
		}

		@Override
		public void onConnecting() {
			DmLog.d(TAG, "onConnecting...");
		}

		@Override
		public void connected(XMPPConnection conn) {
			
		}

		@Override
		public void authenticated(XMPPConnection conn) {
			
		}

	}

	
	/**
	 * Caches every chat, whether created locally or by an incoming message, keyed by its
	 * participant JID. A later chat for the same participant replaces the earlier entry.
	 */
	private class KMChatManagerListener implements ChatManagerListener {
		
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			String key = chat.getParticipant();
			DmLog.d(TAG, "xmpp chat created for: " + key);
			chats.put(key, chat);
		}
		
		
	}
	
	/**
	 * Invite presences are processed at once only while KMChat.appInited is true. Otherwise they
	 * are queued for processOfflinePresenceMessages.
	 */
	private class SingleInvitationListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof Presence) {
				Presence invite = (Presence) packet;
				if (KMChat.getInstance().appInited) {
					processRosterPresence(invite);
				} else {
					DmLog.d(TAG, "received roster presence, but app is not ready");
					offlineRosterPresenceList.add(invite);
				}
			}
		}
	}
}
