/*
 * Reads display rotation through getRotation; Compatibility calls it from API level 8 on.
 */
package com.syrorel.compat;

import android.view.Display;

public class Api8 {

	//API 8
	public static int Display_getRotation(Display me){return me.getRotation();}
	

}
