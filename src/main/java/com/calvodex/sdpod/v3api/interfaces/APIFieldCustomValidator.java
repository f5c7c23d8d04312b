package com.calvodex.sdpod.v3api.interfaces;

/**
 * A named custom validation applied to a field value (ApiInterface.getCustomFieldValidatorInstance).
 */
public interface APIFieldCustomValidator {
}
