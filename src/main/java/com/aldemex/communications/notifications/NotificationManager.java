package com.aldemex.communications.notifications;

import java.util.Observable;

/**
 * Hands each library event to the observers added to it, as {type, action, source, payload}.
 */
public class NotificationManager extends Observable {

	public void sendEvent(String type, String action, String source, String payload) {
		setChanged();
		notifyObservers(new String[] { type, action, source, payload });
	}
}
