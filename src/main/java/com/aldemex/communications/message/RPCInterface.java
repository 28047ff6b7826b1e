package com.aldemex.communications.message;

import com.aldemex.communications.context.CommunicationsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class RPCInterface:
 * Defines a high-level interface to send messages without taking care of all of the protocol specifics, 
 * which are otherwise handled in this class. Its functions can be seen as some sort of RPC.
 */
public class RPCInterface  {
	protected int			sequenceId = 0;

		/**
		 * Default constructor:
		 */
		public RPCInterface()
		{
			sequenceId=0;

		}
		
		/**
		 * Update the sequence ID value for the following message:
		 */
		public void updateSequenceId()
		{
			this.sequenceId++;
		}
		
		/**
		 * Generates a protocol message item with the given command and the current sequence ID:
		 * @param command
		 * @return - Protocol Message Item.
		 */
		public ProtocolMessageItem    buildProtocolMessageItem(String command)
		{
			this.updateSequenceId();
			ProtocolMessageItem packet= new ProtocolMessageItem(command,String.valueOf(this.sequenceId));
			return packet;
		}
		
		/**
		 * Generate a game plays information request for the given group of features associated
		 *  to the given installation name:
		 * @param installationId
		 * @param features
		 * @return - ProtocolMessageItem
		 */
		public ProtocolMessageItem   getInstallationInformation(String installationId,ArrayList<String> features)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("GPI");
			packet.appendField(installationId);
			for (String feature:features)
			{
				packet.appendField(feature);
			}
			return packet;
		}
		/**
		 * Append a Key:Value pair to an encoded string.
		 * @param buffer
		 * @param key
		 * @param value
		 */
		void appendField(StringBuffer buffer, String key, String value)
		{
			buffer.append(key);
			buffer.append(":");
			buffer.append(value);		
		}
		/**
		 * Create a message for registering an installation providing a communications context information:
		 * Communications context is a structured repository of user information.
		 * @return
		 */
		public ProtocolMessageItem msgRegister(CommunicationsContext ctx)
		{
			StringBuffer payload=new StringBuffer();
			this.appendField(payload,"clang",ctx.getLanguage());
			payload.append(",");
			this.appendField(payload,"ccode",ctx.countryCode);
			payload.append(",");
			this.appendField(payload,"sver",ctx.systemVersion);
			payload.append(",");
			this.appendField(payload,"sname",ctx.systemName);
			payload.append(",");
			this.appendField(payload,"model",ctx.model);
			payload.append(",");
			this.appendField(payload,"name",ctx.name);
			payload.append(",");
			this.appendField(payload,"jbreak",(ctx.flagJB?"J":"N"));
			payload.append(",");
			this.appendField(payload,"pirated",(ctx.flagPirated?"P":"N"));			
			ProtocolMessageItem packet=this.buildProtocolMessageItem("REG");
			packet.appendField(payload.toString());
			return packet;
		}
		
		
		/**
		 * Build the Asset Item Request message:
		 * @param resourceId
		 * @return
		 */
		public ProtocolMessageItem   msgAssetItemRequest(String resourceId)
		{
			ProtocolMessageItem packet= this.buildProtocolMessageItem("AIR");
			packet.appendField(resourceId);
			return packet;
		}
		
		/**
		 * Build the message to receive download of information for the asset item specified as an input paramter:
		 * @param resourceId
		 * @return
		 */
		public ProtocolMessageItem   msgDownloadAssetMessage(String resourceId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("ASTR"); // Asset request.
			packet.appendField(resourceId);
			return packet;
		}
		
		/**
		 * Build the message notifying that a new video has been uploaded to Facebook:
		 * @param videoId
		 * @return
		 */
		public ProtocolMessageItem   msgFacebookVideoUploaded(String videoId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("FBVID");
			packet.appendField(videoId);
			return packet;
		}
		
		/**
		 * Bundle-oriented fingerprint request, for all files specified in the fingerPrints collection:
		 * @param fingerPrints
		 * @return - ProtocolMessageItem
		 */
		public ProtocolMessageItem msgBundleFingerprint(Vector<String> fileNames, Vector<String> fingerPrints)
		{
			return msgBundleFingerprint(fileNames,fingerPrints,0);
		}
		
		/**
		 * Mass Fingerprint retrival method:
		 * @param fileNames
		 * @param fingerPrints
		 * @param bucketId
		 * @return - ProtocolMessageItem
		 */
		public ProtocolMessageItem msgBundleFingerprint(Vector<String> fileNames, Vector<String> fingerPrints,int bucketId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("FPB");
			packet.appendField(bucketId);
			int count=fingerPrints.size();
			for (int i=0; i<count;i++)
			{
				packet.appendField(fileNames.elementAt(i));
				packet.appendField(fingerPrints.elementAt(i));
			}
			return packet;
		}
		
		
		
		/**
		 * Sends an application-wide fingerprint to the backend for validation.
		 * @param fingerprint
		 * @return ProtocolMessageItem
		 */
		public ProtocolMessageItem msgValidationApplicationFingerprint(String fingerprint)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("VLFP");
			packet.appendField(fingerprint);
			return packet;
		}
		/**
		 * Notifies the backend about a purchase:
		 * @param platform
		 * @param purchaseSignature
		 * @param purchaseToken
		 * @return
		 */
		public ProtocolMessageItem msgNotifyPurchaseNotification(char platform,String purchaseSignature,int purchaseToken)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("PUN");
			packet.appendField(platform);
			packet.appendField(purchaseSignature);
			packet.appendField(purchaseToken);
			return packet;
		}
		
		/**
		 * Registers the Tapjoy user id with the backend:
		 * @param snuid
		 * @return ProtocolMessageItem
		 */
		public ProtocolMessageItem msgTapjoyRegistration(String snuid)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("TJOY");
			packet.appendField(snuid);
			return packet;
		}
		
		/**
		 * Message for a single file fingerprint request:
		 * @param fileName
		 * @param fingerPrint
		 * @return ProtocolMessageItem
		 */
		public ProtocolMessageItem    msgFingerprint(String fileName,String fingerPrint,int bucketId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("FP");
			packet.appendField(fileName);
			packet.appendField(fingerPrint);
			packet.appendField(String.valueOf(bucketId));
			return packet;
		}
		/**
		 * Single file fingerprint request using bucket 0:
		 * @param fileName
		 * @param fingerPrint
		 * @return ProtocolMessageItem
		 */
		public ProtocolMessageItem    msgFingerprint(String fileName,String fingerPrint)
		{
			return msgFingerprint(fileName, fingerPrint, 0);
		}
		/**
		 * This message requests a list for the items sold in a PayPal store.
		 * @param store
		 * @return
		 */
		public ProtocolMessageItem msgPaypalItemQuery(String store)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("PPLQ");
			packet.appendField(store);
			return packet;
		}
		
		public ProtocolMessageItem   	msgEcho()
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("EC");
			return packet;
		}
		/**
		 * Protocol message for reporting errors to the backend:
		 * @param errorCode
		 * @param errorDescription the error payload.
		 * @return
		 */
		public ProtocolMessageItem  reportError(int errorCode,String errorDescription)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("ERP");
			packet.appendField(errorCode);	
			packet.appendField(errorDescription);
			return packet;
		}
		
		public ProtocolMessageItem msgDownloadData(String fileSpec)
		{
			return msgDownloadData(fileSpec,0);
		}
		
		/**
		 * Message requesting the download of data to the client device:
		 * @param fileSpec
		 * @param bucket
		 * @return
		 */
		public ProtocolMessageItem     msgDownloadData(String fileSpec,int bucket)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("DT");
			packet.appendField(fileSpec);
			packet.appendField(bucket);
			return packet;
		}
		
		/**
		 * This method downloads the resource map for the given shard referred by the bucket parameter:
		 * @param bucket
		 * @return
		 */
		public ProtocolMessageItem   msgResourceMap(int bucket)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("RM");
			packet.appendField(bucket);
			return packet;
		}
		
		
		
		
		public ProtocolMessageItem 		msgDownloadDataFileBundle(Vector<String> files)
		{
			return this.msgDownloadDataFileBundle(files,0); // Bucket ID 0 as default. 
		}
		/**
		 * Download a package of files, in the Bundle format today, from the source signaled by the bucket:
		 * @param files
		 * @return
		 */
		public ProtocolMessageItem    msgDownloadDataFileBundle(Vector<String> files,int bucket)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("DB");
			packet.appendField(bucket);
			for (String file:files)
			{
				packet.appendField(file);
			}
			return packet;
		}
		
		/**
		 * This method uploads a file to the communications server:
		 * @param data
		 * @param fileSpec
		 * @param otherInformation
		 * @param OnSuccess
		 * @return
		 */
		public ProtocolMessageItem uploadFile(String data, String fileSpec, String otherInformation,char OnSuccess)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("UF");
			packet.appendField(data);
			packet.appendField(otherInformation);
			packet.appendField(fileSpec);
			packet.appendField(OnSuccess);
			return packet;
		}
		
		/**
		 * This message refresh the table with bucket id information:
		 * @param bucketId
		 * @return
		 */
		public ProtocolMessageItem    reloadSyncronizationTable(int bucketId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("RR");
			packet.appendField(bucketId);
			return packet;
		}
		
		
		/**
		 * This message requests the asset information from the backend:
		 * @return
		 */
		public ProtocolMessageItem   assetInformationRequest()
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("ASR");
			return packet;
		}
		
		
		/**
		 * This message registers the notification token in order to enable notifications:
		 * @param notificationToken
		 * @return
		 */
		public ProtocolMessageItem   msgRegisterNotificationToken(String notificationToken)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("INRT");
			packet.appendField(notificationToken);
			return packet;
		}
		
		
		/**
		 * Unregister notifications for this installation.
		 * @return
		 */
		public ProtocolMessageItem   msgUnregisterNotification()
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("INUT");
			return packet;
		}
		
		/**
		 *  Send credit to the communications server
		 * @param credit to send:
		 * @param configVariables optional configuration data, appended only when not null
		 * @return
		 */
		public ProtocolMessageItem   sendCredit(String credit,String configVariables)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("VC");
			packet.appendField(credit);
			if (configVariables!=null)
			{
				packet.appendField(configVariables);
			}
			return packet;
		}
		/**
		 *  Send credit to the communications server, with no additional information.
		 * @return
		 */
		public ProtocolMessageItem  sendCredit(String credit)
		{
			return this.sendCredit(credit,null);
		}
		/**
		 * Request an update of the remote credit:
		 * @return
		 */
		public ProtocolMessageItem    updateRemoteCredit()
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("URC");
			return packet;
		}
		
		/**
		 * Check the activation code and get a reward in the caller's app userCredit:
		 * @param code to be verified against the backend activation code database:
		 * @return
		 */
		public ProtocolMessageItem    checkCode(String code,int reward)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("CC");
			packet.appendField(code);
			packet.appendField(reward);
			return packet;		
		}
		
		
		
		/**
		 * Send a "like" for the object represented by the given 'objectId':
		 * @param objectId
		 * @param objectType
		 * @return
		 */
		public ProtocolMessageItem   msgLike(int objectId,char objectType)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("LK");
			packet.appendField(String.valueOf(objectType));
			packet.appendField(objectId);
			return packet;		
		}
		
		/**
		 * Request the ranking, limited to maxItems entries.
		 * @param maxItems
		 * @return
		 */
		public ProtocolMessageItem    msgGetRank(int maxItems)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("RNK");
			packet.appendField(maxItems);
			return packet;		
		}
		
		/***
		 * This method sends a snapshot of the current status of the app's resources consumption.
		 * @return
		 */
		public ProtocolMessageItem    msgGameplayStatus(HashMap<String,String> snapshot)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("GPS");
			for (String key: snapshot.keySet())
			{
				String item=snapshot.get(key);
				packet.appendField(key+":"+item);
			}
			return packet;		
		}
		
		/**
		 * Gather marketing information from the backend:
		 * @return
		 */
		public ProtocolMessageItem   marketingInformation()
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("MKR");
			return packet;		
		}
		
		/**
		 * Associates a Facebook ID to an existing user ID.
		 */
		public ProtocolMessageItem 	facebookMapping(String facebookId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("FBM");
			packet.appendField(facebookId);
			return packet;
		}
		
		
		/**
		 * Send assets to the user:
		 * @param userId
		 * @param assetName
		 * @param text
		 * @return
		 */
		public  ProtocolMessageItem	 sendAssetToUser(String userId,String assetName,String text)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("SAU");
			packet.appendField(userId);
			packet.appendField(assetName);
			packet.appendField(text);
			return packet;
		}
		
		/**
		 * Remove the asset with the given ID from the user virtual assets:
		 * @param resourceId
		 * @return
		 */
		public  ProtocolMessageItem	  msgDeleteAsset(String resourceId)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("ASTD");
			packet.appendField(resourceId);
			return packet;
		}

		/**
		 * Send an Asset Message to another user
		 * @param destination
		 * @param asset
		 * @param type
		 * @return
		 */
		public  ProtocolMessageItem 	msgSendAssetMessage(String destination,String asset,String type)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("SAT");
			packet.appendField(destination);
			packet.appendField(type);
			packet.appendField(asset);
			return packet;
		}
		
		/**
		 * This method sends a facebook filter for restricting the player names. The list of player names
		 * will be defined by the filters defined in the collection "filters".
		 * @param filters
		 * @return ProtocolMessageItem for sending
		 */
		public ProtocolMessageItem     msgSendFacebookItemFilter(String[] filters)
		{
			ProtocolMessageItem packet=this.buildProtocolMessageItem("FBFT");
			for (String item: filters)
			{
				packet.appendField(item);
			}
			return packet;
			
		}

}
