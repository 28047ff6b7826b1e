/*
 * Pass-through codec: the byte methods leave buffers untouched, and the string overrides return
 * their argument, which also skips the Base64 step.
 */
package com.aldemex.communications.security;

/**
 * Leaves buffers and strings as they are.
 */
public class NoEncryptionCodec extends EncryptionCodec {

	@Override
	public void encrypt(byte[] data) {
	}

	@Override
	public void decrypt(byte[] data) {
	}

	@Override
	public String encrypt(String text) {
		return text;
	}

	@Override
	public String decrypt(String text) {
		return text;
	}
}
