/*
 * Holds only the ValidationType enum, whose single constant a request policy can ask for.
 */
package com.calvodex.sdpod.v3api.api.validator;

public class APIRequestValidator {

	// Kinds of validation a request policy can demand.
	public enum ValidationType {
		ROLE_CHECK
	}
}
