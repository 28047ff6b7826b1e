package com.aldemex.communications.apps;

/**
 * Told which of the players sent in a Facebook filter are active.
 */
public interface FacebookPlayerHandler {
	public void notifyActivePlayerList(String[] players);
}
