// Stand-in for the platform's sign-in helpers: per-thread credential set by the start's servlet filter, password hashing.
package com.adventnet.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.mindrot.jbcrypt.BCrypt;

import com.adventnet.authentication.Credential;

public final class AuthUtil {

	private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

	private AuthUtil() {
	}

	public static Credential getUserCredential() {
		return CURRENT.get();
	}

	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(credential);
		}
	}

	public static void clearUserCredential() {
		CURRENT.remove();
	}

	// "bcrypt": the salt is the bcrypt salt string (deterministic for a given salt); otherwise hex(digest(salt + password)).
	public static String getEncryptedPassword(String password, String salt, String algorithm) throws NoSuchAlgorithmException {
		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}
		if (algorithm == null || algorithm.isEmpty()) {
			throw new NoSuchAlgorithmException("no password algorithm given");
		}
		if ("bcrypt".equalsIgnoreCase(algorithm)) {
			if (salt == null) {
				throw new IllegalArgumentException("bcrypt needs a salt");
			}
			return BCrypt.hashpw(password, salt);
		}
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		if (salt != null) {
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
		}
		byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
