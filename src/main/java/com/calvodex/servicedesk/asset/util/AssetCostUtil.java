package com.calvodex.servicedesk.asset.util;

public class AssetCostUtil {

	private static final AssetCostUtil INSTANCE = new AssetCostUtil();

	private AssetCostUtil() {
	}

	public static AssetCostUtil getInstance() {
		return INSTANCE;
	}

	public Double getCurrentCost(Long assetId) throws Exception {
		throw new UnsupportedOperationException("AssetCostUtil.getCurrentCost");
	}

	public Double getComponentCost(Long assetId) throws Exception {
		throw new UnsupportedOperationException("AssetCostUtil.getComponentCost");
	}

	// Sum of the given costs; a null cost counts as none.
	public Double getTotalCost(Double purchase, Double operational, Double disposal, Double component) {
		double total = 0d;
		for (Double cost : new Double[] { purchase, operational, disposal, component }) {
			if (cost != null) {
				total += cost;
			}
		}
		return total;
	}

	public boolean isCostCalculated(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetCostUtil.isCostCalculated");
	}

	public void updateAssetCosts(Long assetId, boolean flag) throws Exception {
		throw new UnsupportedOperationException("AssetCostUtil.updateAssetCosts");
	}
}
