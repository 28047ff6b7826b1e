package com.aldemex.communications.http;

import java.util.HashMap;

/**
 * Receives the replies of HttpConnectionManager. incomingMessage is the protocol text (the
 * "Message" header when the reply has one, else the body), incomingData the raw body.
 */
public interface HttpResponseHandler {
	public void processResponse(String incomingMessage, String incomingBody, byte[] incomingData,
			HashMap<String, String> headers) throws Exception;

	public void requestFinished();

	public void requestFailed(int errorCode);
}
