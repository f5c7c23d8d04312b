/*
 * Two public flags mark checks to skip, and an EnumSet collects the required validations. Callers
 * change the set returned by getValidations directly, and adding a duplicate has no effect.
 */
package com.calvodex.sdpod.v3api.api.validator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

// Validation policy of one API request: which checks it must pass and which it may skip.
public class RequestPolicy {

	public boolean skipAuthorization;
	public boolean skipBasicValidation;

	private final Set<APIRequestValidator.ValidationType> validations = EnumSet.noneOf(APIRequestValidator.ValidationType.class);

	// The live set: callers add the validations the request must pass.
	public Collection<APIRequestValidator.ValidationType> getValidations() {
		return validations;
	}
}
