/*
 * Wraps the application message bundle, chosen once at construction from an explicit locale, a
 * request's browser locale or a user id, and looks up texts that fall back to the key itself.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

// The application's message bundle in the locale of a request, a user or a given locale.
public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
	}

	public SDResourceBundle(HttpServletRequest request) {
		this(ResourcesUtil.getInstance().getLocale(request));
	}

	public SDResourceBundle(Long userId) {
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	// Text for the key; a key the bundle does not know is returned as it is.
	public String getString(String key) {
		// Null or empty keys come back unchanged, so ResourceBundle.getString never sees a null
		// key, which would throw NullPointerException.
		if (key == null || key.isEmpty()) {
			return key;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
