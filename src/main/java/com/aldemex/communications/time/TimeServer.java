package com.aldemex.communications.time;

/**
 * Offers a local timestamp service that centralized server time differences.
 */
public class TimeServer {
	/** The _timedelay. */
	protected static long _timedelay = 0L;

	/**
	 * Gets server timestamp (in secs.) from the last time update.
	 *
	 * @return server timestamp in seconds
	 */
	public static long getTimestamp() {
		return getRawTimestampSeconds() + _timedelay;
	}

	/**
	 * Generates a timestamp without adjusting for server time in
	 * seconds (does not reflect server time).
	 *
     * @return timestamp in seconds
	 */
	protected static long getRawTimestampSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Invoked to update the reference clock that makes server timestamp
	 * reachable through static access to getTimeStamp().
	 *
	 * @param timestamp the timestamp
	 */
	public static void updateTimeReference(long timestamp) {

		_timedelay = timestamp - getRawTimestampSeconds();

	}

}
