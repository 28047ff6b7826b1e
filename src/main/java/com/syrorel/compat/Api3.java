/*
 * Reads display rotation through getOrientation; Compatibility calls it below API level 8.
 */
package com.syrorel.compat;

import android.view.Display;

public class Api3 {
	
	//API 3	
	public static int Display_getRotation(Display me){return me.getOrientation();}

	
}
