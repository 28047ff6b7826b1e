package com.aldemex.communications.security;

import com.aldemex.communications.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Ciphers byte buffers in place, keeping their length. Strings go through their UTF-8 bytes and
 * come out as Base64 text.
 */
public abstract class EncryptionCodec {

	public abstract void encrypt(byte[] data);

	public abstract void decrypt(byte[] data);

	public String encrypt(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		encrypt(data);
		return Base64.encodeBytes(data);
	}

	public String decrypt(String text) {
		byte[] data = Base64.decode(text);
		decrypt(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
