/*
 * Holds API constants and has no instances; List.of makes the unit list immutable, so its index
 * order cannot change.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.List;

public class SDPAPIConstants {

	// Memory units in 1024-power order: index i is 1024^i bytes.
	public static final List<String> MEMORY_ALLOWED_UNITS = List.of("B", "KB", "MB", "GB", "TB", "PB");

	private SDPAPIConstants() {
	}
}
