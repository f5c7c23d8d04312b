// Stand-in for the platform security filter's JSON template validation (only the templates the code names).
package com.adventnet.iam.security;

import java.util.Map;

import org.json.JSONObject;

public final class JSONTemplateRule {

	private enum Kind { LONG, STRING }

	// IDNameJson: an {id, name} reference, id a whole number, name a string.
	private static final Map<String, Map<String, Kind>> TEMPLATES = Map.of(
			"IDNameJson", Map.of("id", Kind.LONG, "name", Kind.STRING));

	private JSONTemplateRule() {
	}

	public static JSONObject validateJSONObject(JSONObject input, ParameterRule rule) throws IAMSecurityException {
		String templateName = rule == null ? null : rule.getJSONTemplate();
		Map<String, Kind> template = templateName == null ? null : TEMPLATES.get(templateName);
		if (template == null) {
			throw new IAMSecurityException("Unknown JSON template: " + templateName);
		}
		String param = rule.getName();
		if (input == null) {
			throw new IAMSecurityException("Parameter " + param + ": no JSON object");
		}
		boolean hasValue = false;
		for (String key : input.keySet()) {
			Kind kind = template.get(key);
			if (kind == null) {
				throw new IAMSecurityException("Parameter " + param + ": key '" + key + "' is not allowed by template " + templateName);
			}
			Object value = input.get(key);
			if (value == JSONObject.NULL) {
				continue;
			}
			if (!fits(value, kind)) {
				throw new IAMSecurityException("Parameter " + param + ": key '" + key + "' must be " + kind.name().toLowerCase() + " in template " + templateName);
			}
			hasValue = true;
		}
		if (!hasValue) {
			throw new IAMSecurityException("Parameter " + param + ": no value for template " + templateName);
		}
		return input;
	}

	private static boolean fits(Object value, Kind kind) {
		switch (kind) {
		case STRING:
			return value instanceof String;
		case LONG:
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
				return true;
			}
			if (value instanceof java.math.BigInteger) {
				return ((java.math.BigInteger) value).bitLength() < 64;
			}
			if (value instanceof String) {
				try {
					Long.parseLong(((String) value).trim());
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			return false;
		default:
			return false;
		}
	}
}
