/*
 * Holds descriptive data about the app and device (id, name, build, language, country, system and
 * model fields) with fixed default values that subclasses overwrite. The constructor sets the app
 * name and id, then creates the personal storage facade and an asset manager, passing this object
 * to both. File access comes from getFileUtils, created lazily through TestFileUtil unless a
 * subclass overrides it, and getHomePath is based on it. Logging goes to standard output, and the
 * base class always reports the plain Java platform and a reachable network.
 */
package com.aldemex.communications.context;

import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.file.TestFileUtil;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.storage.impl.DictionaryFilePersonalStorageFacade;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

/**
 * Base implementation for non-Android runs; AndroidCommunicationsContext overrides the platform,
 * file, language and reachability methods.
 */
public class CommunicationsContext {

    /**
     * The constructor always overwrites this default with its id argument.
     */
    protected String deviceId = "X810523C2D2C3335577F76A8CC3A1CFD";

    protected String appName = "PZOMBIE";

    protected String buildVersion = "1.3";

    public boolean flagJB = false;

    public boolean flagPirated = false;

    protected String languageCode = "es";

    public String countryCode = "es";

    public String systemVersion = "2.2";

    public String systemName = "Android";

    public String model = "Biloxta";

    public String name = "Zampabollo";

    public static int __TYPE_PLATFORM_JAVA = 1;

    public static int __TYPE_PLATFORM_ANDROID = 2;

    /**
     * Created by the constructor and returned unchanged by getPersonalStorage.
     */
    protected PersonalStorageFacade _storage;

    /**
     * Built by the constructor but not returned by getVirtualAssetsInstance, which creates a new
     * manager on each call.
     */
    protected VirtualAssetsManager _assetManager;

    public String getLanguage() {
        return languageCode;
    }

    public void setLanguage(String langcode) {
        languageCode = langcode;
    }

    public String getBuild() {
        return buildVersion;
    }

    public String getAppName() {
        return appName;
    }

    public int getPlatform() {
        return CommunicationsContext.__TYPE_PLATFORM_JAVA;
    }

    /**
     * Stays null until the first getFileUtils call on this class.
     */
    protected FileUtils _fUtils;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String sId) {
        deviceId = sId;
    }

    public FileUtils getFileUtils() {
        // The first call creates the instance and later calls reuse it.
        if (_fUtils == null) {
            _fUtils = TestFileUtil.getInstance(this);
        }

        return _fUtils;
    }

    public PersonalStorageFacade getPersonalStorage() {
        return _storage;
    }

    public VirtualAssetsManager getVirtualAssetsInstance() {
        return new VirtualAssetsManager(this);
    }

    public boolean isReachable() {
        return true;
    }

    /**
     * deviceId and appName are assigned before the storage facade is built, so the facade sees
     * them through this object.
     */
    public CommunicationsContext(String vAppName, String id) {
        deviceId = id;
        appName = vAppName;
        _storage = new DictionaryFilePersonalStorageFacade(this);
        _assetManager = new VirtualAssetsManager(this);
        _fUtils = null;
    }

    /**
     * Calls the overridable getFileUtils, so a subclass's FileUtils decides the home path.
     */
    public String getHomePath() {
        return getFileUtils().getFolderBase();
    }

    public void logDebug(String tag, String msg) {
        // Example: logDebug("Net", "up") prints "DEGUG [Net ]- up".
        System.out.println("DEGUG [" + tag + " ]- " + msg);
    }

    public void logInfo(String tag, String msg) {
        System.out.println("INFO [" + tag + " ]- " + msg);
    }
}
