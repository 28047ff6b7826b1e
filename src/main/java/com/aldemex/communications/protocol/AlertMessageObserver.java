/*
 * Callback that gets an alert's title, its message text and the labels for its buttons.
 */
package com.aldemex.communications.protocol;

import java.util.Vector;

public interface AlertMessageObserver {
	public void handleAlertMessage(String title, String message, Vector<String> labelForButtons);
}
