/*
 * Describes the running Android device and app to the shared communications layer. The constructor
 * gathers a device identifier, an app-private FileUtils root, locale, OS release, package version
 * name, brand and device name into fields inherited from CommunicationsContext. The identifier
 * comes from Settings.Secure.ANDROID_ID; when that value is empty or equals GENERIC_ANDROID_ID,
 * generateUID tries a telephony-based value, then a WiFi MAC based value, then falls back to the
 * constant. Platform, logging, files, storage, assets and reachability are answered through
 * overrides of the base class, using Android system services reached through the stored Context.
 */
package com.aldemex.communications.context;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.security.StringXORCharCodec;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.File;

public class AndroidCommunicationsContext extends CommunicationsContext {

    /**
     * Not assigned by the constructor; it stays null until setApplication is called.
     */
    protected Application application;
    
    public Application getApplication() {
        return application;
    }
    public void setApplication(Application application) {
        this.application = application;
    }
    
    /**
     * Source of the content resolver, system services and package manager used by the identifier,
     * version and reachability code.
     */
    protected Context androidContext;
    
    /**
     * A device id equal to this value is replaced in the constructor, yet generateUID still
     * returns it when no other source yields an id.
     */
    public final static String GENERIC_ANDROID_ID = "9774D56D682E549C";

    /**
     * The base constructor runs first with an empty id, so the storage facade and asset manager
     * receive this object before androidContext, deviceId and _fileUtils are assigned here.
     */
    public AndroidCommunicationsContext(Context androidCtx,
            String vAppName) {
        super(vAppName, "");
        androidContext = androidCtx;
        deviceId = "" + Settings.Secure.getString(androidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Walkaround for unified serial number
        deviceId = deviceId.toUpperCase();
        // An empty id or the generic one triggers generateUID, whose result is stored as is
        // without upper-casing.
        if (GENERIC_ANDROID_ID.equals(deviceId)
                || deviceId == null
                || "".equals(deviceId)) {
            deviceId = generateUID();
        }
        
        // Files are rooted at the app's internal files directory, so every relative path given to
        // FileUtils resolves under it.
        File baseFolder = androidContext.getFilesDir();
        _fileUtils = new FileUtils(baseFolder.getAbsolutePath());
        
        countryCode = java.util.Locale.getDefault().getCountry();
        systemVersion = android.os.Build.VERSION.RELEASE;
        try {
            // On any failure buildVersion keeps the "1.3" set by the base field initializer.
            buildVersion = androidCtx.getPackageManager().getPackageInfo(androidCtx.getPackageName(), 0).versionName;
        } catch (Exception e) {}
        systemName = "Android";
        // model takes the brand and name takes the device code, not the marketing model string.
        model = android.os.Build.BRAND;
        name = android.os.Build.DEVICE;
    }
    
    /**
     * Reads the default locale on every call, so a value passed to setLanguage is not returned on
     * Android.
     */
    @Override
    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    // Este método utiliza una clave para montar una cadena UID usable en modo cifrado
    public String getUIDFromTelephony() {
        // Stays null when any step throws, which makes generateUID move on to the MAC source.
        String result = null;
        
        try {
            StringXORCharCodec codec = new StringXORCharCodec("A1276KH3A");
            TelephonyManager tm = (TelephonyManager) androidContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" keeps the value a String even when a part comes back null.
            String tmDevice = "" + tm.getDeviceId();
            String tmSerial = "" + tm.getSimSerialNumber();
            // Example: device "123-45" and SIM serial "678" give "123-45X678", and removing
            // hyphens gives "12345X678" before encoding.
            result = tmDevice + "X" + tmSerial;
            result = result.replace("-", "");
            
            result = codec.encrypt(result);
            // After encoding, each "=" becomes "Z" and the text is upper-cased.
            result = result.replace("=", "Z");
            result = result.toUpperCase();
        } catch (Exception ex) {
        }
        return result;
    }
    
    // Utiliza la dirección MAC WiFi como base para la construcción de un UID
    public String getUIDFromMAC() {
        String result = null;
        
        try {
            StringXORCharCodec codec = new StringXORCharCodec("Z127DFKH3A");
            WifiManager wm = (WifiManager) androidContext.getSystemService(Context.WIFI_SERVICE);
            // A null MAC makes the following replace throw, which is caught and yields null.
            result = wm.getConnectionInfo().getMacAddress();
            
            // Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" before encoding, and the result
            // is upper-cased and prefixed with "MC".
            result = result.replace(":", "");
            
            result = codec.encrypt(result);
            result = result.toUpperCase();
            result = "MC" + result;
        } catch (Exception ex) {
        }
        return result;        
    }
    
    // Genera esta base usando Teléfono o WiFi como base
    public String generateUID() {
        // The local variable shadows the field; only the returned value is stored, by the caller.
        String deviceId = getUIDFromTelephony();
        
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = getUIDFromMAC();
        }
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = GENERIC_ANDROID_ID;
        }
        return deviceId;
    }
    
    @Override
    public int getPlatform() {
        return CommunicationsContext.__TYPE_PLATFORM_ANDROID;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
    
    public void logInfo(String tag, String msg) {
        Log.v(tag, msg);
    }

    public String getAppName() {
        return appName;
    }
    
    @Override
    public String getDeviceId() {
        return deviceId;
    }
    
    /**
     * Separate from the base class's lazily created _fUtils; the override below returns this one,
     * so getHomePath also resolves here.
     */
    FileUtils _fileUtils;
    
    @Override
    public FileUtils getFileUtils() {
        return _fileUtils;
    }
    
    @Override
    public PersonalStorageFacade getPersonalStorage() {
        // Returns the facade built once by the base constructor.
        return _storage;
    }
    
    @Override
    public VirtualAssetsManager getVirtualAssetsInstance() {
        // Each call builds a new manager rather than returning the _assetManager field.
        return new VirtualAssetsManager(this);
    }

    public static boolean noPermission(String permission, Context ctx) {
        // True only for an explicit PERMISSION_DENIED result from the package manager.
        return (PackageManager.PERMISSION_DENIED == ctx.getPackageManager()
                .checkPermission(permission,
                        ctx.getPackageName()));
    }
    
    @Override
    public boolean isReachable() {
        // Starts true, so an exception from the connectivity service leaves the device reported as
        // reachable.
        boolean reachable = true;
        
        try {
            ConnectivityManager conMan = (ConnectivityManager) androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
            // Example: with airplane mode on, getActiveNetworkInfo returns null and the method
            // returns false.
            if ((activeNetwork == null) || (!activeNetwork.isConnected())) {
                reachable = false;
            }
        } catch (Exception ex) {            
        }
        return reachable;
    }
}
