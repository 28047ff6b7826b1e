package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.protocol.ConnectionManager;
import com.aldemex.communications.protocol.ResponseHandler;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.util.GunzipUtility;
import com.aldemex.communications.util.PersistentDictionary;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps one bundle's local files in step with the server. Names are compared by fingerprints kept
 * in a persistent dictionary, and replies are handled as asynchronous callbacks.
 */
public class SynchronizationManager implements ResponseHandler{
	
	public static char _CONN_TYPE_CREATE_ST = 'T';
	public static char _CONN_TYPE_SYNC      = 'S';
	public static char _CONN_TYPE_DOWNLOAD_FILES = 'F';
	/**
	 * This name is used as the dictionary key for the resource map's own fingerprint.
	 */
	public static String __RESOURCEMAP_FILE_NAME = "sync_resource.map";
	
    protected int       _bundleId;
    protected String    bundleName;
    protected boolean   _ownConnManager;
    
    protected boolean   _autouncompress;
    
    public boolean   _refreshRemoteSyncTable;   // If set, signal a request to return the resource map
    
    protected int syncCount             =  0;       // Count the pending sync operations
    protected int repSyncCount          =  0;       // Count the number of requested sync operations for reporting purposes
    /**
     * Downloads still pending in the current cycle.
     */
    protected int dataDownloadCount     =  0;       
    /**
     * Downloads requested in the current cycle, reported to the observer.
     */
    protected int repDownloadCount      =  0;
    /**
     * Number of FNF replies in the current cycle; it is subtracted from the requested count to
     * report successes.
     */
    protected int errorsInDownload      =  0;
    
    protected CommunicationsContext _context;
    protected ConnectionManager     manager;
    protected PersistentDictionary  _syncDictionary;
    protected SynchronizationObserver _syncObserver;
    protected ResponseHandler         _responseHandlerDelegate;
    protected RPCInterface            rpcInterface;   // Set of procedures to handle the request and response of remote operations
    protected boolean                 _enableDataDownload;  // Flag to signal if in response of a sync operation, 
    														// the data has to be downloaded
    
    protected long _lastSynchronizationTimestamp;
    protected boolean _refreshResourcemap;
    protected boolean _enableDownloadMimeMultipart;
    
    
    public SynchronizationObserver getSyncObserver() {
		return _syncObserver;
	}

	public void setSyncObserver(SynchronizationObserver _syncObserver) {
		this._syncObserver = _syncObserver;
	}

	public SynchronizationManager(int bundleId,CommunicationsContext ctx,String endPoint ) {                            
        _context     = ctx;                 
        manager      = new ConnectionManager(_context,endPoint);                    
        manager.setResponseHandler(this);                                           
        _responseHandlerDelegate = null;
        
        initManager(bundleId);
        _ownConnManager=true;
    }                                                                               
                                                                                    
    
    /**
     * Use an existing connection manager; messages not handled here are forwarded to the delegate.
     * @param conn ConnectionManager 
     * @param handlerDelegate ResponseHandler
     */
    public SynchronizationManager(int bundleId,ConnectionManager conn, ResponseHandler handlerDelegate) {  
        manager = conn;
        _context=conn.getContext();                                       
        _responseHandlerDelegate = handlerDelegate;
        
        initManager(bundleId);
        _ownConnManager=true;
    }                            
    
    /**
     * Assign the resourcemap to synchronize. For each resourcemap bundle there is a different file index.
     * @param id resourcemap bundle id.
     */
    public void setBundleId(int id) {
    	
    	// When the id changes, the folder for the previous bundle is deleted. On the first call
    	// bundleName is still null, so nothing is deleted.
    	if(bundleName!=null && _context.getFileUtils().existsFolder(bundleName)) {
    		if(_bundleId!=id)
    			_context.getFileUtils().deleteFile(bundleName);
    	}
    	
    	_bundleId=id;
    	// E.g. id 3 gives "bundle_3.resourcemap".
    	bundleName="bundle_" + id + ".resourcemap";
    }

    /**
     * Return the current bundle id
     * @return int
     */
    public int getBundleId() {
    	return _bundleId;
    }
    
    public void initManager(int resourceBundleId) {
    	setBundleId(resourceBundleId);
    	
        manager.setAsynchronous();
        manager.setResponseHandler(this);
        rpcInterface             = new RPCInterface();
        _syncDictionary          = null;
        _syncObserver            = null;
        _autouncompress          = true;
        _refreshRemoteSyncTable  = false;
        _enableDataDownload      = true;
        _lastSynchronizationTimestamp =0;
        _refreshResourcemap = true;
        _enableDownloadMimeMultipart=false;
    }
    
    
    /**
     * Set the flag that indicates that during the next syncronization an updated resource map should be 
     * returned by the server.
     */
    public void setRefreshSyncTable() {
    	_refreshRemoteSyncTable=true;
    }

    public boolean is_autouncompress() {
        return _autouncompress;
    }

    public void set_autouncompress(boolean _autouncompress) {
        this._autouncompress = _autouncompress;
    }
    
    public void unsetRefreshSyncTable() {
    	_refreshRemoteSyncTable=false;
    }

    /**
     * Segment to support the persistent dictionary
     */
    protected void createDictionary() {
    	
       _syncDictionary = new PersistentDictionary(_context.getFileUtils().getFolderPath(bundleName));
    }

    public void loadDictionary() {
       createDictionary();
    }
    
    public void saveDictionary() {
    	if(_syncDictionary!=null)
    	   _syncDictionary.synchronize();
    }

    public void refreshDictionary() {
       loadDictionary();
    }

    /**
     * Send a message to the remote host to create the synchronization table.
     * @throws Exception
     */
    public void createSyncTable() throws Exception {
       /** Format the message      : RESOURCE_MAP + RESOURCEMAP #
        *  Connection signaling is : CONN_TYPE_CREATE_ST
        */
            ProtocolMessageItem msg = rpcInterface.msgResourceMap(_bundleId);
            // The table request is sent synchronously, and the manager is switched back to
            // asynchronous, the mode initManager sets.
            manager.setSynchronous();
            manager.setDataLayer();
            manager.pushMessage(msg);
            manager.setConnectionFlag(_CONN_TYPE_CREATE_ST);
            manager.sendMessages();
            manager.setAsynchronous();
    }

    /**
     * Load the runtime dictionary. If not empty quick return. Try to load the persistent dictionary first
     * otherwise request the synchronization table to the server
     * @throws Exception
     */
    public void updateDictionary() throws Exception {

        if(_syncDictionary==null || !_context.getFileUtils().existsFile(bundleName)) {
        	if(_context.getFileUtils().existsFile(bundleName)) {
        		loadDictionary();
        		if(_syncDictionary.count()==0)
        		  createSyncTable();
        	}
        	else
        		createSyncTable();
        }
    }
    
    /**
     * Enable or disable the bundled (mime multipart) download of files
     * @param value boolean
     */
    public void setEnableDownloadMimeMultipart(boolean value) {
    	_enableDownloadMimeMultipart=value;
    }
    
    /**
     * Get a list of the available files
     * @return Vector<String>  Containing the list of the file names
     * @throws Exception 
     */
    Vector<String> fileList() throws Exception {
       return fileListForPattern(null);
    }

    Vector<String> fileListForPattern(String pattern) throws Exception {
        updateDictionary();
        Vector<String> arr = new Vector<String>();

        // An empty pattern is treated like null and selects every registered name.
        if((pattern!=null) && !"".equals(pattern) ) {
           Enumeration e = _syncDictionary.getKeys();

           while(e.hasMoreElements()) {
              String fileName = (String)e.nextElement();

              if((fileName!=null) && !"".equals(fileName)) {
                 if(fileName.contains(pattern))
                    arr.add(fileName);
              }
           }
        }
        else {
           if(_syncDictionary!=null) {
              Enumeration e = _syncDictionary.getKeys();

              while(e.hasMoreElements()) {
                 String fileName = (String)e.nextElement();

                 if((fileName!=null) && !"".equals(fileName))
                    arr.add(fileName);
              }
           }
           else {
              System.err.println("Dictionary is empty");
           }
        }

        return arr;
    }

    /**
     * Send the stored fingerprints of the given files to the server for comparison
     * @param bundle Vector<String> referring to the list of the files that need to be compared
     * @throws Exception Error related to the synchronization process
     */
    public void syncBundle(Vector<String> bundle) throws Exception {
       /** Request an update on all the files
        *  Format the message       : Sync_file + fingerprint
        *  Connection signaling is  : CONN_TYPE_SYNC
        */
       _lastSynchronizationTimestamp=TimeServer.getTimestamp();
       manager.setSignalingLayer();

       if(_refreshRemoteSyncTable) {
    	  /** If flag Set the synctable for the resourcemap will be refreshed and a new one returned
    	   */
          ProtocolMessageItem msg = rpcInterface.reloadSyncronizationTable(_bundleId);
          manager.pushMessage(msg);
       }

       // Counters are reset before any message is built. The end-of-sync checks compare them
       // against zero, so values left from an earlier cycle would delay or skip those signals.
       syncCount         = 0;   // Reset the counters to account for new processing cycle
       repSyncCount      = 0;
       dataDownloadCount = 0;
       repDownloadCount  = 0;
       errorsInDownload  = 0;

       
       if(_enableDownloadMimeMultipart) {
    	   Vector <String> fingerPrints=new Vector<String>();
    	   
    	   for(String file:bundle) {
    		  String fp=_syncDictionary.getEntry(file);
    		  
    		   // A file with no stored fingerprint is sent with an empty one.
    		   if(fp==null)
    			   fp="";
    		   
    		   fingerPrints.add(fp);
    		   syncCount++;                                                                               		  
              repSyncCount++;    		   
    	   }
    	   
           /** Check if the resourcemap should be refreshed  */
           if(_refreshResourcemap){
           // The fingerprint goes out under the map name with the bundle id appended, e.g.
           // "sync_resource.map7" for bundle 7, while the stored value is read under the bare
           // name.
           ProtocolMessageItem msg = rpcInterface.msgFingerprint(SynchronizationManager.__RESOURCEMAP_FILE_NAME + _bundleId,_syncDictionary.getEntry(SynchronizationManager.__RESOURCEMAP_FILE_NAME));
           manager.pushMessage(msg);
           syncCount++;                                                                                     
           repSyncCount++;                                                                                  
           }

    	   ProtocolMessageItem msg=rpcInterface.msgBundleFingerprint(bundle,fingerPrints,_bundleId);
           manager.pushMessage(msg);
           
           fingerPrints.clear();
       }
       else {
       		/** For each file select the correspondent fingerprint  */
	       for(String file:bundle) {
	          String fp=_syncDictionary.getEntry(file);
	
	          if(fp==null)
	             fp="";
	
	          ProtocolMessageItem msg = rpcInterface.msgFingerprint(file, fp);
	          manager.pushMessage(msg);
	          syncCount++;
	          repSyncCount++;
	       }
	
	       /** Check if the resourcemap should be refreshed  */
	       if(_refreshResourcemap) {
	
		        if(_syncDictionary==null)
		           createDictionary();
		
		           ProtocolMessageItem msg = rpcInterface.msgFingerprint(SynchronizationManager.__RESOURCEMAP_FILE_NAME + _bundleId,_syncDictionary.getEntry(SynchronizationManager.__RESOURCEMAP_FILE_NAME));
		           manager.pushMessage(msg);
		           syncCount++;
		           repSyncCount++;
	       }
       }
       

       /** Check if there were no files and notify back completion of the synchronization */
       if(syncCount==0) {
          if(_syncObserver!=null) {
        	  _syncObserver.endOfSyncronization(0);
             _syncObserver.endOfSyncronizationDownload(0,0,0);
          }
       }
       else {
           manager.setConnectionFlag(_CONN_TYPE_SYNC);
           manager.sendMessages();
       }
    }

    /**
     * Syncronize the whole list of the files registered under the resourcemap.
     * @throws Exception
     *
     */
    public void sync() throws Exception {  
       syncBundle(fileListForPattern(null));
    }

    
    public void syncWithMinimumDelay(long minTimeBetweenSyncs) throws Exception {
    	
    	// The timestamp starts at 0, so the first call always syncs when the current timestamp is
    	// at least minTimeBetweenSyncs.
    	long timeBetweenSyncs=TimeServer.getTimestamp()-_lastSynchronizationTimestamp;
    	
    	if(timeBetweenSyncs >= minTimeBetweenSyncs) {
    		
    		System.err.println("Safe sync: ET:"+timeBetweenSyncs + "  Min.ET:" +minTimeBetweenSyncs  + " TS:"+TimeServer.getTimestamp() );
    		_lastSynchronizationTimestamp=TimeServer.getTimestamp();
    		syncBundle(fileListForPattern(null));
    	}
    }
    
    /** 
     * Synchronize a selected set of files to be specified into the
     * registered resource list.
     * 
     * @param pattern Substring to be matched against the registered file names.
     * @throws Exception  Errors mainly related to the server-client interactions.
     */
   public void syncFiles(String pattern) throws Exception {
       Vector<String> fileList = fileListForPattern(pattern);
       syncBundle(fileList);
    }
    
    public void syncFilesWithOptional(String pattern,String optionalFile) throws Exception {
    	Vector<String> fileList = fileListForPattern(pattern);
    	// The optional name is appended without checking whether the pattern already matched it.
    	fileList.add(optionalFile);
    	syncBundle(fileList);
    }
    /** 
     * Synchronize a selected set of files to be specified into the
     * registered resource list.
     * 
     * @param pattern Substrings to be matched against the registered file names.
     * @throws Exception  Errors mainly related to the server-client interactions.
     */
   public void syncFiles(String[] pattern) throws Exception {
       Vector<String> bundle = new Vector<String>();

       // A file that matches several patterns is added once per match, so it is fingerprinted more
       // than once.
       for(int i=0;i<pattern.length;i++) {
    	  Vector<String> chunk=fileListForPattern(pattern[i]);
    	  bundle.addAll(chunk);
       }

       syncBundle(bundle);
    }
    
    /**
     * Based on a defined mix media buondary get the first occuring location of the boundary itself
     * inside an stream of bytes.
     * @param incomingData byte[] bytes referring to the incoming data
     * @param boundary     String containing the boundary marker 
     * @param offset       start point in the bytes to look for the occurrence of the marker
     * @return int         position of the marker starting from 0
     */
    protected int getFirstOccurrence(byte [] incomingData,String boundary,int offset) {
    	int result=-1;
    	int length=boundary.length();
    	long dataLength=incomingData.length;
    	
    	
    	// Returns the first match at or after offset, or -1 when there is none.
    	for(int pointer=offset;(pointer<(dataLength - (length-1))) && result==-1;pointer++) {
    		
    		boolean found=true;
    		
    		for(int i=0;i<length && found;i++) {
    			// Each byte is compared to the marker character by character.
    			found&=(boundary.charAt(i)==(char)incomingData[pointer+i]);
    			
    		}
    			
    		if(found)
    			result=pointer;
    		
    	}
    	
    	return result;
    }
    
    /**
     * Store a bundle of file and at the same time update the keys into the resource map. A bundle
     * consist of a set of files into a stream of bytes.
     * @param incomingData  byte[] Bytes referring to the document bundle
     * @param offset        int    Offset point to start looking for term marker
     * @param length        long   Length of the bytes to take
     * @param fingerPrint   String Fingerprint relative to the given stream
     * @return file name
     */
    public String saveFileBundle(byte[] incomingData, int offset, long length,String fingerPrint) {
    	 
         long numBytes = length;
         
         String boundary="\r\n\r\n";
         String fileName="";
         
          /** Take the file name from the part header and save the bytes that follow it
           */                      
          if(numBytes>0) {	             
        	 int pointer=getFirstOccurrence(incomingData,boundary,offset);
        	 
        	 String header= new String(incomingData,offset,pointer-offset);
             header=header.trim();
             // The header's final character is dropped; e.g. a 50-character header yields
             // characters 38 to 48.
             fileName=header.substring(38,header.length()-1);
             
             // File bytes start right after the four-byte "\r\n\r\n" marker; e.g. offset 100,
             // marker at 160 and length 300 give a start of 164 and 300-(164-100)=236 bytes.
             saveFileRange(fileName,incomingData,fingerPrint,pointer+4,length-(pointer+4-offset));
          }
    	
    	return fileName;
    }
       
    /**
     * Store the data and assign the fingerprint to it. 
     * @param fileName  File to be created
     * @param incomingData Data referring to the file to be stored
     * @param fingerPrint  Fingerprint to be assigned to the file
     */
    public void saveFile(String fileName,byte[] incomingData,String fingerPrint) {
        saveFileRange(fileName,incomingData,fingerPrint,0,incomingData.length);
    }
    
    public void saveFileRange(String fileName,byte[] incomingData,String fingerPrint,long offset,long length) {
        
        // The name is checked before anything is written, so a rejected name never creates a file
        // or a dictionary entry.
        if(!isRelativeStoragePath(fileName))
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        
        _context.getFileUtils().createFile(fileName,incomingData,offset,length);
        _syncDictionary.setEntry(fileName,fingerPrint);
        // The dictionary is persisted after every file, so an interrupted run keeps the
        // fingerprints of files already stored.
        saveDictionary();
            
        int filenameLength=fileName.length();
            
        // Names of 3 characters or fewer are never treated as compressed. E.g. "a.txt.gz" is
        // unpacked to "a.txt".
        if(_autouncompress && filenameLength > 3){
            String ext=fileName.substring(fileName.length()-3,fileName.length());
                 
            if((".gz".equals(ext))) {
                String sourceFile=_context.getFileUtils().getFolderPath(fileName);
                String destFile=_context.getFileUtils().getFolderPath(fileName.substring(0,fileName.length()-3));
                
                boolean result=GunzipUtility.gunzip(sourceFile,destFile);
                     
                // The compressed file is removed only if gunzip reports success. The observer is
                // signalled with the uncompressed name in either case.
                if(result)
                    _context.getFileUtils().deleteFile(fileName);
   
                 if(_syncObserver!=null)
                      _syncObserver.updatedFileSignal(fileName.substring(0,fileName.length()-3));
                 }
        }
        else {
           if(_syncObserver!=null)
              _syncObserver.updatedFileSignal(fileName);
        }
        
       
        
        // The whole sync ends when no download and no fingerprint reply is still pending.
        dataDownloadCount--;
        
        /** Check if the whole syncronization process has finished and signal the event to the observer */
        if(dataDownloadCount==0 && syncCount==0 && _syncObserver!=null) {
       	   _syncObserver.endOfSyncronizationDownload(repSyncCount,repDownloadCount-errorsInDownload, errorsInDownload);
        }
    }
    
    /**
     * Check that a file name is relative and does not leave the storage folder.
     * @param fileName name of the file as received
     * @return boolean true if the name stays inside the storage folder
     */
    private static boolean isRelativeStoragePath(String fileName) {
        // Null or empty names are rejected.
        if(fileName==null || fileName.length()==0)
            return false;
        if(new File(fileName).isAbsolute() || fileName.startsWith("/") || fileName.startsWith("\\"))
            return false;
        // Names are split on both '/' and '\'. A ".." segment is rejected, so "data/../x" fails
        // while "a..b" passes.
        for(String segment : fileName.split("[/\\\\]")) {
            if("..".equals(segment))
                return false;
        }
        return true;
    }
    
    /**
     * RM==> Rebuild the resource map and automatically download the differential
     * FNF==> File not found notification
     * 
     * {@inheritDoc}
     */
    @Override
    public void handleDataMessage(ProtocolMessageItem packet,String data,byte[] incomingData,String fingerprint) {
        // Exceptions are printed and not rethrown, so a failed reply does not stop later
        // callbacks.
        try {
            if("RM".equals(packet.command)) {

            	String [] chunks=data.trim().split("\n");
                // The previous fingerprints are read from this earlier reference while the new
                // dictionary is filled.
                PersistentDictionary oldDictionary = _syncDictionary;
                
                // Now rewrite the dictionary
                createDictionary();
                _syncDictionary.clear();

                for(int i=0;i<chunks.length;i++) {
                    String item = chunks[i];
                    if((item!=null) && !"".equals(item)) {
                        if(oldDictionary!=null && oldDictionary.getEntry(item)!=null )
                            _syncDictionary.setEntry(item,oldDictionary.getEntry(item));
                        else {  _syncDictionary.setEntry(item,"NULL"); 
                                manager.setDataLayer();
                            ProtocolMessageItem msg = rpcInterface.msgDownloadData(item,_bundleId);
                            manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
                            manager.sendSingleMessageAsynchronous(msg);
                            // Counted like the downloads of changed files, so the end of the
                            // downloads waits for these too.
                            dataDownloadCount++;
                            repDownloadCount++;
                        }
                   }
                }
                // The map's own fingerprint is written only after every listed entry, then
                // everything is persisted in one step.
                _syncDictionary.setEntry(SynchronizationManager.__RESOURCEMAP_FILE_NAME,fingerprint);
                saveDictionary();
                System.out.println(" xxxxx + Sync: Saved the resource map in "+bundleName + " fingerprint:"+fingerprint);
                
                // Delete the files whose entries are in the old dictionary but not in the new one
                if(oldDictionary!=null && oldDictionary.getKeys()!=null) {
                    for(Object oKey: oldDictionary.getKeySet()) {
                        String key=(String)oKey;
                        // Only keys dropped from the new map, and only names that pass the path
                        // check, cause local files to be deleted.
                        if(key!=null && _syncDictionary.getEntry(key)==null && isRelativeStoragePath(key)) {
                            if(_context.getFileUtils().existsFile(key))
                                _context.getFileUtils().deleteFile(key);

                            // With automatic uncompression on, a leftover compressed copy of a
                            // dropped file is removed as well.
                            if(_autouncompress && _context.getFileUtils().existsFile(key+".gz"))
                                _context.getFileUtils().deleteFile(key+".gz");
                        }
                    }
                }
            }
            else if("FNF".equals(packet.command)) {
                // A missing file counts as a finished download and as one error.
                if(_syncObserver!=null)
                    _syncObserver.fileNotExist(packet.payload.elementAt(0));

                dataDownloadCount--;
                errorsInDownload++;

                /** Check if the whole syncronization process has finished and signal the event to the observer */
                if(dataDownloadCount==0 && syncCount==0 && _syncObserver!=null) {
                   _syncObserver.endOfSyncronizationDownload(repSyncCount,repDownloadCount-errorsInDownload, errorsInDownload);
                }
            }
            else if("BF".equals(packet.command)) {
            	
            	 String boundary="\r\n--xjnxhxjhsh\r\n";
                 
            	 int length=boundary.length();
                 int offset=0;
        	 
        	 // Fingerprints are '|'-separated, one per part, in the same order as the parts in the
        	 // stream.
        	 String [] fpArray=fingerprint.split("\\|");
        	 int index=0;
        	 
        	 while(true) {
        		 int result=getFirstOccurrence(incomingData,boundary,offset);
            
        		 // A match at position 0 also ends the loop, so a stream is handled only when some
        		 // data precedes the first marker.
        		 if(result>0) {
        			String filename=saveFileBundle(incomingData,offset,result-offset,fpArray[index++]);
             		// The next search starts one byte before the end of the marker just found.
             		offset=result+length-1;
                    if(_syncObserver!=null)
                      _syncObserver.updatedFileSignal(filename);
             }
        	 else
        		 break;
                 
        	}
        }
            else if("RF".equals(packet.command)) {

                if(packet.payload.size()==1) {    // expect the name of the file as the only member
                    String filename = packet.payload.elementAt(0);
                    saveFile(filename,incomingData,fingerprint);

                    if(_syncObserver!=null)
                        _syncObserver.updatedFileSignal(filename);
                }
            }
            else if("DF".equals(packet.command)) {
               if(packet.payload.size()==1) {       // expect the name of the file as the only member
                  String filename = packet.payload.elementAt(0);

                  // Delete the declared file
                  if(isRelativeStoragePath(filename))
                     _context.getFileUtils().deleteFile(filename);
               }
            }
            else {
               if(_responseHandlerDelegate!=null)
                   _responseHandlerDelegate.handleDataMessage(packet,data,incomingData,fingerprint);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleSignalingMessage(ProtocolMessageItem packet) {
      try{
         if("FP".equals(packet.command)) {
        	 
            if(packet.payload.size()>=2) {
               String filename   = packet.payload.elementAt(0);
               String fingerprint= packet.payload.elementAt(1);

               if(_syncDictionary!=null)
                  updateDictionary();

               String storedFingerprint = _syncDictionary.getEntry(filename);

               // A null stored fingerprint falls through to upTodateSignal, so unknown names never
               // trigger a download here.
               if(storedFingerprint!=null && !storedFingerprint.equals(fingerprint)) {
                	 
                      if(_enableDataDownload) {
                    	 /** Automatic generate a request for the new version of the resource map */
                         if(SynchronizationManager.__RESOURCEMAP_FILE_NAME.equals(filename)) {
                        
                        	 System.err.println("Resourcemap:"+filename+" FP:"+fingerprint+" SFP:"+storedFingerprint);
                            createSyncTable();
                         }
                         else {
	                         manager.setDataLayer();
	                         ProtocolMessageItem msg = rpcInterface.msgDownloadData(filename,_bundleId);
	                         manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
	                         manager.sendSingleMessageAsynchronous(msg);
	
	                         // Each requested download is counted here and counted down in
	                         // saveFileRange or on an FNF reply.
	                         dataDownloadCount++;
	                         repDownloadCount++;
                         }
                      }
               }
               else if(_syncObserver!=null)
                 _syncObserver.upTodateSignal(filename);
            }

            // One pending sync is consumed per FP reply, including replies whose payload is too
            // short to read.
            syncCount--;
            
            /** Check if the whole syncronization process has finished and signal the event to the observer
             *  if no download is operating */
            if(syncCount==0) {
            	if(_syncObserver!=null)
                 _syncObserver.endOfSyncronization(repSyncCount);
            	
               if(dataDownloadCount==0 && _syncObserver!=null)
                  _syncObserver.endOfSyncronizationDownload(repSyncCount,repDownloadCount-errorsInDownload, errorsInDownload);
            }
         }else if("FPB".equals(packet.command)) {
        	 
        	 /** Fingerprints Bundle */
        	  if(packet.payload.size()>=2) {
             	 
                  if(_syncDictionary!=null)
                      updateDictionary();

             	 Vector<String> fileList =new Vector<String>();
             	 
             	 // Element 0 is skipped and the rest are read as name/fingerprint pairs; e.g. size
             	 // 7 gives 3 files at (1,2), (3,4), (5,6), and an odd trailing element is ignored.
             	 int numberOfFiles=(packet.payload.size()-1)/2;
             	
             	 for(int i=0;i<numberOfFiles;i++) {
             		 String filename   = packet.payload.elementAt(i*2+1);
             		 String fingerprint= packet.payload.elementAt(i*2+2);

                  String storedFingerprint = _syncDictionary.getEntry(filename);

                  if(storedFingerprint!=null && !storedFingerprint.equals(fingerprint)) {
                     	
                          if(_enableDataDownload) {
                        	 /** Automatic generate a request for the new version of the resource map */
                             if(SynchronizationManager.__RESOURCEMAP_FILE_NAME.equals(filename)) {
                            	 if(_refreshResourcemap)
                            		 createSyncTable();
                            }
                             else {
                            	 // Changed files are collected only in multipart mode and are all
                            	 // requested by one bundle message after the loop.
                            	 if(_enableDownloadMimeMultipart) {
                            		 fileList.add(filename);
    	                             dataDownloadCount++;
    	                             repDownloadCount++;
    	                         }
                             }
                          }
                  }
                  else if(_syncObserver!=null)
                    _syncObserver.upTodateSignal(filename);
                 
                 // One pending sync is consumed for each name/fingerprint pair.
                 syncCount--;
             	 }
              
              if(fileList.size()>0) {
             	 // mime multipart request for every file in the bundle 
    	         manager.setDataLayer();
    	         ProtocolMessageItem msg = rpcInterface.msgDownloadDataFileBundle(fileList,_bundleId);
    	         manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
    	         manager.sendSingleMessageAsynchronous(msg);
              }
              
              fileList.clear();
              // Sent for every FPB reply, whatever syncCount holds.
              if(_syncObserver!=null)
                 _syncObserver.endOfSyncronization(repSyncCount);
              // With nothing left to download or compare, the downloads end here too.
              if(dataDownloadCount==0 && syncCount==0 && _syncObserver!=null)
                 _syncObserver.endOfSyncronizationDownload(repSyncCount,repDownloadCount-errorsInDownload, errorsInDownload);
              }
        	 
         }
         else if("DF".equals(packet.command)) {
            if(packet.payload.size()==1) {       // expect the name of the file as the only member
               String filename = packet.payload.elementAt(0);

               /* Delete the declared file */
               if(isRelativeStoragePath(filename))
                  _context.getFileUtils().deleteFile(filename);
            }
         }
         else if("AF".equals(packet.command) && packet.payload.size()==1) {      // Mark the file as not accesible; the name of the file is the only member
               String filename = packet.payload.elementAt(0);
               // "NULL" is a non-null value, so the next fingerprint reply for this file differs
               // from it and, if downloads are enabled, a new download is requested.
               _syncDictionary.setEntry(filename,"NULL");
         }
         else {
         if(_responseHandlerDelegate!=null)
          _responseHandlerDelegate.handleSignalingMessage(packet);
         }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void handleControlMessage(ProtocolMessageItem packet) throws Exception {
      if(_responseHandlerDelegate!=null)
          _responseHandlerDelegate.handleControlMessage(packet);
    }

    @Override
    public void handleErrorNotification() throws Exception{

       /** Forward communication error to the observer */
       if(_syncObserver!=null)
           _syncObserver.syncronizationError(manager.getConnectionFlag());

       // The observer gets the connection flag, 'T', 'S' or 'F', so it can tell which kind of
       // request failed.
       if(_responseHandlerDelegate!=null)
           _responseHandlerDelegate.handleErrorNotification();
    }
}
