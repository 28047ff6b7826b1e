package com.aldemex.communications.security;

import java.nio.charset.StandardCharsets;

/**
 * XORs each byte with the key, repeated along the data; applying it twice restores the data.
 */
public class StringXORCharCodec extends EncryptionCodec {
	protected byte[] key;

	public StringXORCharCodec(String vKey) {
		key = vKey.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void encrypt(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[i % key.length];
	}

	@Override
	public void decrypt(byte[] data) {
		encrypt(data);
	}
}
