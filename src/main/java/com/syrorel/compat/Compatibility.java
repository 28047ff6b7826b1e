/*
 * Static helpers that pick an API-specific call from the SDK level, read through reflection so
 * that older platforms still load the class. The static initializer resolves that field first and
 * then chooses the no-animation flag constant. Other helpers read device and app identifiers,
 * falling back to an empty string or 0 on failure, and report screen size independent of
 * orientation.
 */
package com.syrorel.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

import java.lang.reflect.Field;

public class Compatibility {
	
	private static final String TAG = "##Compat##";
	public static boolean debuggable = false;
	/**
	 * Stays null when Build.VERSION has no SDK_INT field; getInt on null then throws inside
	 * version(), which is caught, giving 3.
	 */
	static Field mSDK_INT = null;
	
	public static int Intent_FLAG_ACTIVITY_NO_ANIMATION;

	static{
		try {
			mSDK_INT = Build.VERSION.class.getField("SDK_INT");
		} catch (NoSuchFieldException nsfe){
			
		}
		// Must run after mSDK_INT is looked up above, or version() would always return the
		// fallback 3.
		if (Compatibility.version() < 5){
			Intent_FLAG_ACTIVITY_NO_ANIMATION = Api4.Intent_FLAG_ACTIVITY_NO_ANIMATION;
		}
		else {
			Intent_FLAG_ACTIVITY_NO_ANIMATION = Api5.Intent_FLAG_ACTIVITY_NO_ANIMATION;
		}
	}

	/**
	 * Defaults to 3 whenever the reflected read fails.
	 */
	public static int version(){
		int version = 3;
		try{
			version = mSDK_INT.getInt(null);
		} catch (Exception e){
			
		}
		return version;
	}
	
	public static String versionName(){
		String result;
		// Levels 1 to 13 map to fixed names; any other value, higher levels included, gets the
		// default label.
		switch (version()){
			case 1: result= "1.0";break;
			case 2: result= "1.1";break;
			case 3: result= "1.5";break;
			case 4: result= "1.6";break;
			case 5: result= "2.0";break;
			case 6: result= "2.0.1";break;
			case 7: result= "2.1";break;
			case 8: result= "2.2";break;
			case 9: result= "2.3.1";break;
			case 10: result= "2.3.3";break;
			case 11: result= "3.0";break;
			case 12: result= "3.1"; break;
			case 13: result= "3.2"; break;
			default: result= "+2.3.3";break;
		}
		return result;
	}
	
	
    // API 3
	public static int Display_getRotation(Display me){
		// Levels below 8 use the getOrientation path, 8 and above use getRotation.
		if (version() < 8){
			return Api3.Display_getRotation(me);
		}
		else{
			return Api8.Display_getRotation(me);
		}
	}
		
	
	// API 5
	public static void Activity_overridePendingTransition(Activity me, int enterAnim, int exitAnim){
		// Below level 5 this does nothing, so no transition is overridden.
		if (version() >= 5){
			Api5.Activity_overridePendingTransition(me, enterAnim, exitAnim);
		}
	}
	
	public static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars){
		if (version() >= 5){
			Api5.ScrollView_setScrollbarFadingEnabled(me,fadeScrollbars);
		}	
	}
	
	/**
	 * Falls back to the Android ID when the subscriber id is unavailable or shorter than 14
	 * characters; a lookup failure is printed only when debuggable is set.
	 */
	public static String getUserIMSI(Context ct){
		String id = null;
		try{
			TelephonyManager tMgr =(TelephonyManager)ct.getSystemService(Context.TELEPHONY_SERVICE); 
		    id = tMgr.getSubscriberId();
		}catch(Exception e){
	    	if (debuggable)
				e.printStackTrace();
	    }
		if ((id == null) || (id.length() < 14)){
			id = getDeviceAndroID(ct);
		}
		if (id == null){
			id = "";
		}
		return id;
	}
	
	public static String getDeviceIMEI(Context ct){
		String id = null;
		try{
			TelephonyManager tMgr =(TelephonyManager)ct.getSystemService(Context.TELEPHONY_SERVICE); 
		    id = tMgr.getDeviceId();
		}catch(Exception e){
	    	if (debuggable)
				e.printStackTrace();
	    }
		if (id == null){
			id = "";
		}
		return id;
	}
	
	public static String getDeviceAndroID(Context ct){
		// Concatenating with "" means a null setting comes back as the text "null", not as null.
		return "" + Settings.Secure.getString(ct.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public static String getDeviceManufacturer(){
		return Build.MANUFACTURER;
	}
	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getAppVersionCode(Context ct){
		int vcode=0;
		try {
			PackageInfo pInfo = ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0);
			vcode = pInfo.versionCode;
		  }catch (Exception e) {
		  }
		return vcode;
	}
	
	public static String getAppVersionName(Context ct){
		String vname = "";
		try {
			PackageInfo pInfo = ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0);
			vname = pInfo.versionName;
		  }catch (Exception e) {
		  }
		return vname;
	}
	
	public static int[] getScreenSize(Activity _this){
		
		DisplayMetrics metrics = new DisplayMetrics();
		_this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int res[] = new int[3];
		
		// The display's own pixel counts; density is given apart, as densityDpi.
		res[0] = metrics.widthPixels;
		res[1] = metrics.heightPixels;
		res[2] = metrics.densityDpi;
		
		// The swap puts the shorter side first, so a landscape 800x480 display gives [480, 800,
		// dpi], the same as portrait.
		if (res[0] > res[1]) {
			int aux = res[0];
			res[0] = res[1];
			res[1] = aux;
		}
		
		return res;
		
		
	}
	
	public static String getScreenSizeString(Activity _this){
		int[] res = getScreenSize(_this); 
		// For example: 480x800@240.
		return res[0]+"x"+res[1]+"@"+res[2];
	}
	
	
	
}
