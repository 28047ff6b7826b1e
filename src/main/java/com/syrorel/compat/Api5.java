/*
 * Wrappers for calls available from API level 5; Compatibility calls them only when version() is
 * at least 5 and takes its flag constant from here then.
 */
package com.syrorel.compat;

import android.app.Activity;
import android.content.Intent;
import android.widget.ScrollView;

public class Api5 {
	public final static int Intent_FLAG_ACTIVITY_NO_ANIMATION = Intent.FLAG_ACTIVITY_NO_ANIMATION;
	
	
	//API 5
	public static void Activity_overridePendingTransition(Activity me, int enterAnim, int exitAnim) {me.overridePendingTransition(enterAnim, exitAnim);}
	public static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars) {me.setScrollbarFadingEnabled(fadeScrollbars);}

}
