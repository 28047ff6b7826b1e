/*
 * Gives an app one object that ties together a server connection, file sync, credit, stored
 * alerts, stage achievements and local resource files. The constructor builds the connection
 * manager, restores any saved server endpoint, registers this object as the connection's response
 * and alert handler and as the sync observer, then reloads alerts saved to disk. Most network
 * actions follow one pattern: check reachability, switch the connection to its signaling layer,
 * push one RPC message and send, swallowing any exception. Incoming signaling commands are routed
 * in handleSignalingMessage into personal storage, the sync manager, credit and notifications.
 * Alerts sit in a bounded queue that is rewritten to a file after every change.
 */
package com.aldemex.communications.apps;

import com.aldemex.communications.apps.common.GameStageAchievement;
import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.notifications.NotificationManager;
import com.aldemex.communications.protocol.AlertData;
import com.aldemex.communications.protocol.AlertMessageObserver;
import com.aldemex.communications.protocol.ConnectionManager;
import com.aldemex.communications.protocol.ResponseHandler;
import com.aldemex.communications.security.EncryptionCodec;
import com.aldemex.communications.security.NoEncryptionCodec;
import com.aldemex.communications.security.StringXORCharCodec;
import com.aldemex.communications.storage.EventStorageBucket;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.storage.SynchronizationManager;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.communications.util.Base64;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Implements the three callback interfaces so that the connection manager and the sync manager
 * call back into this same object; several callbacks have empty bodies here, which subclasses may
 * override.
 */
public class ConnectivityFacade implements SynchronizationObserver,ResponseHandler, AlertMessageObserver{

	public static final String __WB_SERVER_ENDPOINT = "WB_COMM_ENDPOINT";
	public static final String __WB_LANGUAGE_CODE = "WB_LANG_CODE";
	/**
	 * File name that, when the sync manager reports it updated, makes updatedFileSignal call
	 * sendMarketingRequest.
	 */
	protected static final String __MK_FILENAME = "mk_indication";
	protected static final String __CODE_ACTIVATIONS_CODE = "N_CODE_ACTIVATION";
	protected static final String __VAR__GLOBAL_POINTS = "_WB_GLOBAL_POINTS";
	protected static final String __CHANGE_END_POINT_MESSAGE = "CEP";
	protected static final String __FB_CONFIGURATION_ID = "_WB_FB_ID";
	/**
	 * Message value that marks a stored alert as an asset message rather than a user alert; the
	 * alert getters split the shared queue on this value.
	 */
	protected static final String __ASSET_MESSAGE_COMMAND = "@SSET";
	protected static final String __VAR_C2M_ID = "C2M_ID";
	protected static final String __VAR_C2M_ID_FLAG = "C2M_ID_FLAG";
	protected static final String __ACHIEVEMENTS_CODE_VAR = "_WB_VACH";
	protected static final String __PERSONAL_FT_VARIABLE = "FTIME";
	/**
	 * This and __PADDING_B surround the device id to form the string the storage codec is built
	 * from in getSerializerEncoder.
	 */
	public static final String __PADDING_A	= "0XA";
	public static final String __PADDING_B	= "ZYB";
	public static final byte __ENC_HEADER 	= 0x0;
	/**
	 * Prefix added to resource names when inStorage is true; only files under this prefix go
	 * through the codec.
	 */
	protected static final String __STORAGE_FILES 	= "storage/";
	protected static final String __ALREADY_ACTIVATED_SHORT_CODE_VAR = "_WB_VAR_SHORT_CODE";
	
	public static final int __APP_BUCKET_ID = 0; 
	public static final String __BOOTSTRAP_URL = "http://server.example/bootstrap";
	protected static final String __ALERTS_STORAGE_BUCKET_FILENAME = "alerts.plist";
	public static final String __EVENTS_STORAGE_BUCKET_FILENAME = "wb.event-record.db";
	/**
	 * Capacity of the alert queue; once it is full, handleAlertMessage drops the oldest entry
	 * before adding a new one.
	 */
	public static final int __MAX__STORED_ITEMS = 20;
	public static final int __MAX_EVENT_FILE_SIZE = 32000;
	
	protected CommunicationsContext _context; 
	protected EventStorageBucket _storageBucket;
	/**
	 * When true, getSerializerEncoder returns the device-keyed codec; when false, storage files
	 * are written and read as plain bytes.
	 */
	protected boolean _encryptedSerialization = true;
	protected String _bootstrapURL;
	protected AlertMessageObserver _alertObserver;
	protected ConnectionManager _conn;
	protected SynchronizationManager _syncManager;
	protected RPCInterface _rpcInterface;
	protected PersonalStorageFacade _storageManager;
	protected VirtualAssetsManager _assetManager;
	protected boolean _activeEventSend;
	/**
	 * Holds user alerts and asset messages together in arrival order; loadAlerts replaces the
	 * whole object when a saved copy can be read.
	 */
	protected ArrayBlockingQueue<AlertData> _alertBucket;
	protected boolean _enableAlertStorage;
	protected FacebookPlayerHandler _fbHandler;
	protected NotificationManager _notificationManager;
	
	public ConnectivityFacade(CommunicationsContext ctx,String endPoint){
		this._context = ctx;
		this._storageBucket = new EventStorageBucket(ctx, __EVENTS_STORAGE_BUCKET_FILENAME);
		this._conn = new ConnectionManager(ctx, endPoint);
		// This step must come after _conn is built, because updateServerEndpoint reconfigures it;
		// a non-empty saved endpoint overrides the endPoint argument.
		String serverFound = this._context.getPersonalStorage().getConfigurationParameter(__WB_SERVER_ENDPOINT);
		if(serverFound != null && !"".equals(serverFound))
			updateServerEndpoint(serverFound);
		// Routes the connection's responses and alerts back into this object, so
		// handleSignalingMessage and handleAlertMessage run for server traffic.
		_conn.setResponseHandler(this);
		_conn.setAlertObserver(this);
		this._syncManager = new SynchronizationManager(__APP_BUCKET_ID, this._conn, this);
		this._syncManager.setSyncObserver(this);
		// Has to follow the creation of _syncManager, since the setter forwards straight to it.
		this.setEnableDownloadMimeMultipart(false);
		this._rpcInterface = new RPCInterface();
		this._storageManager = ctx.getPersonalStorage();
		this._assetManager = new VirtualAssetsManager(ctx);
		this._activeEventSend = true;
		// The empty queue is created before loadAlerts so that it stays in use when no alerts file
		// exists or reading it fails.
		this._alertBucket = new ArrayBlockingQueue<AlertData>(__MAX__STORED_ITEMS);
		this._enableAlertStorage = true;
		this._fbHandler = null;
		loadAlerts();
		// Left null here; getNotificationManager creates it on first use.
		this._notificationManager = null;
	}
	
	
	public String getStoredLanguageCode(){
		return getContext().getPersonalStorage().getConfigurationParameter(__WB_LANGUAGE_CODE);
	}
	
	/**
	 * Returns true when the stored language matches the context's language or none was stored yet;
	 * the first call only records the current code. On a mismatch it stores the new code, calls
	 * notifyLanguageChange and returns false, so the next call returns true again.
	 */
	public boolean checkCurrentLanguageCode(){
		boolean result = true;
		String code = getStoredLanguageCode();
		String currentCode = getContext().getLanguage();
		if(code == null){
			getContext().getPersonalStorage().setConfigurationParameter(__WB_LANGUAGE_CODE,currentCode);
		}
		else{
			if(!code.equals(currentCode)){
				result = false;
				getContext().getPersonalStorage().setConfigurationParameter(__WB_LANGUAGE_CODE,currentCode);
				notifyLanguageChange();
			}
		}
		return result;
	}
	
	public void notifyLanguageChange(){
		//Hook for subclasses
	}
	
	
	public NotificationManager getNotificationManager(){
		if(this._notificationManager == null)
			this._notificationManager = new NotificationManager();
		return this._notificationManager;
	}
	
	public void setEnableDownloadMimeMultipart(boolean status){
		this._syncManager.setEnableDownloadMimeMultipart(status);
	}
	
	
	/**
	 * Reports true only on the first call for this storage: defining the FTIME parameter marks the
	 * first run, and every later call finds it defined and returns false.
	 */
	public boolean isFirstTime(){
		boolean isFirst;
		if(this._storageManager.isDefinedParameter(__PERSONAL_FT_VARIABLE))
			isFirst = false;
		else
			isFirst = true;
		if(isFirst)
			this._storageManager.setConfigurationParameter(__PERSONAL_FT_VARIABLE, "X");
		//Return the status
		return isFirst;
	}
	
	/**
	 * Each stage keeps two integer parameters; for world 2, stage 5 the keys are "_WB_VACH_2_5_s"
	 * for stars and "_WB_VACH_2_5_p" for points. saveAchievement builds the same keys, so both
	 * methods must change together.
	 */
	public GameStageAchievement getAchievement(int world,int stage){
		String keyS = __ACHIEVEMENTS_CODE_VAR+"_" + world + "_" +stage+"_s";
		String keyP = __ACHIEVEMENTS_CODE_VAR+"_" + world + "_" +stage+"_p";
		GameStageAchievement result = new GameStageAchievement();
		result.points =  this._storageManager.getIntConfigurationParameter(keyP);
		result.stars =  this._storageManager.getIntConfigurationParameter(keyS);
		return result;
	}
	
	public SynchronizationManager getSyncManager(){
		return this._syncManager;
	}
	
	public RPCInterface getRpcInterface() {
		return this._rpcInterface;
	}
	
	public boolean isEncryptedSerialization() {
		return _encryptedSerialization;
	}

	public void setEncryptedSerialization(boolean _encryptedSerialization) {
		this._encryptedSerialization = _encryptedSerialization;
	}
	
	public void saveAchievement(int world,int stage,GameStageAchievement achievement){
		String keyS = __ACHIEVEMENTS_CODE_VAR+"_" + world + "_" +stage+"_s";
		String keyP = __ACHIEVEMENTS_CODE_VAR+"_" + world + "_" +stage+"_p";
		this._storageManager.setIntConfigurationParameter(keyS, achievement.stars);
		this._storageManager.setIntConfigurationParameter(keyP, achievement.points);
	}
	
	/**
	 * Resets a stage by saving zero points and zero stars under its keys rather than deleting
	 * them.
	 */
	public void clearPointAndStars(int world,int stage){
		GameStageAchievement item = new GameStageAchievement();
		item.points = 0;
		item.stars = 0;
		saveAchievement(world, stage, item);
	}
	
	/**
	 * Does nothing when the context is unreachable; any exception from sync is swallowed, so
	 * callers get no sign of failure.
	 */
	public void synchronizeData(){
		if(this.isReachable()){
			try{
				this._syncManager.sync();
			}catch(Exception ex){
			}
		}
	}
	
	public boolean hasBeenValidated(){
		return this._storageManager.hasBeenValidatedUserId();
	}
	
	/**
	 * Same as synchronizeData, but the sync manager receives the minimum delay it should respect
	 * between syncs.
	 */
	public void syncWithMinimumDelay (int timeBetweenSync){
		if(this.isReachable()){
			try{
				this._syncManager.syncWithMinimumDelay(timeBetweenSync);
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * The registration message and the fingerprint check are pushed first and then sent together
	 * by a single sendMessages call.
	 */
	public void checkRegistration(){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgRegister(_context));
				String fingerprint = getApplicationFingerprint();
				this._conn.pushMessage(_rpcInterface.msgValidationApplicationFingerprint(fingerprint));
				this._conn.sendMessages();
			}catch(Exception ex){
			}
		}
	}
	
	public void flushAlertQueue(){
		this._alertBucket.clear();
	}
	
	/**
	 * Sync callback; only the marketing indication file triggers a request, and every other file
	 * name is ignored.
	 */
	@Override
	public void updatedFileSignal(String fileName) {
		if(__MK_FILENAME.equals(fileName)){
			sendMarketingRequest();
		}
	}
	
	public void sendMarketingRequest(){
		try{
			this._conn.setSignalingLayer();
			this._conn.pushMessage(this._rpcInterface.marketingInformation());
			this._conn.sendMessages();
		}catch(Exception ex){
		}
	}
	
	@Override
	public void upTodateSignal(String fileName) {
		
	}
	
	@Override
	public void fileNotExist(String fileName) {
		
	}

	@Override
	public void endOfSyncronization(int numberOfFiles) {
		
	}
	
	@Override
	public void endOfSyncronizationDownload(int numberOfFiles,int numberOfDownloads,int numberOfErrorsInDownload) {
		
	}

	@Override
	public void handleDataMessage(ProtocolMessageItem packet,String data,
			byte[] incomingData,String fingerPrint) {
		
	}

	/**
	 * Dispatches server signaling by command string and reads arguments from payload by position.
	 * Commands not listed here are ignored.
	 */
	@Override
	public void handleSignalingMessage(ProtocolMessageItem packet) {
		if(__CHANGE_END_POINT_MESSAGE.equals(packet.command)){
			// CEP carries a new server endpoint in its first payload element; a non-empty value is
			// saved and applied to the connection at once.
			String endpoint = packet.payload.elementAt(0);
			if(endpoint != null && !"".equals(endpoint))
				updateServerEndpoint(endpoint);
		}else if("FBM".equals(packet.command)){
			//Communication with facebook user id
			if(packet.payload.size()>0 ){
				String idFacebook = packet.payload.elementAt(0);
				if( idFacebook != null ) 
					if(!"".equals(idFacebook))
						this.setFacebookUser(idFacebook);
			}
		}else if("UBK".equals(packet.command)){
			// UBK switches the sync bundle id; Integer.parseInt throws NumberFormatException for a
			// non-numeric value, and that exception reaches the caller.
			String newBucket = packet.payload.elementAt(0);
			this._syncManager.setBundleId(Integer.parseInt(newBucket));
		}else if("NAC".equals(packet.command)){
			// NAC raises the stored activation counter by one, for example from 3 to 4.
			int number = getActivationsCount();
			number++;
			this._storageManager.setIntConfigurationParameter(__CODE_ACTIVATIONS_CODE, number);
		}else if(("ASTC".equals(packet.command))){
			// ASTC gives the asset id at index 0 and its content at index 1;
			// handleAssetMessageNotification also asks the server to delete the asset.
			handleAssetMessageNotification(packet.payload.elementAt(0),packet.payload.elementAt(1));
		}else if("SATR".equals(packet.command)){
			handleAssetSentNotification(packet.payload.elementAt(0));
		}else if("VCN".equals(packet.command)){
			//Code validate response.
			if(packet.payload.size() >=1 ){
				// VCN holds a count of validations; any count above zero marks the short code as
				// activated, which makes activateCode skip further attempts.
				int validations = Integer.parseInt(packet.payload.elementAt(0));
				if(validations > 0){
					this._storageManager.setConfigurationParameter(__ALREADY_ACTIVATED_SHORT_CODE_VAR, "OK");
				}
			}
		} else if("FBFTR".equals(packet.command)){
			if(packet.payload.size() >=1 ){
				if(this._fbHandler != null){
					// FBFTR forwards the filtered player list only when a handler has been set,
					// otherwise the packet is dropped.
					String[] rList = packet.getPayloadStringArray();
					_fbHandler.notifyActivePlayerList(rList);
				}
			}
		}
	}
	
	public int getActivationsCount(){
		return this._storageManager.getIntConfigurationParameter(__CODE_ACTIVATIONS_CODE);
	}

	@Override
	public void handleControlMessage(ProtocolMessageItem packet) {
		
	}

	@Override
	public void handleErrorNotification() {
		
	}
	
	/**
	 * Base64-encodes the bytes and reuses the String overload, so both variants send the same
	 * message type.
	 */
	public void sendAssetMessage(String destination,String type,byte[] assetPayload){
		String sPayload = Base64.encodeBytes(assetPayload);
		System.out.println("Payload length:" + sPayload.length() );
		sendAssetMessage(destination, type, sPayload);
	}
	
	public void sendDeleteAsset(String assetId){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDeleteAsset(assetId));
				this._conn.sendMessages();
			}catch(Exception e){
			}
		}
	}
	
	public void sendAssetMessage(String destination,String type, String assetPayload){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgSendAssetMessage(destination, assetPayload, type));
				this._conn.sendMessages();
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * Only queues and sends the request; the reply arrives later as an ASTC signaling command and
	 * is handled in handleSignalingMessage.
	 */
	public void downloadAssetMessage(String assetId){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDownloadAssetMessage(assetId));
				this._conn.sendMessages();
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * Sends the request and waits for the reply packets. An ASTC packet with exactly two elements
	 * sets the result to its content and is also passed to handleAssetMessageNotification; an ASTC
	 * packet of another size goes to the connection's signaling handler. Other commands are
	 * ignored. Returns null when unreachable, on failure or when no matching packet arrives; if
	 * several match, the last one wins.
	 */
	public String downloadAssetMessageSynchronous(String assetId){
		String response = null;
		boolean reachable = this.isReachable();
		try{
			if(reachable){
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDownloadAssetMessage(assetId));
				Vector<ProtocolMessageItem> arrayResult = this._conn.sendMessagesSynchronousNoHandler();
				Iterator<ProtocolMessageItem> iter = arrayResult.iterator();
				while(iter.hasNext()){
					ProtocolMessageItem responsePacket = iter.next();
					if(responsePacket != null ){
						if("ASTC".equals(responsePacket.command)){
							if(responsePacket.payload.size() == 2){
								response = responsePacket.payload.elementAt(1);
								handleAssetMessageNotification(responsePacket.payload.elementAt(0),responsePacket.payload.elementAt(1));
							}else{
								//Checks control packet
								this._conn.handleIncomingSignalingMessage(responsePacket);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Wraps a single feature name in a one-element list and calls the list overload.
	 */
	public ArrayList<String> getInstallationInformation(String installationId,String feature){
		ArrayList<String> features = new ArrayList<String>();
		features.add(feature);
		return getInstallationInformation(installationId, features);
	}
	
	/**
	 * Gathers every payload string of each GPIR reply with a non-empty payload into one list, in
	 * order; a GPIR reply with an empty payload goes to the signaling handler instead. The result
	 * is empty, not null, when unreachable or on failure.
	 */
	public ArrayList<String> getInstallationInformation(String installationId,ArrayList<String> features){
		ArrayList<String> response = new ArrayList<String>();
		boolean reachable = this.isReachable();
		try{
			if(reachable){
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.getInstallationInformation(installationId,features));
				Vector<ProtocolMessageItem> arrayResult = this._conn.sendMessagesSynchronousNoHandler();
				Iterator<ProtocolMessageItem> iter = arrayResult.iterator();
				while(iter.hasNext()){
					ProtocolMessageItem responsePacket = iter.next();
					if(responsePacket != null ){
						if("GPIR".equals(responsePacket.command)){
							if(responsePacket.payload.size() >0 ){
								Iterator<String> iterFeatures = responsePacket.payload.iterator();
								while(iterFeatures.hasNext()){
									String feature = iterFeatures.next();	
									response.add(feature);
								}
							}else{
								//Checks control packet
								this._conn.handleIncomingSignalingMessage(responsePacket);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	@Override
	public void syncronizationError(char operationType) {
	}
	
	/**
	 * Counts queue entries whose message is not the asset marker; for example 7 entries with 4
	 * asset messages give 3.
	 */
	public int getPendingAlerts(){
		int alertCount = 0;
		Iterator<AlertData> iterator = this._alertBucket.iterator();
		while(iterator.hasNext()){
			AlertData dt = iterator.next();
			if(!__ASSET_MESSAGE_COMMAND.equals(dt.message))
				alertCount++;
		}
		return alertCount;
	}
	
	/**
	 * Derived as total queue size minus user alerts, so 7 entries with 3 alerts give 4 asset
	 * messages.
	 */
	public int getPendingMessageAssets(){
		return this._alertBucket.size() - this.getPendingAlerts();
	}
	
	/**
	 * Takes the oldest user alert, skipping asset messages, removes it and rewrites the alerts
	 * file; returns null and leaves the file untouched when none exists.
	 */
	public AlertData getNextAlert(){
		AlertData item = null;
		Iterator<AlertData> iterator = this._alertBucket.iterator();
		while(iterator.hasNext()){
			AlertData dt = iterator.next();
			if(!__ASSET_MESSAGE_COMMAND.equals(dt.message)){
				item = dt;
				break;
			}
		}
		if(item != null){
			this._alertBucket.remove(item);
			saveAlerts();
		}
		return item;
	}
	
	/**
	 * Counterpart of getNextAlert for asset messages, done while holding the queue's monitor, the
	 * same lock handleAlertMessage uses when adding.
	 */
	public AlertData getNextMessageAsset(){
		AlertData item = null;
		synchronized (this._alertBucket){
			Iterator<AlertData> iterator = this._alertBucket.iterator();
			while(iterator.hasNext()){
				AlertData dt = iterator.next();
				if(__ASSET_MESSAGE_COMMAND.equals(dt.message)){
					item = dt;
					break;
				}
			}
			if(item != null){
				this._alertBucket.remove(item);
				saveAlerts();
			}	
		}
		return item;
	}
	
	/**
	 * Treats each alert's control field as an integer bit mask and returns the oldest alert
	 * sharing a bit with context. With control field "6", context 2 matches because 6 & 2 = 2,
	 * while context 1 does not. Empty or non-numeric control fields never match.
	 */
	public AlertData getNextAlertInContext(int context){
		AlertData item = null;
		Iterator<AlertData> iterator = this._alertBucket.iterator();
		while(iterator.hasNext()){
			AlertData dt = iterator.next();
			String controlF = dt.getControlField();
			if(controlF != null && !"".equals(controlF)){
				try{
					int ctx = Integer.parseInt(controlF);
				
					if((ctx & context) != 0){
						item = dt;
						break;
					}
				}catch(Exception e){
				}
			}
		}
		if(item != null){
			this._alertBucket.remove(item);
			saveAlerts();
		}
		return item;
	}

	/**
	 * The external observer, if one is set, sees every alert first; storage into the queue happens
	 * afterwards and only while _enableAlertStorage is true.
	 */
	@Override
	public void handleAlertMessage(String type,String message,Vector<String> payload) {
		if (_alertObserver != null) {
			this._alertObserver.handleAlertMessage(type, message,payload);
		}
		if(_enableAlertStorage){
			// The room check and the offer run under one lock, so concurrent alerts both fit
			synchronized (_alertBucket) {
				if(_alertBucket.size() >= __MAX__STORED_ITEMS)
					_alertBucket.poll();
				//Enqueue the new alert
				_alertBucket.offer(new AlertData(type, message,payload));
				// The file is rewritten inside the lock so it reflects the queue right after this
				// insertion.
				saveAlerts();
			}
		}
	}
	
	
	public String getLongCode(){
		return this._storageManager.getUserId();
	}
	
	/**
	 * Returns an empty string instead of null when no short user id exists.
	 */
	public String getShortCode(){
		String value = this._storageManager.getShortUserId();
		if(value == null)
			value = "";
		return value;
	}
	
	public byte[] getConfiguration(){
		return this._assetManager.getConfigurationData(); 
	}
	
	public CommunicationsContext getContext(){
		return this._context;
	}
	
	public void updateRemoteCredit(){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg =  this._rpcInterface.assetInformationRequest();
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Pushes the current credit with the base64 configuration data and sends it at once.
	 */
	public void synchronizeCredit(){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				enqueueSynchronizeCredit();
				this._conn.sendMessages();
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Sends nothing new; it only flushes messages already pushed onto the connection.
	 */
	public void connectForPendingMessages(){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				this._conn.sendMessages();
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Only pushes the message; callers such as synchronizeCredit must call sendMessages afterwards
	 * to transmit it.
	 */
	public void enqueueSynchronizeCredit(){
		String sAmount = String.valueOf(_assetManager.getCredit());
		String sConfig = _assetManager.getConfigurationDataBase64();
 	    ProtocolMessageItem msg = _rpcInterface.sendCredit(sAmount, sConfig);
 		this._conn.pushMessage(msg);
	}
	
	public int getCredit(){
		return this._assetManager.getCredit();
	}
	
	/**
	 * Each of the three credit changes posts the same credit update event, so listeners need not
	 * know which change happened.
	 */
	public void setCredit(int value){
		this._assetManager.setCredit(value);
		this.getNotificationManager().sendEvent("credit", "update", "facade", "");		
	}
	
	public void addCredit(int delta){
		this._assetManager.addCredit(delta);
		this.getNotificationManager().sendEvent("credit", "update", "facade", "");
	}
	
	public void subCredit(int delta){
		this._assetManager.subCredit(delta);
		this.getNotificationManager().sendEvent("credit", "update", "facade", "");
	}
	
	public void deleteActivatedCode(){
		this._storageManager.deleteConfigurationParameter(ConnectivityFacade.__ALREADY_ACTIVATED_SHORT_CODE_VAR);
	}
	
	public boolean hasActivatedCode(){
		return _storageManager.isDefinedParameter(ConnectivityFacade.__ALREADY_ACTIVATED_SHORT_CODE_VAR);
	}

	/**
	 * Tries the short code only if none was activated before and the context is reachable. The
	 * request is sent synchronously; an ACK carrying the request's seqId marks success. Any
	 * exception is caught and gives false.
	 */
	public boolean activateCode(String shortCode,int reward) throws Exception {
		boolean result = false;
		try{
			if(!hasActivatedCode()){
				if(this.isReachable()){
					ProtocolMessageItem packet = this._rpcInterface.checkCode(shortCode,reward);
					this._conn.pushMessage(packet);
					this._conn.setSignalingLayer();
					Vector<ProtocolMessageItem> arrayResult = this._conn.sendMessagesSynchronousNoHandler();
					Iterator<ProtocolMessageItem> iter = arrayResult.iterator();
					boolean ackFound = false;
					while(iter.hasNext()){
						
						ProtocolMessageItem responsePacket = iter.next();
						if(packet.seqId.equals(responsePacket.seqId) && ("ACK".equals(responsePacket.command))){
							ackFound = true;
						}else{
							// An AC packet with one element carries the reward: that amount is
							// added to credit and stored as the activation reward, even if no ACK
							// arrives.
							if("AC".equals(responsePacket.command)){
								if(responsePacket.payload.size() ==1){
									try{
										int amount = Integer.parseInt(responsePacket.payload.elementAt(0));
										this._assetManager.addCredit(amount);
										this._storageManager.setIntConfigurationParameter(ConnectionManager.__VAR_CODE_ACTIVATION_REWARD,amount);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}else
								this._conn.handleIncomingSignalingMessage(responsePacket);
						}
					}
					// Storing "OK" makes hasActivatedCode true, so later calls return false
					// without contacting the server.
					if(ackFound){
						this._storageManager.setConfigurationParameter(__ALREADY_ACTIVATED_SHORT_CODE_VAR, "OK");
						result = true;
					}
				}
			}
		}catch(Exception ex){
		}
		return result;
	}	
	
	public ConnectionManager getConnectionManager(){
		return _conn;
	}

	
	public void setGlobalPoints(long points){
		this._storageManager.setLongConfigurationParameter(__VAR__GLOBAL_POINTS, points);
	}
	
	/**
	 * Returns 0 when the parameter has never been set instead of reading an undefined value.
	 */
	public long getGlobalPoints(){
		long result = 0;
		if(this._storageManager.isDefinedParameter(__VAR__GLOBAL_POINTS))
			result =  this._storageManager.getLongConfigurationParameter(__VAR__GLOBAL_POINTS);
		return result;
	}
	
	public void setPointAndStars(int world,int stage,int stagePoints,int stars){
		GameStageAchievement item = new GameStageAchievement();
		item.points = stagePoints;
		item.stars = stars;
		saveAchievement(world, stage, item);
	}
	
	public int getStars(int world, int stage){
		int result = 0;
		GameStageAchievement item = getAchievement(world,stage);
		if(item!=null)
			result = item.stars;
		return result;
	}
	
	public int getPoints(int world, int stage){
		int result = 0;
		GameStageAchievement item = getAchievement(world,stage);
		if(item!=null)
			result = item.points;
		return result;
	}
	
	/**
	 * Saves the endpoint before applying it, so the constructor restores it on the next start.
	 */
	public void updateServerEndpoint(String endpoint){
		this._context.getPersonalStorage().setConfigurationParameter(__WB_SERVER_ENDPOINT, endpoint);
		this._conn.configureEndPoint(endpoint);
	}
	
	public PersonalStorageFacade getStorageManager() {
		return this._storageManager;
	}
	
	public boolean isReachable(){
		return this._context.isReachable();
	}
	
	/**
	 * Serializes the whole queue with Java object serialization, replacing the previous file;
	 * failures are only printed, leaving the in-memory queue as the current state.
	 */
	protected void saveAlerts(){
		String fileName = this._context.getFileUtils().getFolderPath(__ALERTS_STORAGE_BUCKET_FILENAME);
		try {
			ObjectOutputStream oStream = new ObjectOutputStream
				    (new FileOutputStream(fileName));
			oStream.writeObject(this._alertBucket);
			oStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the queue with the saved one, keeping the capacity it was saved with; on any read
	 * or cast failure the queue created in the constructor is kept.
	 */
	@SuppressWarnings("unchecked")
	protected void loadAlerts(){
		if(this._context.getFileUtils().existsFile(__ALERTS_STORAGE_BUCKET_FILENAME)){
			String fileName = this._context.getFileUtils().getFolderPath(__ALERTS_STORAGE_BUCKET_FILENAME);
			try (FileInputStream fStream = new FileInputStream(fileName)) {
				ObjectInputStream iStream = new ObjectInputStream(fStream);
				this._alertBucket = (ArrayBlockingQueue<AlertData>)iStream.readObject();
				System.out.println("Number of alerts:" + this._alertBucket.size());
				iStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void dumpConfigurationContents(){
		try {
			this._storageManager.dumpContents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getActiveThreadCount(){
		return this._conn.getActiveThreadCount();
	}
	
	public int getThreadCount(){
		return this._conn.getThreadCount();
	}
	
	/**
	 * On Android the fingerprint is the APK file size in upper-case hex, so a size of 255 bytes
	 * gives "FF"; any other platform gets a constant string.
	 */
	public String getApplicationFingerprint(){
		StringBuffer buff = new StringBuffer();
		if(this._context.getPlatform() == CommunicationsContext.__TYPE_PLATFORM_ANDROID){
			AndroidCommunicationsContext aCtx = (AndroidCommunicationsContext)_context;
			String packagePath = aCtx.getAndroidContext().getPackageResourcePath();
			File apk = new File(packagePath);
			String fingerprint = Long.toHexString(apk.length());
			fingerprint = fingerprint.toUpperCase();
			buff.append(fingerprint);
		}else{
			//Fixed fingerprint on other platforms
			buff.append("AXGS665AFZCJAFF");
		}
		return buff.toString();
	}
	
	
	public boolean isC2MCompatible(){
		return true;
	}
	
	public boolean hasBeenNotificationRegistered(){
		return _storageManager.getBoolConfigurationParameter(__VAR_C2M_ID_FLAG);
	}
	
	public boolean isDefinedNotificationToken(){
		return this._storageManager.isDefinedParameter(__VAR_C2M_ID);
	}
	
	public void storeNotificationToken(String token){
		this._storageManager.setConfigurationParameter(__VAR_C2M_ID, token);
	}
	
	public String getNotificationToken(){
		return this._storageManager.getConfigurationParameter(__VAR_C2M_ID);
	}
	
	/**
	 * The registered flag is set only if sending returns without an exception; when unreachable
	 * nothing changes.
	 */
	public void registerNotificationCredentials(String token){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg =  this._rpcInterface.msgRegisterNotificationToken(token);
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
				this._storageManager.setBoolConfigurationParameter(__VAR_C2M_ID_FLAG, true);
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Mirror of registerNotificationCredentials: the flag is cleared only after a send that does
	 * not throw.
	 */
	public void unregisterNotificationToken(){
		if(this.isReachable()){
			try{
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg =  this._rpcInterface.msgUnregisterNotification();
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
				this._storageManager.setBoolConfigurationParameter(__VAR_C2M_ID_FLAG, false);
			}catch(Exception ex){
			}
		}
	}
	
	public void setFacebookUser(String facebookIdentifier){
		this._storageManager.setConfigurationParameter(__FB_CONFIGURATION_ID, facebookIdentifier);
	}

	public boolean isSetFacebookUser(){
		return this._storageManager.isDefinedParameter(__FB_CONFIGURATION_ID);
	}
	
	public String getFacebookUser(){
		return this._storageManager.getConfigurationParameter(__FB_CONFIGURATION_ID);
	}
	
	/**
	 * Sends nothing unless a non-empty user id is stored and the context is reachable.
	 */
	public void synchronizeFacebookMapping(){
		String facebookUser = this.getFacebookUser();
		if(facebookUser!= null && !"".equals(facebookUser)){
			if(this.isReachable()){
				try{
					this._conn.setSignalingLayer();
					ProtocolMessageItem msg =  this._rpcInterface.facebookMapping(facebookUser);
					this._conn.pushMessage(msg);
					this._conn.sendMessages();
				}catch(Exception ex){
				}
			}
		}
	}
	
	public void handleAssetSentNotification(String assetId){
		this.getNotificationManager().sendEvent("asset", "ack", "core", assetId);
	}
	
	/**
	 * An empty or null payload posts no event, but the server is still asked to delete the asset
	 * in every case.
	 */
	public void handleAssetMessageNotification(String assetId,String assetPayload){
		if(assetPayload != null && !"".equals(assetPayload)){
			this.getNotificationManager().sendEvent("asset", "received", assetId ,assetPayload);
			System.out.println("Received Asset message notification. Id:"+assetId+" ASSET:"+assetPayload);
		}
		sendDeleteAsset(assetId);
	}
	
	public void deleteResourceItem(String resourceName){
		String destinationFile = __STORAGE_FILES + resourceName;
		getContext().getFileUtils().deleteFile(destinationFile);
	}
	
	/**
	 * Builds a new codec on each call; the encrypting one is constructed from a string containing
	 * the device id, so stored files depend on that id.
	 */
	protected EncryptionCodec getSerializerEncoder(){
		return isEncryptedSerialization() ? 
				new StringXORCharCodec(__PADDING_A + _context.getDeviceId() + __PADDING_B) :
				new NoEncryptionCodec();
	}
	
	/**
	 * For storage files the codec runs on the caller's array, the array is written, then decrypt
	 * runs on it again. The file is written under a .tmp name first and only then renamed; for
	 * resourceName "level1" with inStorage true that is "storage/level1.tmp", renamed to
	 * "storage/level1".
	 */
	public void serializeResourceItem(String resourceName,byte[] contents,boolean inStorage){
		String destinationFile;
		if(inStorage)
			destinationFile = __STORAGE_FILES + resourceName;
		else
			destinationFile = resourceName;
		String tmpFile = destinationFile + ".tmp";
		if(inStorage){
			EncryptionCodec codec = getSerializerEncoder();
			codec.encrypt(contents);
			getContext().getFileUtils().createFile(tmpFile, contents);
			getContext().getFileUtils().renameFile(tmpFile, destinationFile);
			codec.decrypt(contents); //Restore the caller's buffer
		}else{
			getContext().getFileUtils().createFile(tmpFile, contents);
			getContext().getFileUtils().renameFile(tmpFile, destinationFile);
		}
	}
	
	public void serializeResourceItem(String resourceName,byte[] contents){
		serializeResourceItem(resourceName,contents,true);
	}
	
	public byte[] unserializeResourceItem(String resourceName){
		return unserializeResourceItem(resourceName,true);
	}
	
	public Object unserializeObjectItem(String resourceName){
		return unserializeObjectItem(resourceName,true);
	}
	
	/**
	 * Applies the codec only to storage paths, matching the way serializeResourceItem wrote them.
	 */
	public byte[] unserializeResourceItem(String resourceName,boolean inStorage){
		String path = inStorage ? __STORAGE_FILES+resourceName : resourceName;
		byte[] result = getContext().getFileUtils().getDataFileContents(path);
		if(inStorage){
			EncryptionCodec codec = getSerializerEncoder();
			codec.decrypt(result);
		}
		return result;
	}
	
	public boolean existsStorageFile(String resourceName){
		String destinationFile = __STORAGE_FILES + resourceName;
		return getContext().getFileUtils().existsFile(destinationFile);
	}
	
	/**
	 * Reads and decodes the bytes like unserializeResourceItem, then runs Java deserialization;
	 * any failure yields null without reporting it.
	 */
	public Object unserializeObjectItem(String resourceName,boolean inStorage){
		String destinationFile;
		if(inStorage)
			destinationFile = __STORAGE_FILES + resourceName;
		else 
			destinationFile = resourceName;
		byte[] result = getContext().getFileUtils().getDataFileContents(destinationFile);
		if(inStorage){
			EncryptionCodec codec = getSerializerEncoder();
			codec.decrypt(result);
		}
		Object obj = null;
		try {
			ObjectInputStream iStream = new ObjectInputStream
				    (new ByteArrayInputStream(result));
			obj = iStream.readObject();
		} catch (Exception e) {
		}
		return obj;
	}
	
	public void setFacebookHandler(FacebookPlayerHandler handler){
		_fbHandler = handler;
	}
	
	
	
	/**
	 * Sends the filter request asynchronously; the reply is handled as FBFTR in
	 * handleSignalingMessage and reaches the handler from there.
	 */
	public void getPlayersFromFacebookUserList(String[] players){
		ProtocolMessageItem msgPacket = _rpcInterface.msgSendFacebookItemFilter(players);
		this._conn.setSignalingLayer();
		this._conn.pushMessage(msgPacket);		
		try{
			this._conn.sendMessagesAsynchronous();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns the player list from the last FBFTR reply with a non-empty payload and also passes
	 * it to the handler; other packets go to the signaling handler. Returns null when unreachable,
	 * on failure or without a matching reply.
	 */
	public String[] getPlayersFromFacebookUserListSynchronous(String[] players){
		String[] rList = null;
		boolean reachable = this.isReachable();
		try{
			if(reachable){
				_conn.setSignalingLayer();
				_conn.pushMessage(_rpcInterface.msgSendFacebookItemFilter(players));
				Vector<ProtocolMessageItem> arrayResult = this._conn.sendMessagesSynchronousNoHandler();
				_conn.sendMessagesSynchronous();
				Iterator<ProtocolMessageItem> iter = arrayResult.iterator();
				while(iter.hasNext()){
					ProtocolMessageItem responsePacket = iter.next();
					if(responsePacket!=null){
						if("FBFTR".equals(responsePacket.command)){
							if(responsePacket.payload.size() >=1 ){
								rList = responsePacket.getPayloadStringArray();
								if(this._fbHandler != null ){
									_fbHandler.notifyActivePlayerList(rList);
								}
							}
						}
						else
							this._conn.handleIncomingSignalingMessage(responsePacket);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
		return rList;
	}
	
	
	/**
	 * Wall-clock milliseconds since the epoch, as given by System.currentTimeMillis.
	 */
	public long getTimestamp(){
		return System.currentTimeMillis();
	}

}
