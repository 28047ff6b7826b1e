/*
 * Wraps the inherited connection, sync manager and RPC interface as one shared facade that
 * synchronizes content files, sends ratings and fetches rankings. The single instance comes from
 * getInstance, and its constructor runs setupFacade to configure the sync manager, the connection
 * encoding and the storage folder. Synchronization methods pass path patterns to the sync manager
 * and ignore any exception. Rankings come back either directly from getRanking or later through
 * handleDataMessage, which parses RNK packets and hands them to the rating observer. Each sync
 * callback runs the inherited handling first and is then forwarded to the optional sync delegate.
 */
package com.aldemex.communications.apps.MGB;

import android.content.Context;
import android.os.Environment;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.communications.time.TimeServer;

import java.util.Vector;

public class MGBConnectivityFacade extends ConnectivityFacade{

	final protected static String __APP_NAME = "ARTEMPUS";
	public static char RATING_ITEM_TYPE_ROUTE = 'r';
	public static char RATING_ITEM_TYPE_WORK = 'w';
	public static char RATING_ITEM_TYPE_EVENT = 'e';
	public static String DEFAULT_RESOURCES_SD_FOLDER_BASE = "/mnt/sdcard/Android/data/com.aldemex.ng.mgb/files/resources";
	
	/**
	 * Set by the first getInstance call that gets arguments; every later call returns it unchanged
	 * and ignores its own arguments.
	 */
	protected static MGBConnectivityFacade _pzfSharedInstance = null;
	/**
	 * Receives rankings parsed from asynchronous RNK replies; while it is null those replies are
	 * not parsed here but still reach the superclass.
	 */
	RatingAsynchronousListener _ratingObserver;  
	
	protected SynchronizationObserver _syncDelegate = null;
	protected String resourceFolderBase = DEFAULT_RESOURCES_SD_FOLDER_BASE;
	/**
	 * Stays 0 until updateTimestamp is called, so before then the elapsed time equals the current
	 * TimeServer timestamp.
	 */
	protected long _lastTimestamp = 0;
	
	protected MGBConnectivityFacade(CommunicationsContext ctx, String endPoint){
		super(ctx, endPoint);
		setupFacade();
	}
	
	protected MGBConnectivityFacade(CommunicationsContext ctx, String endPoint, String vResourceFolderBase){
		super(ctx, endPoint);
		resourceFolderBase = vResourceFolderBase;
		setupFacade();
	}	
	
	/**
	 * Runs after the super constructor, and in the three-argument constructor after
	 * resourceFolderBase is assigned, so the folder given there is the one applied.
	 */
	protected void setupFacade(){
		_syncManager._refreshRemoteSyncTable = false;
		setEnableDownloadMimeMultipart(false);
		_conn.setEncodingNone();
		_ratingObserver = null;
		// Class names are compared for equality, so only a context of exactly
		// AndroidCommunicationsContext gets the folder base, not a subclass of it.
		if (_context.getClass().getName().equals(AndroidCommunicationsContext.class.getName()) && isSDAvailable()){
			AndroidCommunicationsContext aCtx = (AndroidCommunicationsContext) _context;
			aCtx.getFileUtils().setFolderBase(resourceFolderBase);
		}
		_syncDelegate = null;
	}
	
	public boolean isSDAvailable(){
		boolean result = (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
		// Taken together, this is true only when the card is mounted and writable.
		result &= !(android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		return result;
	}
	
	public void updateTimestamp(){
		_lastTimestamp = TimeServer.getTimestamp();
	}
	
	public long getLastTimestamp(){
		return _lastTimestamp;
	}
	
	public long getElapsedTimeFromTimestamp(){
		return TimeServer.getTimestamp() - _lastTimestamp;
	}
	
	/**
	 * For example, last timestamp 1000, now 1500 and timePeriod 600 give 500 <= 600, so true; a
	 * period equal to the elapsed time also counts.
	 */
	public boolean checkElapsedTimePeriod(int timePeriod){
		return getElapsedTimeFromTimestamp() <= timePeriod;
	}	
	
	public void setRatingObserver(RatingAsynchronousListener ratingObserver){
		_ratingObserver = ratingObserver;
	}

	public static MGBConnectivityFacade getInstance(CommunicationsContext ctx, String endPoint, String resourceBaseFolder){
		if (_pzfSharedInstance == null){
			if (resourceBaseFolder != null)
				_pzfSharedInstance = new MGBConnectivityFacade(ctx, endPoint, resourceBaseFolder);
			else
				_pzfSharedInstance = new MGBConnectivityFacade(ctx, endPoint);
		}
		return _pzfSharedInstance;
	}	
	
	public static MGBConnectivityFacade getInstance(CommunicationsContext ctx, String endPoint){
		return getInstance(ctx, endPoint, null);
	}
	
	/**
	 * Builds a new Android context on every call; once the instance exists that context is not
	 * used.
	 */
	public static MGBConnectivityFacade getInstance(Context androidCtx, String endPoint, String resourceBaseFolder){
		AndroidCommunicationsContext ctx = new AndroidCommunicationsContext(androidCtx, __APP_NAME);
		return getInstance(ctx, endPoint, resourceBaseFolder);
	}
	
	public static MGBConnectivityFacade getInstance(Context androidCtx, String endPoint){
		return getInstance(new AndroidCommunicationsContext(androidCtx, __APP_NAME),endPoint, null);
	}
	
	public static MGBConnectivityFacade getInstance(){
		return _pzfSharedInstance;
	}
	
	
	/**
	 * Any exception is swallowed and nothing is returned, so callers cannot tell here whether
	 * synchronization failed.
	 */
	public void synchronizeAll(){
		try{
			_syncManager.sync();
		}catch(Exception e){}
	}
		
	public void synchronizeCommonTables(){
		try{
			_syncManager.syncFiles("commonTables");
		}catch(Exception e){}
	}
	
	/**
	 * For language "en" this syncs "static/en" and the shared "static/images" in one call.
	 */
	public void synchronizeStatic(String language){
		try{
			String[] patterns = new String[2];
			patterns[0] = "static/"+language;
			patterns[1] = "static/images";
			_syncManager.syncFiles(patterns);
		}catch(Exception e){}
	}
	
	/**
	 * The trailing slash scopes the pattern to the language's folder; the subset variant appends
	 * the subset name with no slash.
	 */
	public void synchronizeDatabases(String language){
		try{
			_syncManager.syncFiles("databases/"+language+"/");
		}catch(Exception e){}
	}
	
	public void synchronizeDatabasesSubset(String language, String subset){
		try{
			_syncManager.syncFiles("databases/"+language+"/"+subset);
		}catch(Exception e){}
	}	
	
	/**
	 * Covers in one call the static, common-table and database patterns above plus the
	 * languages.txt file.
	 */
	public void synchronizeAll(String language){
		try{
			String[] patterns = new String[5];
			patterns[0] = "static/"+language;
			patterns[1] = "static/images";
			patterns[2] = "commonTables";
			patterns[3] = "databases/"+language+"/";
			patterns[4] = "languages.txt";
			
			_syncManager.syncFiles(patterns);
		} catch(Exception e){
		}

	}
	
	public void rateItemEvent(int objectId){
		rateItem(objectId, RATING_ITEM_TYPE_EVENT);
	}
	
	public void rateItemRoute(int objectId){
		rateItem(objectId, RATING_ITEM_TYPE_ROUTE);
	}
	
	public void rateItemWork(int objectId){
		rateItem(objectId, RATING_ITEM_TYPE_WORK);
	}
	
	/**
	 * The mode and layer are set before the message is pushed and sent; no reply is read here.
	 */
	public void rateItem(int objectId, char type){
		try{
			_conn.setAsynchronous();
			_conn.setSignalingLayer();
			_conn.pushMessage(_rpcInterface.msgLike(objectId, type));
			_conn.sendMessages();
		} catch(Exception e){
		}
	}
	
	/**
	 * Reads payload element 0 as records split on '#', each holding id, type and rating split on
	 * ','. For example "12,r,4#7,w,9" gives (12,'r',4) and (7,'w',9); null or empty payload gives
	 * an empty vector.
	 */
	public Vector<RatingItem> processRanking(ProtocolMessageItem packet){
		Vector<RatingItem> result = new Vector<RatingItem>();
		String[] minichunks, chunks;
		String elements = packet.payload.elementAt(0);
		if (elements != null && !"".equals(elements)){
			chunks = elements.split("#");
			for (String s : chunks){
				minichunks = s.split(",");
				RatingItem item = new RatingItem();
				// Read outside the try, so a record with fewer than two fields or an empty type
				// throws out of this method.
				item.type = minichunks[1].charAt(0);
				try{
					// If the id fails to parse, the rating is not parsed either; the item is still
					// added with fields left at 0.
					item.idObject = Integer.parseInt(minichunks[0]);
					item.rating = Integer.parseInt(minichunks[2]);
				}catch (Exception e){}
				result.add(item);
			}
		}
		return result;
	}
	
	public void getRankingAsynchronous(){
		getRankingAsynchronous(0);
	}
	
	/**
	 * Only sends the request; the RNK reply is handled later in handleDataMessage.
	 */
	public void getRankingAsynchronous(int maxItems){
		try{
			_conn.setAsynchronous();
			_conn.setDataLayer();
			_conn.pushMessage(_rpcInterface.msgGetRank(maxItems));
			_conn.sendMessages();
		} catch(Exception e){
		}
	}
	
	public Vector<RatingItem> getRanking(){
		return getRanking(200);
	}
	
	
	/**
	 * Sends synchronously and parses every RNK packet in the reply, keeping the last; any failure
	 * or missing RNK yields an empty vector, never null.
	 */
	public Vector<RatingItem> getRanking(int maxItems){
		Vector<RatingItem> result = null;
		Vector<ProtocolMessageItem> items;
		try{
			_conn.setDataLayer();
			_conn.pushMessage(_rpcInterface.msgGetRank(maxItems));
			items = _conn.sendMessagesSynchronousNoHandler();
			for(ProtocolMessageItem packet : items){
				if ("RNK".equals(packet.command)){
					result = processRanking(packet);
				}
			}
		} catch(Exception e){
		}
		if (result == null)
			result = new Vector<RatingItem>();
		return result;
	}
	
	@Override
	public void handleDataMessage(ProtocolMessageItem packet, String data,
			byte[] incomingData, String fingerPrint) {
		// Ranking parsing happens only when an observer is set; the superclass handler runs for
		// every packet either way.
		if ("RNK".equals(packet.command)){
			if (_ratingObserver != null){
				Vector<RatingItem> items = processRanking(packet);
				_ratingObserver.handleRankingCallback(items);
			}
		}
		super.handleDataMessage(packet, data, incomingData, fingerPrint);
	}
	
	@Override
	public void updatedFileSignal(String fileName){
		// Superclass handling comes first, then the delegate, if one is set, gets the same file
		// name; the four callbacks below follow this order too.
		super.updatedFileSignal(fileName);
		if (_syncDelegate != null){
			_syncDelegate.updatedFileSignal(fileName);
		}
		
	}
	@Override
	public void upTodateSignal(String fileName){
		super.upTodateSignal(fileName);
		if (_syncDelegate != null){
			_syncDelegate.upTodateSignal(fileName);
		}
	}
	@Override
	public void fileNotExist(String fileName){
		super.fileNotExist(fileName);
		if (_syncDelegate != null){
			_syncDelegate.fileNotExist(fileName);
		}
	}
	@Override
	public void endOfSyncronization(int numberOfFiles){
		super.endOfSyncronization(numberOfFiles);
		if (_syncDelegate != null){
			_syncDelegate.endOfSyncronization(numberOfFiles);
		}			
	}

	@Override
	public void endOfSyncronizationDownload(int numberOfFiles, int numberOfDownloads, int numberOfErrorsInDownload) {
		super.endOfSyncronizationDownload(numberOfFiles, numberOfDownloads, numberOfErrorsInDownload);
		if (_syncDelegate != null){
			_syncDelegate.endOfSyncronizationDownload(numberOfFiles, numberOfDownloads, numberOfErrorsInDownload);
		}
	}
	public SynchronizationObserver getSyncDelegate() {
		return _syncDelegate;
	}


	public void setSyncDelegate(SynchronizationObserver _syncDelegate) {
		this._syncDelegate = _syncDelegate;
	}
	
}
