package com.aldemex.communications.util;

/**
 * Standard Base64 text of byte buffers.
 */
public class Base64 {

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
