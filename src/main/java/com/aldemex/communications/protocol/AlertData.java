package com.aldemex.communications.protocol;

import com.aldemex.communications.time.TimeServer;

import java.io.Serializable;
import java.util.Vector;

/**
 * Class AlertData represents ALT packets parsed data. Its internal payload has the original parsed data:
 *
 */

public class AlertData implements Serializable
{
	private static final long serialVersionUID = -7860261368415856280L;
	
	public String type;
	public String message;
	public Vector<String> payload;
    
    public AlertData(String vType, String vMessage)
    {    
    	type = vType;
    	message = vMessage;
    	payload = new Vector<String>();
    }
    public AlertData(String vType, String vMessage, Vector<String> pload)
    {
    	type = vType;
    	message = vMessage;
    	payload = pload;
    }
    
    /**
     * Extracts an Alert Message packet's control field from the payload Vector.
     * 
     * @return returns the control field, or an empty string if it is missing
     */
    public String getControlField() {
    	return payload.size() > 2 ? payload.get(2) : "";
    }
    
	/**
	 * Extracts an Alert Message packet's timestamp from the payload Vector.
	 * @return returns the string representation for the timestamp
	 */
	public String getTimestamp() {
		return payload.size() > 3 ? payload.get(3) : "";
	}
	
	/**
	 * Extracts an Alert Message packet's TTL from the payload Vector.
	 * @return returns the string representation for the TTL
	 */
	public String getTTL() {
		return payload.size() > 4 ? payload.get(4) : "";
	}

	/**
	 * Extracts an Alert Message packet's URL from the payload Vector.
	 * @return returns the string representation for the URL
	 */
	public String getURL() {
		return payload.size() > 1 ? payload.get(1) : "";
	}
	
	/**
	 * Checks whether the Alert Message contains a timestamp and ttl, and if it does, it checks
	 * whether or not the ALT message has expired.
	 * @return false if the alert message lacks a timestamp or ttl, or if they cannot be parsed.
	 * @return true if the current time is greater than the timestamp plus the timeout (ttl)
	 * @return false if the current time is less than or equal to timestamp plus the timeout
	 */
	public boolean isExpired() {
		boolean expired = false;
		
		if (!"".equals(getTimestamp()) && !"".equals(getTTL())) {
			try {
				long exp = Integer.parseInt(getTimestamp()) + Integer.parseInt(getTTL());
				long now = TimeServer.getTimestamp();

				if (now > exp) {
					expired = true;
				}
			} catch (Exception e) {
			}
		}
		return expired;
	}

	
	/**
	 * Get a field from the parsed protocol payload:
	 * @param fieldIndex
	 * @return - field as a string
	 */
	public String getField(int fieldIndex)
	{
		return this.payload.elementAt(fieldIndex);
	}
}
