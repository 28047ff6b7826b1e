/*
 * Builds protocol messages, queues them and sends them over an HTTP connection manager, then
 * routes each response back to the right handler. The constructor wires itself in as the
 * connection's listener, so every reply comes back through processResponse. processResponse picks
 * a layer from the response and dispatches to handleIncomingSignalingMessage or handleDataMessage.
 * Those handlers act on user id, configuration and credit packets themselves, updating the storage
 * facade and asset manager from the context, and pass other packets to the ResponseHandler and
 * alert observer. Outgoing messages wait in outputQ until one of the send methods drains it.
 */
package com.aldemex.communications.protocol;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.http.HttpConnectionManager;
import com.aldemex.communications.http.HttpResponseHandler;
import com.aldemex.communications.http.HttpResponsePacket;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.message.SimpleMessageParser;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Protocol Layer ConnectionManager:
 * ConnectionManager handles the interfaces that will manage the Communications protocol.
 * 
 * Also, it defines a handler that will process the responses, without knowing the specifics of each class,
 * implementing the Observer design pattern:
 * 
 * Observer pattern for processing the responses and enabling many handlers for different messages.
 */
public class ConnectionManager implements HttpResponseHandler {
	
	protected	PersonalStorageFacade		storageFacade;
	
	/**
	 * Receives every packet this class does not consume itself; while it is null, only ID and AUF
	 * packets are acted on.
	 */
	protected 	ResponseHandler 			_responseHandler;
	protected  	AlertMessageObserver 		_alertObserver;  // Alert messages observer.
	protected	VirtualAssetsManager        assetManager;
	protected	boolean                     _acceptConfiguration;
	
	/**
	 * Starts as '?' and is only read or replaced through its getter and setter here.
	 */
	protected 	char                        _connectionFlag;
	protected 	SimpleMessageParser 		_msgParser;

	public final static int __DEFAULT_THREAD_NUMBER=5;  // Default number of parallel threads open for communications
	
	/**
	 * 'A' makes sendMessages asynchronous; any other value, in practice 'S', makes it synchronous.
	 */
	protected char _synchMode = 'A';
	 /**
	  * Concurrent queue, so pushMessage may run on another thread while a send drains it.
	  */
	 ConcurrentLinkedQueue<ProtocolMessageItem> outputQ = new ConcurrentLinkedQueue<ProtocolMessageItem>();// Outgoing messages
	 ConcurrentLinkedQueue<ProtocolMessageItem> inputQ = new ConcurrentLinkedQueue<ProtocolMessageItem>();
	
	/**
	 * Storage key under which the amount of the last AC credit reward is kept.
	 */
	public final static String __VAR_CODE_ACTIVATION_REWARD="CODE_REWARD";
	
	HttpConnectionManager       _connManager;
	protected CommunicationsContext _context;   // Generalized configuration parameters for the launching process.
	
	protected RPCInterface      _rpcInterface;  // Interface with a standard protocol API.
	public ConnectionManager (CommunicationsContext ctx,String vEndPoint)
	{
		this.storageFacade= ctx.getPersonalStorage();
		this._responseHandler=null;
		this._alertObserver=null;
		this._synchMode = 'A';
		
		this.assetManager=ctx.getVirtualAssetsInstance();
		this._acceptConfiguration=true;
		
		
		this._connectionFlag='?';
		
		this._msgParser=new SimpleMessageParser();
		
		// Create an HTTP Connection
		this._connManager=new HttpConnectionManager(vEndPoint,ctx,__DEFAULT_THREAD_NUMBER);
		
		// The connection starts on the signaling layer with no encoding, and the listener must be
		// set before start so that no reply arrives without a receiver.
		this._connManager.setSignalingLayer();
		this._connManager.setEncodingNone();
		this._connManager.setListener(this);
		this._connManager.start(__DEFAULT_THREAD_NUMBER);
		
		
		
		this._context=ctx;
		this._rpcInterface=new RPCInterface();
		
		
	}
	
	public HttpConnectionManager getHttpConnectionManager()
	{
		return this._connManager;
	}
	
	public int		getThreadCount()
	{
		return this._connManager.getThreadCount();
	}
	
	public int      getActiveThreadCount()
	{
		return this._connManager.getActiveThreadCount();
	}
	
	public void setEncodingCipher()
	{
		this._connManager.setEncodingCipher();
	}
	
	public void setEncodingNone()
	{
		this._connManager.setEncodingNone();
	}

	public AlertMessageObserver getAlertObserver() {
		return _alertObserver;
	}

	public CommunicationsContext   getContext()
	{
		return this._context;
	}
	public ResponseHandler getResponseHandler() {
		return _responseHandler;
	}
	public void setResponseHandler(ResponseHandler _responseHandler) {
		this._responseHandler = _responseHandler;
	}

	public void setAlertObserver(AlertMessageObserver _alertObserver) {
		this._alertObserver = _alertObserver;
	}
	public char getConnectionFlag() {
		return _connectionFlag;
	}
	

	public void setConnectionFlag(char _connectionFlag) {
		this._connectionFlag = _connectionFlag;
	}

	
	public void setDataLayer()
	{
		this._connManager.setDataLayer();
	}
	
	public String   getCurrentLayer()
	{
		return this._connManager.getCurrentLayer();
	}
	
	/**
	 * Exceptions from either send path are printed here and not rethrown, so callers never see a
	 * failure despite the throws clause.
	 */
	public void sendMessages() throws Exception {
		try {
			if (_synchMode == 'A')
				this.sendMessagesAsynchronous();
		
			else
				this.sendMessagesSynchronous();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Switches the connection to the signaling layer.
	 */
	public void   setSignalingLayer()
	{
		this._connManager.setSignalingLayer();
	}

	public void setControlLayer() {
		// Selects the same signaling layer as setSignalingLayer does.
		this._connManager.setSignalingLayer();
		
	}
	
	public void configureEndPoint(String endPoint) {
		this._connManager.configureEndpoint(endPoint);
		
	}
	
	protected int calculateCRC(String item) {
		return this._connManager.calculateCRC(item);
		
	}
	
	public void setAsynchronous() {
		this._synchMode = 'A';	
	}
	
	public void setSynchronous() {
		this._synchMode = 'S';	
	}
	
	public void pushMessage(ProtocolMessageItem msgPacket) {
		
		
		// Only queues the message; nothing is sent until one of the sendMessages methods runs.
		outputQ.add(msgPacket);//add the message to the queue
		
	}
	
	
	
	/**
	 * Asynchronous operation modes, with the handler we're using it is very easy, 
	 * the OUTPUTQ adds data so we only need to "ADD to the Q all messages and send it".
	 */
	public void sendMessagesAsynchronous()  throws IOException
	{
		// Drains the queue, so an empty queue still results in a call with a zero-length array.
		ProtocolMessageItem[] items = this.getOutputQueueItems();
		
		_connManager.sendMessage(items);
		
	}
	
	/**
	 * Bypasses outputQ, so queued messages stay queued and are not sent along with this one.
	 */
	public void sendSingleMessageAsynchronous(ProtocolMessageItem packetItem)  throws IOException
	{
		ProtocolMessageItem[] items = new ProtocolMessageItem[1];
		items[0]=packetItem;
		_connManager.sendMessage(items);
		
	}
	
	

	
	@Override
	public void processResponse(String incomingMessage, String incomingBody, byte[] incomingData,
										HashMap<String, String> headers) throws Exception {
		// The WB_LAYER header wins over the layer currently set locally, so the server can say how
		// the body must be read.
		String bodyType=headers.get("WB_LAYER"); // The body type.
		if (bodyType==null)
		{
			bodyType=this.getCurrentLayer();
		}
		
		// Only the first character counts: 'C' and 'S' both go the signaling route, 'D' the data
		// route, and any other value is ignored.
		switch (bodyType.charAt(0))
		{
		case 'C':
		case 'S':
			if (incomingMessage!=null && !"".equals(incomingMessage))
			{
				// A numeric Time header resyncs TimeServer before the packets are handled, so
				// timestamps they rely on use the server clock; a header that does not parse is
				// skipped.
				if (headers.containsKey("Time"))
				{
					String value = headers.get("Time");
					if (value != null && !"".equals(value)) 
					{
						try
						{
							long tStamp=Long.parseLong(value);
							TimeServer.updateTimeReference(tStamp);
						}
						catch (Exception ex)
						{
							// Ignore exceptions 
						}
					}
				}		
				// A signaling body can carry several packets; each one is handled in its own try,
				// so one failing packet does not stop the rest.
				Vector<ProtocolMessageItem> bundle = this._msgParser.parseBundle(incomingMessage);
				for (ProtocolMessageItem packet: bundle)
				{
					try
					{
						this.handleIncomingSignalingMessage(packet);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			break;
		case 'D':
			// The Fingerprint header travels to the handlers as otherInformation.
			String fingerprint=headers.get("Fingerprint");
			try
			{
				// The raw bytes are passed on too, as the UTF-8 string may not be the full data.
				String dataString=new String(incomingData,"UTF-8");
				// The descriptor line in incomingMessage is parsed as one item, not a bundle.
				ProtocolMessageItem packet=this._msgParser.parseItem(incomingMessage);
				this.handleDataMessage(packet,dataString,incomingData,fingerprint);
			}
			catch (Exception ex)
			{
				System.out.println("******** Error:");
				ex.printStackTrace();
			}
			
			break;
		}
		
	}
	

	@Override
	public void requestFinished() {
		
	}

	
	@Override
	public void requestFailed(int errorCode) {
		// The error is logged even with no handler set; the handler only gets a bare notification,
		// without the code.
		System.err.println("Request error code:"+errorCode);
		if ( _responseHandler != null) {
			try {
				this._responseHandler.handleErrorNotification();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Takes the queued messages out of the queue, so a message pushed meanwhile waits for the next
	 * send instead of being cleared unsent.
	 */
	protected ProtocolMessageItem[] getOutputQueueItems()
	{
		// Polling one item at a time takes only what is there; a message pushed after polling
		// stops stays for the next send.
		Vector<ProtocolMessageItem> taken = new Vector<ProtocolMessageItem>();
		for (ProtocolMessageItem item; (item = outputQ.poll()) != null; ) taken.add(item);
		return taken.toArray(new ProtocolMessageItem[taken.size()]);
		
	}
	
	public void sendMessagesSynchronous()  throws Exception {
		
		ProtocolMessageItem[] items=this.getOutputQueueItems();
		_connManager.sendSynchronousMessage(items);	
		

	}
	
	public Vector<ProtocolMessageItem> 		sendMessagesSynchronousNoHandler() throws Exception
	{
		ProtocolMessageItem[] items=this.getOutputQueueItems();
		
		// The false argument goes with this method's purpose of returning the parsed packets to
		// the caller instead of dispatching them to the handlers.
		HttpResponsePacket result=_connManager.sendSynchronousMessage(items,false);
		String returnedBody=result.responseBody;
		// A Message header replaces the body as the text to parse.
		String hMessage=result.headers.get("Message");
		if (hMessage!=null)
		{
			returnedBody=hMessage;
		}
		return this._msgParser.parseBundle(returnedBody);
		
		
	}
	
	
	
	
	public void handleDataMessage(ProtocolMessageItem packet, String dataString,byte[] data,String otherInformation) throws Exception {
		if (packet == null) {
			System.err.println("Packet is null:"+data.length);
			return;
		}

		// AUF confirms an upload, and payload element 1 is the local path that is then deleted;
		// with one element or fewer nothing is removed.
		if ( "AUF".equals(packet.command) ) {
			// Upload file has completed successfully, so erase it!
			if (packet.payload.size()>1)
			{
				String pathToRemove = packet.payload.elementAt(1);
				System.out.println("Removing file:"+pathToRemove);
				this._context.getFileUtils().deleteFile(pathToRemove);
			}
		} 
		else if (_responseHandler != null) {
			_responseHandler.handleDataMessage(packet, dataString,data,otherInformation);
		}
	}

	/**
	 * Funnel all signaling messages here.
	 */
	public void handleIncomingSignalingMessage(ProtocolMessageItem packet) throws Exception {
		if (packet != null) {
			// ID is handled even with no ResponseHandler set; the full user id comes in the
			// packet's sequence field.
			if ("ID".equals(packet.command)) {
					storageFacade.updateUserId(packet.seqId);
					// A short user id is stored only when the payload holds exactly one element.
					if (packet.payload.size() == 1 && packet.payload.elementAt(0)!=null)	
					{
						storageFacade.setShortUserId(packet.payload.elementAt(0));  // If present, save the short version.	
					}
					storageFacade.validateUserId();
				
			} else if (_responseHandler != null) {
					// CF, DCF, AC, ASD and SRC never call the handler, yet they are only processed
					// once a ResponseHandler is set.
					if ("CF".equals(packet.command))
					{
						/**
						 * CF packets set configuration variables at the ConnectionManager level.
						 */
						if (packet.payload.size()>=2)
						{
							// Payload element 0 is the key and element 1 the value; any further
							// elements are ignored.
							String key=packet.payload.get(0);
							String value=packet.payload.get(1);
							if (key != null && value != null)
							{
								this.storageFacade.setConfigurationParameter(key,value);
							}
						}
					}
					else if ("DCF".equals(packet.command))  // DELETE CONFIGURATION PARAMETER
					{
						if (packet.payload.size() >= 1)
						{
							String key=packet.payload.get(0);
							if (key != null )
							{
								this.storageFacade.deleteConfigurationParameter(key);
								System.out.println("Deleting a configuration variable:"+key);
							}
						}
					
					}
					else if ("AC".equals(packet.command))
					{
						/**
						 * Credit change notification:
						 */
						if (packet.payload.size()==1)
						{
							// A non-numeric amount throws here, before any credit changes;
							// processResponse catches it per packet.
							int amount=Integer.parseInt(packet.payload.get(0));
							this.assetManager.addCredit(amount);
							// The reply is sent on the signaling layer, so the layer is switched
							// before sending.
							this.setSignalingLayer();
							
							// The reply carries the total read back from the asset manager, not
							// the amount received: if getCredit then returns 125 after an AC of
							// 25, VC sends "125" while CODE_REWARD stores 25.
							String sAmount=String.valueOf(this.assetManager.getCredit());
							this.storageFacade.setIntConfigurationParameter(__VAR_CODE_ACTIVATION_REWARD,amount); // Last Reward
							
							String sConfig= this.assetManager.getConfigurationDataBase64();
							
							// The sendCredit call attaches the configuration only when it is not
							// null.
							ProtocolMessageItem msg=this._rpcInterface.sendCredit(sAmount,sConfig);
							// Sent asynchronously; the answer arrives on its own.
							this.sendSingleMessageAsynchronous(msg);
							
						
						}
						
					}
					else if ("ASD".equals(packet.command))
					{
						/**
						 * Asset Synchronize Data Packet: sets the credit and the asset configuration.
						 */
						if (packet.payload.size()>=1)
						{
							System.out.println("ASD packet arrived:" + packet.payload.size() +" : "+packet.payload);
							// Unlike AC, this replaces the credit instead of adding to it.
							int amount = Integer.parseInt(packet.payload.elementAt(0));
							// The configuration is optional: a packet may hold the credit alone.
							String config=packet.payload.size()>1 ? packet.payload.elementAt(1) : null;
							
							this.assetManager.setCredit(amount);
							// An empty configuration leaves the stored asset configuration
							// unchanged.
							if (config != null && !"".equals(config))
							{
								this.assetManager.setConfigurationDataBase64(config);
							}
							
							
						}
					}
					else if ("SRC".equals(packet.command))
					{
						/**
						 * Signaling Resource Credit:
						 */
						if (packet.payload.size()>=1)
						{
							// Element 0 is the new credit value; it replaces the current credit
							// and nothing is sent back.
							int amount=Integer.parseInt(packet.payload.get(0));
							this.assetManager.setCredit(amount);
							
						}
					}
					else if ("ALT".equals(packet.command))
					{
						// Element 0 goes to the observer as the alert type and element 1 as the
						// message, with the whole payload alongside; with fewer than two elements
						// the alert is dropped.
						if (this._alertObserver != null && packet.payload.size() >= 2)
							this._alertObserver.handleAlertMessage(packet.payload.get(0),
									packet.payload.get(1),packet.payload);
					} 
					else
					{
						// Any command not handled above is passed through to the handler
						// unchanged.
						_responseHandler.handleSignalingMessage(packet);
					}
					
				}
			}

	}
	
	
	
	public void handleControlMessage(ProtocolMessageItem packet) throws Exception {
		 // Control messages are never produced by processResponse; they arrive only when something
		 // calls this method.
		 if (_responseHandler != null) {
			_responseHandler.handleControlMessage(packet);
		}
		
	}
	
	public void handleErrorNotification() throws Exception {
		 if (_responseHandler != null) {
			_responseHandler.handleErrorNotification();
		}
	}
}
