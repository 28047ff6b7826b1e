package com.facebook.android;

/**
 * STAND-IN (see Facebook): a dialog that could not be shown.
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
