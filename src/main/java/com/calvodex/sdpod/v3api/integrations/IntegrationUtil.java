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
		throw new UnsupportedOperationException("IntegrationUtil.isMEAppIntegrated");
	}
}
