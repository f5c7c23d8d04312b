// Stand-in for the platform's reversible encryption: AES-GCM, key = SHA-256 of system property "crypto.key", Base64 text.
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

	private static final String KEY_PROPERTY = "crypto.key";
	private static final String DEV_DEFAULT_KEY = "dev-only-crypto-key-change-me";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {
	}

	// Output: Base64(iv || ciphertext+tag); a fresh IV each call.
	public static String encrypt(String plain) throws Exception {
		if (plain == null) {
			return null;
		}
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	public static String decrypt(String cipherText) throws Exception {
		if (cipherText == null) {
			return null;
		}
		byte[] data = Base64.getDecoder().decode(cipherText.trim());
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key() throws Exception {
		String secret = System.getProperty(KEY_PROPERTY, DEV_DEFAULT_KEY);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
