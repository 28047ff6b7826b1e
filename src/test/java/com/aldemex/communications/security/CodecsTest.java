/*
 * Checks that every EncryptionCodec restores both a String and a byte array, the byte variant
 * working in place with unchanged length. roundTrip's ciphers flag states whether the output must
 * differ from the input, false for NoEncryptionCodec. TEXT contains an accented letter, so the
 * byte tests use multi-byte UTF-8.
 */
package com.aldemex.communications.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecsTest {
	static final String TEXT = "user=U1000; crédito 25";

	static void roundTrip(EncryptionCodec codec, boolean ciphers) {
		String encrypted = codec.encrypt(TEXT);
		assertEquals(ciphers, !encrypted.equals(TEXT));
		assertEquals(TEXT, codec.decrypt(encrypted));
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// The byte variant returns nothing; the array itself is ciphered and later restored.
		codec.encrypt(data);
		assertEquals(TEXT.getBytes(StandardCharsets.UTF_8).length, data.length);
		assertEquals(ciphers, !new String(data, StandardCharsets.UTF_8).equals(TEXT));
		codec.decrypt(data);
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), data);
	}

	@Test
	public void everyCodecRestoresStringsAndBuffersInPlace() {
		roundTrip(SecurityCodecFactory.getSuitableCodecInstance("0a1b2c3d", "0123456789abcdef01234567"), true);
		roundTrip(new StringXORCharCodec("A1276KH3A"), true);
		roundTrip(new StringXORCodec("9f8e7d"), true);
		roundTrip(new NoEncryptionCodec(), false);
	}

	@Test
	public void tripleDesDependsOnItsKeys() {
		String a = SecurityCodecFactory.getSuitableCodecInstance("0a1b2c3d", "0123456789abcdef01234567").encrypt(TEXT);
		// The second key differs only in its last character, yet the output must change, while the
		// same keys must give the same output again.
		String b = SecurityCodecFactory.getSuitableCodecInstance("0a1b2c3d", "0123456789abcdef01234568").encrypt(TEXT);
		assertNotEquals(a, b);
		assertEquals(a, SecurityCodecFactory.getSuitableCodecInstance("0a1b2c3d", "0123456789abcdef01234567").encrypt(TEXT));
	}

	@Test
	public void xorCharCodecGivesBase64TextAndXorCodecKeepsLength() {
		String base64 = new StringXORCharCodec("A1276KH3A").encrypt("AB-CD");
		// The char codec's output is Base64, whose alphabet has no hyphen, while the plain XOR
		// codec keeps one character per input character.
		assertFalse(base64.contains("-"));
		assertEquals("AB-CD".length(), new StringXORCodec("k3y").encrypt("AB-CD").length());
	}
}
