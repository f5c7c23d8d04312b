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
		throw new UnsupportedOperationException("MobileDiscoveryUtil.isMobileDevice");
	}
}
