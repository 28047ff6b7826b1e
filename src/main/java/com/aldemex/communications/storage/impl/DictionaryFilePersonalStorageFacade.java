package com.aldemex.communications.storage.impl;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.security.EncryptionCodec;
import com.aldemex.communications.security.SecurityCodecFactory;
import com.aldemex.communications.security.StringXORCodec;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.util.MD5Util;
import com.aldemex.communications.util.PersistentDictionary;

/**
 * Dictionary implementation of the comms-lib storage facade The
 * implementation leverages the java Properties class for persistent storage in
 * a file located at user's home path.
 */
public class DictionaryFilePersonalStorageFacade extends PersonalStorageFacade {

	EncryptionCodec keyCodec;
	EncryptionCodec valueCodec;

	/**
	 * The dictionary.
	 */
	PersistentDictionary dictionary;

	/**
	 * Instantiates a new dictionary file personal storage facade.
	 *
	 * @param context configuration context
	 */
	public DictionaryFilePersonalStorageFacade(CommunicationsContext context) {
		super(context);

		setupCodecs();
		dictionary = null;
	}

	/**
	 * Assert that the file-based dictionary object has been created.
	 */
	protected void checkDictionary() {
		// check internal persistence engine has been created
		if (dictionary == null) {
			dictionary = new PersistentDictionary(_context.getHomePath() + "/.info.properties");
		}
	}

	/**
	 * Gets the storage path.
	 *
	 * @return storage path
	 */
	@Override
	public String getStoragePath() {
		return _context.getHomePath() + "/.info.properties";
	}

	/**
	 * Sets the up codecs.
	 */
	protected void setupCodecs() {

		// derive the codec keys from the MD5 hash of a string built using
		// appname and device identifier
		String keySeed = _context.getAppName() + "_" + _context.getDeviceId();
		String internalKey = MD5Util.md5Hash(keySeed);
		String key8B = internalKey.substring(0, 8);
		String key24B = internalKey.substring(8);

		// instantiate a suitable encryption codec for the current platform
		valueCodec = SecurityCodecFactory.getSuitableCodecInstance(key8B, key24B);
		keyCodec = new StringXORCodec(internalKey);

	}

	/**
	 * Gets a stored configuration parameter.
	 *
	 * @param key key of the parameter
	 */
	@Override
	public String getConfigurationParameter(String key) {
		checkDictionary();
		String codedKey = getKey(key);
		String res = dictionary.getEntry(codedKey);
		if ((res != null) && !("".equals(res))) {
			try {
				res = valueCodec.decrypt(res);
				if (res != null) {
					res = res.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Sets a configuration parameter.
	 *
	 * @param key key of the parameter
	 */
	@Override
	public void setConfigurationParameter(String key, String value) {
		checkDictionary();

		String codedKey = getKey(key);
		if ((value != null) && !("".equals(value))) {
			try {
				value = valueCodec.encrypt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dictionary.setEntry(codedKey, value);
	}

	/**
	 * Delete the value of a configuration parameter.
	 *
	 * @param key key of the parameter to delete
	 */
	@Override
	public void deleteConfigurationParameter(String key) {
		checkDictionary();

		String codedKey = getKey(key);
		dictionary.deleteEntry(codedKey);

	}

	/**
	 * Gets the key.
	 *
	 * @param key the key
	 */
	public String getKey(String key) {
		try {
			key = keyCodec.decrypt(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

    @Override
    public void dumpContents() throws Exception {
        checkDictionary();

        for (Object oKey: dictionary.getKeySet()) {

            String key = (String)oKey;
            String res = dictionary.getEntry(key);
            res = valueCodec.decrypt(res);

            System.out.println("Entry:"+key+" value:"+res);
        }
    }

    @Override
    public void synchronize() {
    }
}
