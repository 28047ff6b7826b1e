package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * STAND-IN for the Facebook sign-in and share service, which is not rebuilt here. There is no
 * session to open, so every sign-in or dialog request ends in the listener's onError.
 */
public class Facebook {
	public static final String UNAVAILABLE = "Facebook is not available";

	protected String appId;

	public Facebook(String vAppId) {
		appId = vAppId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError(UNAVAILABLE));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError(UNAVAILABLE));
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
