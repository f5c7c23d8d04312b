/*
 * Singleton that answers whether a resource is registered as a mobile device, by looking up its
 * RESOURCEID in the MobileDevices table on every call.
 */
package com.adventnet.servicedesk.asset.util;

// Discovered mobile devices.
public class MobileDiscoveryUtil {

	private static final MobileDiscoveryUtil INSTANCE = new MobileDiscoveryUtil();

	private MobileDiscoveryUtil() {
	}

	public static MobileDiscoveryUtil getInstance() {
		return INSTANCE;
	}

	// resourceId may be null.
	public boolean isMobileDevice(Long resourceId) throws Exception {
		// A null id returns false before any query is run.
		return resourceId != null && com.adventnet.servicedesk.utils.DataAccessUtil.getInstance()
				.get("MobileDevices", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, com.adventnet.ds.query.QueryConstants.EQUAL)).containsTable("MobileDevices");
	}
}
