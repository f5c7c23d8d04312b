/*
 * Reads the global configuration entry of category "Integration", keyed by the application name,
 * to tell whether that application is integrated. One shared instance serves all callers.
 */
package com.calvodex.sdpod.v3api.integrations;

/**
 * State of the integrations with external applications.
 */
public class IntegrationUtil {

	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	private IntegrationUtil() {
	}

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the named external application (e.g. "UEM Products") is integrated.
	 */
	public boolean isMEAppIntegrated(String appName) {
		try {
			Object value = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("Integration", appName);
			// String.valueOf turns a missing (null) value into "null", so an unset entry reads as
			// false; only "true", in any letter case, counts as integrated.
			return "true".equalsIgnoreCase(String.valueOf(value));
		} catch (com.adventnet.persistence.DataAccessException e) {
			throw new IllegalStateException("Cannot read the integration setting of " + appName, e);
		}
	}
}
