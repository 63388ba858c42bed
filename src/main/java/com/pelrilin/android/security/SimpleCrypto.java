package com.pelrilin.android.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * AES-GCM with a key taken from the first 16 bytes of the seed's SHA-256. The text is the hex of
 * the 12-byte IV followed by the ciphertext, so it survives SharedPreferences. A wrong seed or a
 * text that encrypt did not make throws.
 */
public class SimpleCrypto {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Hex.encodeHexString(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Hex.decodeHex(encrypted.toCharArray());
		if (data.length <= IV_LENGTH)
			throw new IllegalArgumentException("Not an encrypted text");
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
