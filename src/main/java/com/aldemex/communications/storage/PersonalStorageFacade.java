/*
 * Base for per-installation key/value storage. Subclasses supply the raw string get, set and
 * delete, and this class adds typed accessors and user-id handling on top of them. Numbers and
 * booleans are written with String.valueOf and parsed again on every read. The user id and its
 * validated flag are linked: updateUserId clears the flag and validateUserId sets it.
 */
package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;

/**
 * Configuration parameters kept for one installation. The typed calls and the user id are kept as
 * text parameters; a parameter that was never set reads as null, 0 or false.
 */
public abstract class PersonalStorageFacade {
	protected static final String __USER_ID = "WB_USER_ID";
	protected static final String __SHORT_USER_ID = "WB_SHORT_USER_ID";
	protected static final String __USER_VALIDATED = "WB_USER_VALIDATED";

	protected CommunicationsContext _context;

	public PersonalStorageFacade(CommunicationsContext context) {
		_context = context;
	}

	public abstract String getConfigurationParameter(String key);

	public abstract void setConfigurationParameter(String key, String value);

	public abstract void deleteConfigurationParameter(String key);

	public abstract String getStoragePath();

	public abstract void dumpContents() throws Exception;

	public abstract void synchronize();

	/**
	 * A parameter counts as defined whenever its raw value is non-null, even if that value does
	 * not parse as a number.
	 */
	public boolean isDefinedParameter(String key) {
		return getConfigurationParameter(key) != null;
	}

	/**
	 * Parses the value as a long and keeps its low 32 bits, so a stored "4294967297" reads as 1.
	 */
	public int getIntConfigurationParameter(String key) {
		return (int) getLongConfigurationParameter(key);
	}

	public void setIntConfigurationParameter(String key, int value) {
		setConfigurationParameter(key, String.valueOf(value));
	}

	public long getLongConfigurationParameter(String key) {
		try {
			// parseLong throws on null as well as on text such as "12a", and both cases read as 0.
			return Long.parseLong(getConfigurationParameter(key));
		} catch (Exception e) {
			return 0;
		}
	}

	public void setLongConfigurationParameter(String key, long value) {
		setConfigurationParameter(key, String.valueOf(value));
	}

	public boolean getBoolConfigurationParameter(String key) {
		// Only "true", in any letter case, reads as true; null and any other text read as false.
		return Boolean.parseBoolean(getConfigurationParameter(key));
	}

	public void setBoolConfigurationParameter(String key, boolean value) {
		setConfigurationParameter(key, String.valueOf(value));
	}

	public String getUserId() {
		return getConfigurationParameter(__USER_ID);
	}

	/**
	 * A new id is not validated until validateUserId is called.
	 */
	public void updateUserId(String userId) {
		setConfigurationParameter(__USER_ID, userId);
		// Deleting the flag makes it read as false, because parseBoolean of null is false.
		deleteConfigurationParameter(__USER_VALIDATED);
	}

	public String getShortUserId() {
		return getConfigurationParameter(__SHORT_USER_ID);
	}

	public void setShortUserId(String shortUserId) {
		setConfigurationParameter(__SHORT_USER_ID, shortUserId);
	}

	public void validateUserId() {
		setBoolConfigurationParameter(__USER_VALIDATED, true);
	}

	public boolean hasBeenValidatedUserId() {
		return getBoolConfigurationParameter(__USER_VALIDATED);
	}
}
