/*
 * Callback interface with one method for each kind of packet (data, signalling, control) and one
 * for error notifications.
 */
package com.aldemex.communications.protocol;

import com.aldemex.communications.message.ProtocolMessageItem;

/**
 * Receives the packets ConnectionManager does not handle itself.
 */
public interface ResponseHandler {
	public void handleDataMessage(ProtocolMessageItem packet, String data, byte[] incomingData, String fingerPrint);

	public void handleSignalingMessage(ProtocolMessageItem packet);

	public void handleControlMessage(ProtocolMessageItem packet) throws Exception;

	public void handleErrorNotification() throws Exception;
}
