package com.aldemex.communications.virtualassets;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.util.Base64;

/**
 * The installation's credit and its asset configuration data, kept in the context's personal
 * storage. Storage is looked up on each call, since contexts build their manager before their
 * storage can be used.
 */
public class VirtualAssetsManager {
	protected static final String __CREDIT = "WB_VA_CREDIT";
	protected static final String __CONFIGURATION = "WB_VA_CONFIGURATION";

	protected CommunicationsContext _context;

	public VirtualAssetsManager(CommunicationsContext ctx) {
		_context = ctx;
	}

	protected PersonalStorageFacade storage() {
		return _context.getPersonalStorage();
	}

	public int getCredit() {
		return storage().getIntConfigurationParameter(__CREDIT);
	}

	public void setCredit(int value) {
		storage().setIntConfigurationParameter(__CREDIT, value);
	}

	public void addCredit(int delta) {
		setCredit(getCredit() + delta);
	}

	public void subCredit(int delta) {
		setCredit(getCredit() - delta);
	}

	/**
	 * Null until configuration data has been set.
	 */
	public String getConfigurationDataBase64() {
		return storage().getConfigurationParameter(__CONFIGURATION);
	}

	public void setConfigurationDataBase64(String data) {
		storage().setConfigurationParameter(__CONFIGURATION, data);
	}

	public byte[] getConfigurationData() {
		String data = getConfigurationDataBase64();
		return data == null ? null : Base64.decode(data);
	}
}
