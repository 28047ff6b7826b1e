/*
 * Holds a fixed no-animation flag value and reads SDK_INT directly from Build.
 */
package com.syrorel.compat;

import android.os.Build;

public class Api4 {
	public final static int Intent_FLAG_ACTIVITY_NO_ANIMATION = 0x00010000;
	
	//API 4
	public static int version(){return Build.VERSION.SDK_INT;}
	
}
