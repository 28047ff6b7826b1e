package com.aldemex.communications.http;

import java.util.HashMap;

/**
 * A reply as received: the body as text and as bytes, and the headers, looked up in any case.
 */
public class HttpResponsePacket {
	public String responseBody;
	public byte[] data;
	public HashMap<String, String> headers = new HashMap<String, String>() {
		@Override
		public String get(Object key) {
			return super.get(String.valueOf(key).toLowerCase());
		}

		@Override
		public boolean containsKey(Object key) {
			return super.containsKey(String.valueOf(key).toLowerCase());
		}

		@Override
		public String put(String key, String value) {
			return super.put(key.toLowerCase(), value);
		}
	};
}
