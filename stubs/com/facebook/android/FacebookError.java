package com.facebook.android;

/**
 * STAND-IN (see Facebook): an error answered by the service.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
