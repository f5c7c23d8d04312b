package com.calvodex.servicedesk.asset.loan.util;

public class AssetLoanUtil {

	private static final AssetLoanUtil INSTANCE = new AssetLoanUtil();

	private AssetLoanUtil() {
	}

	public static AssetLoanUtil getInstance() {
		return INSTANCE;
	}

	public Long getActiveLoanId(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetLoanUtil.getActiveLoanId");
	}

	public void returnLoanedAsset(Long resourceId, Long stateId, Long time, Long userId, String comment) throws Exception {
		throw new UnsupportedOperationException("AssetLoanUtil.returnLoanedAsset");
	}

	public void handleLoanChange(Long[] resourceIds, Long stateId, String userId, String deptId, String siteId, boolean isLease,
			Long leaseStart, Long leaseEnd, Long techUserId, String comment, long timeMillis, boolean flag) throws Exception {
		throw new UnsupportedOperationException("AssetLoanUtil.handleLoanChange");
	}
}
