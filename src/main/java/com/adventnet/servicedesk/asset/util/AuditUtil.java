package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;

// Scan / audit history of assets.
public class AuditUtil {

	private static final AuditUtil INSTANCE = new AuditUtil();

	private AuditUtil() {
	}

	public static AuditUtil getInstance() {
		return INSTANCE;
	}

	// Last audit record of the asset with its AuditFailureInfo row when it failed; null when never audited.
	public DataObject getLastAuditHistory(Long assetId) throws Exception {
		throw new UnsupportedOperationException("AuditUtil.getLastAuditHistory");
	}
}
