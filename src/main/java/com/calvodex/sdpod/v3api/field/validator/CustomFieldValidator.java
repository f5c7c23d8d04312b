/*
 * Answers whether a custom validation name is one of this enum's constants, matching names
 * case-insensitively.
 */
package com.calvodex.sdpod.v3api.field.validator;

import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;

// Named custom validations; each constant is the upper-case validation name.
public enum CustomFieldValidator implements APIFieldCustomValidator {
	/**
	 * No constants are declared, so values() is empty and every name is unsupported; adding a
	 * constant makes its name supported.
	 */
	;

	public static boolean isCustomValidationSupported(String name) {
		if (name == null) {
			return false;
		}
		for (CustomFieldValidator validator : values()) {
			if (validator.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
