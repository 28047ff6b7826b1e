package com.aldemex.ng.mgb;

/**
 * Constants used across the app, such as the server URL.
 */

public class MGBConstants {
	/**
	 * Server URL passed to MGBConnectivityFacade for registration and sync.
	 */
	public static final String SERVER_END_POINT = "https://server.example/server";
}
