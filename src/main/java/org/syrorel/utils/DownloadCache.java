/*
 * Downloads URLs into files of a local cache folder on its own thread and tells each caller when
 * its file is done by posting the caller's Runnable to the caller's Handler. add() puts a Bloque
 * on the fifo queue, which is shared under its own lock; run() walks that queue, and
 * getCacheFile() reuses a fresh copy or fetches the file and records a reply code. Blocks that
 * could not connect stay queued for up to three attempts. The folder comes from the low bits of
 * attributes, falling back to internal storage without a mounted card, and the internal folder is
 * trimmed oldest first when it passes maxCacheSizeKb.
 */
package org.syrorel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

public class DownloadCache extends Thread {

  public static final int SAVETO_SD_CACHE = 0;
  public static final int SAVETO_SD_FILES = 1;
  public static final int SAVETO_INTERNAL = 2;
  /**
   * The low four bits of attributes hold the folder index into pathSaveTo; for example 0x12 & 0xF
   * gives 2, SAVETO_INTERNAL. Higher bits pass through untouched.
   */
  public static final int MASK_SAVETO     = 0xF;  // 0b00001111
  
  public static final String FILECACHE_PREFIX = "";
  public static final int UNLIMITED_CACHE_SIZE = -1;
  public static final int DEFAULT_INTERNAL_CACHE_SIZE_KB = 256;

  public static final int MAX_CACHE_SIZE_KB = -1;
  
  public static final int REPLY_OK = 0;
  public static final int REPLY_ERROR = 1;
  public static final int REPLY_NOTCONNECT = 2;
  
  public static final String DEFAULT_USERAGENT = "DownloadCache; Android";
  private static final int MAX_RETRIES = 3;
  private static final int IO_BUFFER_SIZE = 8192;
  // Seconds before a cached file is downloaded again
  private static final int LASTCHECK_EXPIRE = 172800;
  
  private Context context;
  private String userAgent = DEFAULT_USERAGENT; 
  private LinkedList<Bloque> fifo;
  private int attributes;
  private long maxCacheSizeKb = UNLIMITED_CACHE_SIZE;
  /**
   * Snapshot of the internal cache folder (path, size in KB, modification time), rebuilt by
   * updateCacheFileList and guarded by its own lock.
   */
  private ArrayList<FileBlock>cache;
  private File[] pathSaveTo;
  /**
   * Index of the next queue entry run() handles; it moves past blocks waiting for a retry and is
   * kept in step when add() drops the head.
   */
  private int current = 0;
  private boolean endThread = false;
  
  private static final String TAG = "DownloadCache";
  private static final boolean VERBOSE_LOG = true;
  
  private static final int MAX_FIFO_SIZE = 50;  
  
  public DownloadCache(Context context, int attributes, String agent,long maxCacheSizeKb){
	  // An external choice is switched to internal when the card is not mounted; the local saveTo
	  // keeps the requested value for the check further down.
	  int saveTo = attributes & MASK_SAVETO;
	  if ( saveTo != SAVETO_INTERNAL ){
		  if ( !sdcardMounted() ){
			  attributes &= (~MASK_SAVETO);
			  attributes |= SAVETO_INTERNAL;
		  }
	  }
	  this.attributes = attributes;
	  this.userAgent = agent!=null?agent:DEFAULT_USERAGENT;
	  this.context = context.getApplicationContext();
	  this.maxCacheSizeKb = maxCacheSizeKb;
	  fifo = new LinkedList<Bloque>();
	  cache = new ArrayList<DownloadCache.FileBlock>();
	  // Indexed by the SAVETO_ constants: 0 and 1 are folders under the external storage
	  // directory, 2 is the app's internal cache dir.
	  pathSaveTo = new File[] { new File(Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName() + "/cache/"),
			  				    new File(Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName() + "/files/"),
			  				    context.getCacheDir() };
	  
	  if ( sdcardMounted() ){
		  myLog("Card mounted!");
		  try {
			  pathSaveTo[0].mkdirs();
			  // A .nomedia file tells the media scanner to skip this folder.
			  new File(pathSaveTo[0].getAbsolutePath() + "/.nomedia").createNewFile();
			  myLog("Cache created! " + pathSaveTo[0]);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  try {
			  pathSaveTo[1].mkdirs();
			  new File(pathSaveTo[1].getAbsolutePath() + "/.nomedia").createNewFile();
			  myLog("Files created! " + pathSaveTo[1]);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }		  
	  }
	  try {
		  pathSaveTo[SAVETO_INTERNAL].mkdirs();
		  myLog("Internal created! " + pathSaveTo[SAVETO_INTERNAL]);
	  } catch (Exception e) {}
	  
	  // If the requested external folder still does not exist, the cache falls back to internal
	  // storage and its limit becomes DEFAULT_INTERNAL_CACHE_SIZE_KB, 256 KB.
	  if ( saveTo!=SAVETO_INTERNAL && pathSaveTo[saveTo].exists()==false  ){
		  this.attributes &= (~MASK_SAVETO);
		  this.attributes |= SAVETO_INTERNAL;
		  this.maxCacheSizeKb = DEFAULT_INTERNAL_CACHE_SIZE_KB;
	  }
	  
	  // The internal folder is trimmed to the limit right away, oldest files first.
	  checkCacheSize(updateCacheFileList());
	  
    }
  
    public DownloadCache(Context context,int attributes){
    	this(context,attributes, DEFAULT_USERAGENT,MAX_CACHE_SIZE_KB);
    }

    public DownloadCache(Context context,int attributes,long maxCacheSizeKb){
    	this(context,attributes, DEFAULT_USERAGENT,maxCacheSizeKb);
    }
    
    public DownloadCache(Context context,int attributes,String agent){
    	this(context,attributes,agent,MAX_CACHE_SIZE_KB);
    }
  
  /*-----------------------------------------------------------------------------------------*/
  public void add(String url, String file, Handler handler, RunnableDownCache runnableDown){
	  add(url,file,attributes,handler, runnableDown);
  }
  
  public void add(String url, String file, int attr, Handler handler, RunnableDownCache runnableDown){
	  synchronized(fifo){
		  
		  Bloque b = new Bloque(url,file,attr,handler, runnableDown);
		  
		  // The Runnable receives its block so that, once posted, it can read reply and filePath.
		  if ( runnableDown!=null) runnableDown.bloque = b;
		  
		  
		  fifo.add(b);
		  if ( fifo.size()>MAX_FIFO_SIZE ){
			  // Purga
			  if ( current>0){
				  current--;
			  }
			  Bloque purgado = fifo.poll();
			  if( purgado.handler!=null && purgado.runnable!=null ){
				  purgado.handler.post(purgado.runnable);
			  }
		  }		  
		  dLog("Queued: "+url);
	  }
  }
  
  public int getQueueSize(){
	  synchronized (fifo) {
		  return fifo.size();
	  }	  
  }
  
  public void clearQueue(){
	  synchronized (fifo) {
		  fifo.clear();
	  }	    
  }
  /*-----------------------------------------------------------------------------------------*/
  public File getFileCache(String filename){
	  // Same folder choice as getCacheFile: the requested one, or internal when the card is not
	  // mounted. Null means the folder or the file is missing.
	  int attr = attributes & MASK_SAVETO;
	  if ( attr==SAVETO_INTERNAL || sdcardMounted() ){
		  // Elige carpeta
	  }else{
		  attr = SAVETO_INTERNAL;
	  }
	  File ret = null;
	  File path = pathSaveTo[attr];
	  if ( path!=null && path.exists() ){
		  ret = new File(path.getAbsolutePath()+"/"+filename);
		  if ( ret.exists()==false ){
			  ret = null;
		  }
	  }else{
		  myLog("No cache folder detected!");
		  ret = null;
	  }
	  return ret;
  }

  public String getCachePath(){
	  int attr = attributes & MASK_SAVETO;
	  if ( attr==SAVETO_INTERNAL || sdcardMounted() ){
		  // Elige carpeta
	  }else{
		  attr = SAVETO_INTERNAL;
	  }
	  return pathSaveTo[attr].getAbsolutePath();
  }
  
  public void purgeCache(long expired){
	  updateCacheFileList();
	  synchronized(cache){
		  dLog("Purging cache");
		  for (int i = 0; i < cache.size(); i++) {
			  FileBlock f = cache.get(i);
			  // expired is compared with file modification times in milliseconds; 0 deletes every
			  // file in the internal folder.
			  if ( expired==0 || expired>f.modified ){
				  (new File(new String(f.file))).delete();
			  }
		  }
	  }
  }
  
  /**
   * Removes the oldest file, even one dated later than now. Returns the KB freed, or 0 when
   * nothing was removed.
   */
  public int purgeOlderCacheFile(){
	  synchronized(cache){
		  // Starting from Long.MAX_VALUE, any listed file replaces the sentinel, and the removed
		  // entry also leaves the list so the next call in checkCacheSize finds the next oldest.
		  FileBlock fbOlder = new FileBlock(null, 0, Long.MAX_VALUE);
		  int idx = -1;
		  for (int i = 0; i < cache.size(); i++) {
			  FileBlock f = cache.get(i);
			  if ( f.modified<fbOlder.modified ){
				  idx = i;
				  fbOlder = f;
			  }
		  }
		  if ( idx!=-1 ){
			  String path = new String(fbOlder.file);
			  dLog("  Purging older file: "+path);
			  File file = new File(path);
			  file.delete();
			  cache.remove(idx);
		  }
		  return fbOlder.size;
	  }	  
  }
  
  public boolean sdcardMounted() {
	  boolean ret = false;
	  String state = Environment.getExternalStorageState();
	  // Only a writable mount counts; a read-only card gives false.
	  if ( Environment.MEDIA_MOUNTED.equals(state)){
		  ret = true;
	  }else
	  if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
	  }
	  return ret;
  }
  
  public void stopThread(){
	  clearQueue();
	  // run() sees this flag at its next check; blocks removed by clearQueue are not notified.
	  endThread = true;
  }
  
  public boolean isOnline() {
	  ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
	  NetworkInfo info = cm.getActiveNetworkInfo();
      // True while the network is still connecting as well as when it is connected.
      return info != null && info.isConnectedOrConnecting();
  }  
  /*-----------------------------------------------------------------------------------------*/
  @Override
  public void run() {
    if ( endThread ) return; 
    endThread = false;
    while ( !endThread ){
      // With nothing queued the thread sleeps 250 ms and checks again.
      if ( fifo==null || fifo.isEmpty() ){
    	  try {
    		  Thread.sleep(250);
    	  } catch (Exception e) {}
        continue;
      }
      Bloque b = null;
      synchronized (fifo) {
    	  // current returns to the head after passing the end, so blocks waiting for a retry are
    	  // revisited round-robin. It is checked under the lock, as other threads change the queue.
    	  if ( current>=fifo.size()){
    		  current = 0;
    	  }
    	  if ( !fifo.isEmpty()) b = fifo.get(current);
    	  else b = null;
		}      
      if ( b==null ) continue;
      if ( endThread ) break;
      
      if ( b.intentos>0 ){
    	  dLog("Try #"+(b.intentos+1)+" "+b.url);
      }
      // getCacheFile sets b.reply, which decides below whether the block is retried.
      getCacheFile(b);
      
      // goOn: the block stays queued for a retry and is not notified yet
      boolean goOn = false;
      synchronized (fifo) {
    	  int reply = b.reply;
    	  // Only REPLY_NOTCONNECT is retried: intentos counts attempts, so with MAX_RETRIES 3 the
    	  // block is dropped after its third failure and then notified. REPLY_OK and REPLY_ERROR
    	  // remove it at once.
    	  if ( reply==REPLY_NOTCONNECT){
    		  b.intentos++;
    		  if ( b.intentos>=MAX_RETRIES ){
    			  // Para. The block itself is removed: the queue may have changed meanwhile
    			  fifo.remove(b);
    			  goOn = false;
    		  }else{
    			  goOn = true;
    			  // Moves on so the other blocks get a turn before this one is tried again.
    			  current++;
    		  }
    	  }else{
    		  fifo.remove(b);
    		  goOn = false;
    	  }	    	  
      }
      
      if ( !goOn ){
    	  // The caller's Runnable runs on the Handler's thread, not on this one.
    	  if ( !endThread && b.handler!=null && b.runnable!=null){
    		  b.handler.post(b.runnable);
    	  }
      }
    }
  }
  
  /*-----------------------------------------------------------------------------------------*/
  private boolean getCacheFile(Bloque b){
	  String myurl = b.url;
	  String filename = b.file;
	  // Each block's own attributes pick the folder, which can differ from the cache default.
	  int attr = b.attr & MASK_SAVETO;

	  if ( attr==SAVETO_INTERNAL || sdcardMounted() ){
		  // Elige carpeta
	  }else{
		  attr = SAVETO_INTERNAL;
	  }
	  
	  boolean ret = false;
	  
	  File path = pathSaveTo[attr];
	  if ( path!=null && path.exists() ){

		  File img = new File(path.getPath() + "/" + filename);
		  // filePath is set before any download, so the caller gets the path even when the
		  // existing copy is reused.
		  b.filePath = img.getAbsolutePath();

		  // Si existe y es reciente, no se baja
		  boolean puedeBajar = true;
		  boolean modificado = false;

		  if (img.exists()) {
			  long ultDescarga = img.lastModified();
			  long now = System.currentTimeMillis();

			  // LASTCHECK_EXPIRE is 172800 s, two days; times 1000 gives milliseconds. A file
			  // written one day ago is still fresh, so no request is made.
			  if (ultDescarga + (LASTCHECK_EXPIRE * 1000L) > now) {
				  puedeBajar = false;
				  ret = true;
				  dLog("RELOAD_EXPIRE: " + filename);
				  b.reply = REPLY_OK;
			  }
		  }
		  
		  if ( puedeBajar ){
			  // Descarga
			  // Comprueba si se ha modificado
			  HttpURLConnection urlConn = null;
			  System.setProperty("http.keepAlive", "false");
			  try {
				URL url = new URL(myurl);
				urlConn = (HttpURLConnection) url.openConnection(); 
				urlConn.setConnectTimeout(5000);
				urlConn.setReadTimeout(10000);
			    urlConn.setRequestProperty("User-Agent", userAgent);
			    urlConn.setRequestProperty("Connection", "close");
			    urlConn.setIfModifiedSince(0);
			    urlConn.connect();
			    int httpCode = urlConn.getResponseCode();
			    switch (httpCode) {
			      // getResponseCode returns -1 when the reply is not valid HTTP; this counts as a
			      // connection failure, so the block is retried.
			      case -1 :
			    	  b.reply = REPLY_NOTCONNECT;
			    	  break;
				  case HttpURLConnection.HTTP_NOT_MODIFIED:
					  dLog("Unmodified file: " + filename+" "+urlConn.getContentLength());
					  //Force file modification!
					  img.setLastModified(System.currentTimeMillis());
					  b.reply = REPLY_OK;
					  break;
				  case HttpURLConnection.HTTP_OK:
					  dLog("Downloaded: " + filename + " " + urlConn.getContentLength());
					  //Force file modification!
					  modificado = true;
					  break;
				  case HttpURLConnection.HTTP_MOVED_PERM:
				  case HttpURLConnection.HTTP_MOVED_TEMP: {
					  // The redirect is not followed. Its Location goes into a file next to
					  // the target, for example "a.png._302_", and the block counts as OK.
					  File redirectFile = new File(img.getAbsolutePath() + "._" + httpCode + "_");
					  String destination = urlConn.getHeaderField("Location");
					  Writer output = new BufferedWriter(new FileWriter(redirectFile)); 
					  if ( destination!=null ){
						  output.write(destination);
					  }
					  output.close();
					  b.reply = REPLY_OK;
					  break;
				  }
				  default:
			      	  dLog("Unavailable <Code: "+httpCode+"> " + myurl);
			    	  // Any other status counts as not connected, so run() retries it.
			    	  b.reply = REPLY_NOTCONNECT;
					  return false;
			    }
				// The old copy is deleted before the body is written, and a failure mid-stream
				// deletes the partial file; the reply is then REPLY_NOTCONNECT.
				if ( modificado ){
					// Guarda fichero
					File f = new File(img.getAbsolutePath());
					f.delete();
					try (DataInputStream dis = new DataInputStream(new BufferedInputStream(urlConn.getInputStream()));
							FileOutputStream fout = new FileOutputStream(f)) {
						byte[] buffer = new byte[IO_BUFFER_SIZE];
						int bytesRead = -1;
						while ((bytesRead = dis.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesRead);
						}
						fout.flush();
					}
					// Only the internal folder has a size limit, so only a write there triggers a
					// trim.
					if ( attr==SAVETO_INTERNAL && maxCacheSizeKb != UNLIMITED_CACHE_SIZE ){
						checkCacheSize(updateCacheFileList());
					}
					b.reply = REPLY_OK;
				}
				ret = true;
			  } catch (Exception e) {
				  e.printStackTrace();
				  if ( modificado ) img.delete();
				  b.reply = REPLY_NOTCONNECT;
				  return false;
			  } finally {
				  if ( urlConn!=null ) urlConn.disconnect();
			  }
		  }
	  }else{
		  myLog("No cache folder detected! " + path.getAbsolutePath());
		  // REPLY_ERROR is not retried: run() removes the block and notifies it.
		  b.reply = REPLY_ERROR;
	  }
	  return ret;	  
  }
  
  // UTILIDADES ---------------------
  private int updateCacheFileList(){
	  dLog(" Updating Cache List");
	  int ret = 0;
	  synchronized (cache) {
	    	cache.clear();
	    	File fCacheDir = pathSaveTo[SAVETO_INTERNAL];
	    	File[]fList = fCacheDir.listFiles();
	    	if ( fList==null ){
	    	  return 0;	
	    	}
	    	int size;
	    	for (int i = 0; i < fList.length; i++) {
			  if ( fList[i].getName().startsWith(FILECACHE_PREFIX)){
				  // Sizes are whole KB, rounded down: 1536 bytes gives 1, and a file under 1024
				  // bytes counts as 0.
				  size = (int)(fList[i].length()>>10);
				  ret += size;
				  cache.add(new FileBlock(fList[i].getAbsolutePath(),size,fList[i].lastModified()));
			  }
		    }
	    	return ret;
	    }
  }
  
  private void checkCacheSize(int currsize){
	  if ( maxCacheSizeKb != UNLIMITED_CACHE_SIZE ){
		  dLog(" Max cache size check ("+currsize+"/"+maxCacheSizeKb+"Kb)");
		  // Removes oldest files until the total fits; for example with a 256 KB limit and 300 KB
		  // in use, dropping a 50 KB file leaves 250 and the loop stops.
		  while(currsize>maxCacheSizeKb){
			  currsize -= purgeOlderCacheFile(); 
		  }		  
	  }
  }
  
  private boolean isQueued(Bloque b){
	  boolean ret = false;
	  for (int i = 0; i < fifo.size(); i++) {
		  Bloque baux = fifo.get(i);
		  // A block counts as queued only when its file, url and attr all equal those of a queued
		  // block.
		  if ( baux.file.equals(b.file)&&baux.url.equals(b.url)&&baux.attr==b.attr ){
			  ret = true;
			  break;
		  }
	  }
	  return ret;
  }

  private void myLog(String txt){
	  if ( VERBOSE_LOG ){
		  Log.i(TAG,txt);
	  }
  }
  
  private void dLog(String txt){
	  if ( VERBOSE_LOG ){
		  Log.d(TAG,txt);
	  }	  
  }
  
  /*-----------------------------------------------------------------------------------------*/
  private class FileBlock{
	  /**
	   * The path is kept as a char array and turned back into a String when the file is deleted.
	   */
	  public char[] file;
	  public int size;
	  public long modified;
	  
	  public FileBlock(String file, int size, long modified){
		  this.file = file==null?null:file.toCharArray();
		  this.size = size;
		  this.modified = modified;
	  }
  }
  
  public class Bloque{
	  public String url;
	  public String file;
	  public int attr;
	  public RunnableDownCache runnable;
	  public Handler handler;
	  /**
	   * Starts as REPLY_NOTCONNECT and is set by getCacheFile.
	   */
	  public int reply;
	  /**
	   * Failed attempts so far, compared with MAX_RETRIES in run().
	   */
	  public int intentos;
	  /**
	   * Absolute target path, set by getCacheFile once the folder is found.
	   */
	  public String filePath;
	  
	  public Bloque(String url,String file,int attr, Handler handler, RunnableDownCache runnableDown){
		  this.url = url;
		  this.file = file;
		  this.attr = attr;
		  this.handler = handler;
		  this.runnable = runnableDown;
		  this.filePath = null;
		  this.reply = REPLY_NOTCONNECT;
		  this.intentos = 0;
	  }
  }
  
  /**
   * Subclass this to be notified; add() fills bloque so the Runnable can inspect the result when
   * it runs.
   */
  public abstract class RunnableDownCache implements Runnable{
    public Bloque bloque;
  }
}
