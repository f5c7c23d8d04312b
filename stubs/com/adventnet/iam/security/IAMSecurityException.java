// Stand-in for the platform security filter's exception: input that breaks a security rule.
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public IAMSecurityException(String message) {
		super(message);
	}
}
