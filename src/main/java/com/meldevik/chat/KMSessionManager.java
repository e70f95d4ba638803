/*
 * Keeps one process-wide chat session: the XMPP connection manager, the current user, and the last
 * login credentials, which are cached in fields and in the default SharedPreferences with the
 * password stored through the chat manager's crypto utils. login() opens the user's database and
 * starts a thread that runs the synchronized loginSync; loginSync rebuilds the connection manager,
 * registers a one-shot result listener and calls connectSync. The thread then waits for the login
 * result code and forwards it to that listener. On success the listener starts the heartbeat,
 * saves the credentials and initialises contacts. logout and syncLogout stop the heartbeat and
 * disconnect, and checkConnection lets other operations fail fast when the connection is down.
 */
package com.meldevik.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;

import com.meldevik.callback.KMCallBack;
import com.meldevik.exception.DewMobException;
import com.meldevik.exception.KMAuthenticationException;
import com.meldevik.exception.KMNetworkUnconnectedException;
import com.meldevik.extend.KMContact;
import com.meldevik.log.DmLog;
import com.meldevik.utils.PathUtil;

import org.jivesoftware.smack.OnLoginListener;
import org.jivesoftware.smack.XMPPConnection;

public class KMSessionManager {
	private static final String TAG = "Session"; //$NON-NLS-1$
	public final static String HEARTBEAT_PING = "dewmob.chat.heatbeat.ping"; 
	public final static String HEARTBEAT_TIMEOUT = "dewmob.chat.heatbeat.timeout";
	/**
	 * Created eagerly when the class loads, and both getInstance variants return this one object.
	 */
	private static KMSessionManager instance = new KMSessionManager();
	/**
	 * Stays null until the first loginSync creates it in initXmppConnection; later logins reuse
	 * the same object after disconnecting it.
	 */
	XmppConnectionManager xmppConnectionManager=null;
	Context appContext=null;
	/**
	 * Replaced by loginSync before the database load, even if the login later fails;
	 * getLoginUserName needs it set.
	 */
	public KMContact currentUser = null;
	
	/**
	 * Cached copies of the stored credentials: null means not yet read from preferences, and ""
	 * means nothing is stored.
	 */
	private String               lastLoginUser = null;
	private String               lastLoginPwd  = null;
	
	private static final String  PREF_KEY_LOGIN_USER = "dewmob.chat.loginuser"; 
	private static final String  PREF_KEY_LOGIN_PWD = "dewmob.chat.loginpwd"; 
	
	
	/**
	 * A non-null context replaces the stored one on every call, while null keeps the previous one.
	 */
	public static synchronized KMSessionManager getInstance(Context context){
		if(context!=null){
			instance.appContext=context;
		}
		return instance;
	}
	public static synchronized KMSessionManager getInstance(){
		// The KMChat context is used only when no context has been set yet.
		if(instance.appContext==null){
			instance.appContext=KMChat.getInstance().getAppContext();
		}
		return instance;
	}
	
	synchronized KMSessionManager onInit(){
		
		DmLog.d(TAG, "KMSessionManager init---");

		if (appContext == null) {
			appContext = KMChat.getInstance().getAppContext();
		}
		return this;
	}
	
	public String getLoginUserName(){
		return currentUser.username;
	}

	XMPPConnection getConnection(){
		return xmppConnectionManager!=null?xmppConnectionManager.getConnection():null;
	}
	
	void forceReconnect(){
		if(xmppConnectionManager!=null){
			xmppConnectionManager.forceReconnect();
		}
	}
	
	/**
	 * Throws KMNetworkUnconnectedException when there is no manager or no connection. When the
	 * connection exists but is not connected or not authenticated, it first runs reconnectSync and
	 * then still throws, so the caller gets the exception in that case as well and must retry its
	 * operation.
	 */
	void checkConnection() throws DewMobException{
		DmLog.d(TAG, "check connection..."); //$NON-NLS-1$
		if(xmppConnectionManager==null){
			throw new KMNetworkUnconnectedException("xmppConnectionManager is null");
		}
		if(xmppConnectionManager.getConnection()==null){
			throw new KMNetworkUnconnectedException("connection is null");	
		}
		DmLog.i(TAG,"isConnected():"+xmppConnectionManager.isConnected()+"  isAuthenticated():"+xmppConnectionManager.getConnection().isAuthenticated());
		if (!xmppConnectionManager.isConnected() || !xmppConnectionManager.getConnection().isAuthenticated()) {
		
			DmLog.e(TAG , "network unconnected");
			
			xmppConnectionManager.reconnectSync();
			
			DmLog.d(TAG, "KMNetworkUnconnectedException(connection is not connected)...."); //$NON-NLS-1$
			throw new KMNetworkUnconnectedException("connection is not connected");
		}
		DmLog.d(TAG, "check connection ok");
	}
	

	/**
	 * Runs on the caller's thread and holds this object's lock for the whole call. Error codes:
	 * -1005 for empty credentials or rejected login, -1003 for other connect failures, -1 for a
	 * database load failure. Returns true only when connectSync ran, so a result code is to come
	 * on loginQueue.
	 */
	final synchronized boolean loginSync(String userName , String password , boolean reconnect , KMCallBack callback){
		
		if(userName==null||password==null||userName.equals("")||password.equals("")){
			if(callback!=null){
				callback.onError(-1005, "the username or password is null or empty!");
			}
			return false;
		}
		
		// getLastLoginPwd returns null after a failed decrypt, so equals() is false and the full
		// login path runs.
		boolean sameUser = userName.equals(getLastLoginUser())&&
				          password.equals(getLastLoginPwd());
		
		DmLog.d(TAG, "loginSync : in process "+ Process.myPid());
		
		final String jid =  KMContactManager.getJidFromUserName(userName);
		
		DmLog.d(TAG, "login with jid:"+jid);
		
		// Started before the connection is set up and handed to the manager through setChatTag, so
		// the measured time includes the connect.
		KMTimeTag tag = new KMTimeTag();
		tag.start();
		// An authenticated connection with unchanged credentials is reused. Here onSuccess fires
		// at once, and false is returned even though the login succeeded, so the login thread does
		// not wait on loginQueue.
		if(isConnected()&&sameUser){
			    // 已经登录
			
			    loginOngoing = false;
		
			    DmLog.d(TAG, "resue existing connection manager");
			    xmppConnectionManager.reuse();
			    DmLog.d(TAG,"already loggedin and conected. skip login");	
			    if(callback!=null)
				  callback.onSuccess();
			    return false;
		}
		


		currentUser = new KMContact(jid,userName);
		
		// A database load failure reports onError(-1) and ends the login.
		try{
			loadDB();
		}catch(Exception e){
			loginOngoing = false;		
			e.printStackTrace();
			if(null!=callback)
				callback.onError(-1, e.toString());
			return false;
		}
		
        try {
        
            // Replaces any context set through getInstance(Context) with the KMChat one.
            appContext = KMChat.getInstance().getAppContext();
            // Must come before setChatTag and addOnLoginListener, because on the first login this
            // call creates xmppConnectionManager.
            initXmppConnection(jid, password);
            // Creates the per-app-key, per-user directories that ReceiveMessageThread later builds
            // file paths from.
            PathUtil.getInstance().initDirs(KMChatConfig.getInstance().APPKEY,userName,appContext);
            
            xmppConnectionManager.setChatTag(tag);
            
            // The result code reaches this listener later, through notifyOnLoginListener in
            // login(); 0 means success. A null callback only skips the onSuccess/onError calls.
            xmppConnectionManager.addOnLoginListener(new OnLoginListener(){
				@Override
				public void onResultCode(int resultCode) {
						if(resultCode==0){
							
							scheduleNextHeartBeat();
							
							String lastLoginedUser = getLastLoginUser();
							
							// Credentials are written only when the user name or the password
							// differs from the stored one.
							if(!userName.equals(lastLoginedUser)||!password.equals(getLastLoginPwd())){
								setLastLoginUser(userName);
								setLastLoginPwd(password);	
							}
							
							// The contact manager is bound to the newly created connection manager
							// only after a successful login.
							KMContactManager.getInstance().init(appContext,xmppConnectionManager);
							
							loginOngoing = false;							

							if(callback!=null)
								callback.onSuccess();
						}else{
							if(callback!=null)
								callback.onError(-1005, "invalid user or password");
							// The exception is thrown and caught on the spot only to print a stack
							// trace; nothing propagates to the caller.
							try {
								throw new KMAuthenticationException("invalid password or username");
							} catch (KMAuthenticationException e) {
								e.printStackTrace();
							}
						}
				}
			});

            // The listener is already registered, so it is in place when login() later forwards
            // the result code.
            xmppConnectionManager.connectSync(reconnect);
        } catch (KMAuthenticationException e) {
        	e.printStackTrace();
        	loginOngoing = false;
        	if(callback!=null){
        		DmLog.e(TAG,"EMAuthenticationException failed: "+e.toString());
				callback.onError(-1005, "invalid password or username");
        	}
        	return false;
        } catch (Exception e) {
        	loginOngoing = false;		
        	e.printStackTrace();
        	DmLog.e(TAG,"xmppConnectionManager.connectSync() failed: "+e.getMessage());
        	if(callback!=null)
        		callback.onError(-1003,e.getMessage());
        	return false;
        }
        
        loginOngoing = false;
        DmLog.i(TAG, "DewMob Server connected.");
        return true;
	}
	
	boolean loginOngoing = false;
	
	/**
	 * Opens the user's database on the caller's thread, then logs in on a background thread. When
	 * loginSync has connected, that thread blocks on loginQueue until one result code arrives and
	 * forwards it to the login listeners; an interrupt only repeats the take. Otherwise loginSync
	 * has already answered the callback and the thread ends.
	 */
	void login(final String userName,final String password,final boolean reconnect, final KMCallBack callback){
		
		// Runs on the caller's thread before the login thread starts, so loadDB inside loginSync
		// finds this user's database initialised.
		KMChatManager.getInstance().initDB(userName);
		
		Thread loginThread = new Thread () {
			@Override
			public void run() {
				if(!loginSync(userName,password,reconnect,callback)){
					return;
				}
				
				while (true) {
					Integer resultCode;
					try {
						// take() blocks until connectSync's side puts a code; an interrupt leaves
						// the loop running, so exactly one code is taken and forwarded.
						resultCode = (Integer) xmppConnectionManager.getConnection().loginQueue.take();
						xmppConnectionManager.getConnection().notifyOnLoginListener(resultCode);
						break;
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
	     };
	
	 loginThread.setPriority(Thread.MAX_PRIORITY - 1);
	 loginThread.start();
	}
    
	
	/**
	 * Returns at once, while the disconnect runs on its own thread; use syncLogout to block until
	 * it is done.
	 */
	public void logout(){
		
		Thread logoutThread = new Thread () {
			@Override
			public void run() {
				DmLog.d(TAG,"Session logout");
				syncLogout();		
			}
	     };
	 
	    logoutThread.setPriority(Thread.MAX_PRIORITY - 1);
		logoutThread.start();
	}
	
	public void syncLogout(){
		
		DmLog.d(TAG,"Session logout");
		
		// The heartbeat is stopped before the disconnect. Any exception from disconnect, including
		// a null manager, is swallowed, so loginOngoing always ends up false.
		stopHeartbeatTimer();
		
		try {
			xmppConnectionManager.disconnect();
		}catch(Exception e){			
		}

		loginOngoing = false;
	}
	
	
	void loadDB(){
		KMChatManager.getInstance().loadDB();
	}

	/**
	 * The existing manager is disconnected, with failures only logged, and then re-initialised
	 * with the new jid and password; the chat manager is told about it in either case.
	 */
	private void initXmppConnection(String jid, String password) {
		if(xmppConnectionManager!=null){
			try{
				DmLog.d(TAG, "try to disconnect previous connection"); 
				xmppConnectionManager.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			xmppConnectionManager = new XmppConnectionManager();
		}
		xmppConnectionManager.onInit(jid,password);
		KMChatManager.getInstance().onNewConnectionCreated(xmppConnectionManager);
	}

	public boolean isConnected(){
		// The non-short-circuit & calls both checks; the result is true only when the manager
		// reports connected and authenticated.
		return xmppConnectionManager==null?false:xmppConnectionManager.isConnected()&xmppConnectionManager.isAuthentificated();
	}
	
	/**
	 * Needs appContext to be non-null on the first read; a missing key gives "".
	 */
	String getLastLoginUser(){
		if(lastLoginUser==null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			lastLoginUser = sp.getString(PREF_KEY_LOGIN_USER,"");
		}
		return lastLoginUser;
	}
	
	void setLastLoginUser(String userName){
		if(userName!=null){
			lastLoginUser = userName;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = sp.edit();	
			editor.putString(PREF_KEY_LOGIN_USER,userName);
			editor.commit();
		}
	}
	
	String getLastLoginPwd(){
		if(lastLoginPwd==null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			String pwd = sp.getString(PREF_KEY_LOGIN_PWD,"");
			// No stored value caches "" without calling decrypt.
			if(pwd.equals("")){
				lastLoginPwd = "";
				return lastLoginPwd;
				
			}
			
			try {
				// If decryption throws, the field stays null and null is returned, so the next
				// call reads and tries to decrypt again.
				lastLoginPwd = KMChatManager.getInstance().getCryptoUtils().decryptBase64String(pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastLoginPwd;
	}
	
	/**
	 * Writes "" rather than removing the key. loginSync rejects empty user names, so a cleared
	 * value never counts as the same user.
	 */
	void clearLastLoginUser(){
		try{
			lastLoginUser = "";
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = sp.edit();	
			editor.putString(PREF_KEY_LOGIN_USER,lastLoginUser);
			editor.commit();
		}catch(Exception e){
			
		}
	}
	
	void clearLastLoginPwd(){
		try{
			lastLoginPwd = "";
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = sp.edit();	
			editor.putString(PREF_KEY_LOGIN_PWD,lastLoginPwd);;
			editor.commit();
		}catch(Exception e){			
		}
	}
	
	/**
	 * The field is updated before encrypting, so if encryption throws, memory holds the new
	 * password while preferences keep the old one.
	 */
	void setLastLoginPwd(String password){
		if(password!=null){
			lastLoginPwd = password;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = sp.edit();	
			try {
				editor.putString(PREF_KEY_LOGIN_PWD,KMChatManager.getInstance().getCryptoUtils().encryptBase64String(password));
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Needs xmppConnectionManager to exist; the success listener in loginSync calls it after the
	 * connection has been created.
	 */
	public void scheduleNextHeartBeat() {
		xmppConnectionManager.scheduleNextHeartBeat();
	}	

	void stopHeartbeatTimer(){
		DmLog.d(TAG, "stop heart beat timer");
		if(xmppConnectionManager!=null){
			xmppConnectionManager.stopHeartbeatTimer();
		}
	}
	
}
