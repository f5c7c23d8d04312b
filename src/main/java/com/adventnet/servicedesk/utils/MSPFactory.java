/*
 * Gives static access to the shared AccountUtil; the factory itself cannot be instantiated.
 */
package com.adventnet.servicedesk.utils;

// Hands out the helpers of the multi-account edition.
public class MSPFactory {

	private MSPFactory() {
	}

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}
}
