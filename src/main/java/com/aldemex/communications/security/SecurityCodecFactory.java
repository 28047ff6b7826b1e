package com.aldemex.communications.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives the codec for this platform: Triple DES from the JDK's ciphers, with the 24-character key
 * as its key and the 8-character one as its initial vector, in CFB8 mode so that buffers keep
 * their length.
 */
public class SecurityCodecFactory {

	public static EncryptionCodec getSuitableCodecInstance(String key8B, String key24B) {
		final SecretKeySpec key = new SecretKeySpec(key24B.getBytes(StandardCharsets.UTF_8), "DESede");
		final IvParameterSpec iv = new IvParameterSpec(key8B.getBytes(StandardCharsets.UTF_8));
		return new EncryptionCodec() {
			@Override
			public void encrypt(byte[] data) {
				run(Cipher.ENCRYPT_MODE, data);
			}

			@Override
			public void decrypt(byte[] data) {
				run(Cipher.DECRYPT_MODE, data);
			}

			private void run(int mode, byte[] data) {
				try {
					Cipher cipher = Cipher.getInstance("DESede/CFB8/NoPadding");
					cipher.init(mode, key, iv);
					cipher.doFinal(data, 0, data.length, data, 0);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
