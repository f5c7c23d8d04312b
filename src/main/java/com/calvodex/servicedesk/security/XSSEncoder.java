/*
 * A stateless singleton that percent-encodes values for URLs.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	private XSSEncoder() {
	}

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	// UTF-8 URL encoding of a value for a query string; null stays null.
	public String encodeURL(String value) {
		if (value == null) {
			return null;
		}
		// URLEncoder writes a space as '+', and the replace turns it into %20. A literal '+' is
		// already %2B, so "a b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
