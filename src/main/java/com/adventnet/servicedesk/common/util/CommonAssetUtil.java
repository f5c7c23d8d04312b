package com.adventnet.servicedesk.common.util;

// Asset lookups shared by the modules: states, cost factors, regions.
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	private CommonAssetUtil() {
	}

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	// RESOURCESTATEID of a state name such as "In Use".
	public Long getAssetStateId(String stateName) throws Exception {
		throw new UnsupportedOperationException("CommonAssetUtil.getAssetStateId");
	}

	public Long getCostFactorId(String factorName) throws Exception {
		throw new UnsupportedOperationException("CommonAssetUtil.getCostFactorId");
	}

	public Long getRegionID(Long siteId) throws Exception {
		throw new UnsupportedOperationException("CommonAssetUtil.getRegionID");
	}
}
