/*
 * Checked exception carrying a message plus an integer error code that stays 0 until setErrorCode
 * is called.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public ServiceDeskException(String message) {
		super(message);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
