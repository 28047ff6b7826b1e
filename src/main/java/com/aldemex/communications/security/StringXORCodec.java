package com.aldemex.communications.security;

/**
 * XOR codec whose strings stay strings: each char is XORed with the key's chars, so both
 * directions are the same operation.
 */
public class StringXORCodec extends StringXORCharCodec {
	protected String keyText;

	public StringXORCodec(String vKey) {
		super(vKey);
		keyText = vKey;
	}

	@Override
	public String encrypt(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= keyText.charAt(i % keyText.length());
		return new String(chars);
	}

	@Override
	public String decrypt(String text) {
		return encrypt(text);
	}
}
