/*
 * Checked exception that carries a numeric status and an optional field name. Every constructor
 * passes through the three-argument one, and any part not given is left null.
 */
package com.calvodex.sdpod.v3api;

/**
 * API error with a numeric status code (e.g. 4001 invalid value, 4002 not allowed, 4004 internal
 * error, 4012 mandatory value missing), an optional message (bundle key or plain text) and an
 * optional field name the error refers to.
 */
public class SDPAPIException extends Exception {

	private final int statusCode;

	private final String fieldName;

	public SDPAPIException(int statusCode) {
		this(null, statusCode, null);
	}

	public SDPAPIException(String message, int statusCode) {
		this(message, statusCode, null);
	}

	public SDPAPIException(int statusCode, String fieldName) {
		this(null, statusCode, fieldName);
	}

	public SDPAPIException(String message, int statusCode, String fieldName) {
		// The message goes to Exception, so getMessage returns it. With the code-only constructors
		// it is null.
		super(message);
		this.statusCode = statusCode;
		this.fieldName = fieldName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getFieldName() {
		return fieldName;
	}
}
