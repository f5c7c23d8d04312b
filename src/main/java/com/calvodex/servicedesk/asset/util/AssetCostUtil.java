/*
 * Computes and stores asset cost figures. The private purchaseCost helper reads the purchase cost
 * from ResourceCost using the cost factor id named "Purchase Cost", and both getCurrentCost and
 * getComponentCost use it. getCurrentCost prefers a depreciation book value whenever
 * ResourceDepreciationValue rows exist. updateAssetCosts writes the totals from
 * AssetApiUtil.getAssetCosts into the single ResourceToCost row of an asset, whose presence
 * isCostCalculated checks.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import java.util.HashMap;

public class AssetCostUtil {

	private static final AssetCostUtil INSTANCE = new AssetCostUtil();

	private AssetCostUtil() {
	}

	public static AssetCostUtil getInstance() {
		return INSTANCE;
	}

	// This month's book value when a depreciation schedule exists, else the purchase cost (null if none).
	public Double getCurrentCost(Long assetId) throws Exception {
		DataObject dep = DataAccessUtil.getInstance().get("ResourceDepreciationValue",
				new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), assetId, QueryConstants.EQUAL));
		// Any depreciation row switches to the book value, even when a purchase cost is also
		// stored.
		if (dep.containsTable("ResourceDepreciationValue")) {
			return AssetApiUtil.getCurentBookValueOfAsset(dep);
		}
		return purchaseCost(assetId);
	}

	// Sum of the purchase costs of the components attached to the asset, null when none has one.
	public Double getComponentCost(Long assetId) throws Exception {
		Double total = null;
		// Only immediate associations are walked, so components attached to components are not
		// added.
		for (Long componentId : AssetApiUtil.getImmediateAssociatedResources(assetId)) {
			Double cost = AssetApiUtil.isComponentByResourceId(componentId) ? purchaseCost(componentId) : null;
			if (cost != null) {
				// total starts as null so that "no cost found" stays apart from a zero sum: costs
				// 100.0 and null give 100.0, while two nulls give null.
				total = (total == null ? 0d : total) + cost;
			}
		}
		return total;
	}

	private static Double purchaseCost(Long resourceId) throws Exception {
		// The factor id is looked up by its name on every call.
		Long factor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		DataObject costs = DataAccessUtil.getInstance().get("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), factor, QueryConstants.EQUAL)));
		// The first matching row wins, and its COST value is cast to Double.
		return costs.containsTable("ResourceCost") ? (Double) costs.getFirstRow("ResourceCost").get("COST") : null;
	}

	// Sum of the given costs; a null cost counts as none.
	public Double getTotalCost(Double purchase, Double operational, Double disposal, Double component) {
		// Unlike getComponentCost, this never returns null: all four null gives 0.0, and 500.0,
		// null, 20.0, null gives 520.0.
		double total = 0d;
		for (Double cost : new Double[] { purchase, operational, disposal, component }) {
			if (cost != null) {
				total += cost;
			}
		}
		return total;
	}

	// The asset's cost totals are already stored (ResourceToCost row).
	public boolean isCostCalculated(Long resourceId) throws Exception {
		return DataAccessUtil.getInstance().get("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).containsTable("ResourceToCost");
	}

	// Stores the asset's cost totals in ResourceToCost (flag: callers always pass true, the totals are always stored).
	public void updateAssetCosts(Long assetId, boolean flag) throws Exception {
		HashMap<String, Double> costs = AssetApiUtil.getAssetCosts(assetId);
		DataObject dObj = DataAccessUtil.getInstance().get("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL));
		// A null first row is taken to mean no totals are stored yet, so a new row keyed by
		// assetId is built instead.
		Row row = dObj.getFirstRow("ResourceToCost");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("ResourceToCost");
			row.set("RESOURCEID", assetId);
		}
		// A key missing from the map gives null from HashMap.get, so that column is stored as
		// null.
		row.set("PURCHASECOST", costs.get("PurchaseCost"));
		row.set("OPERATIONALCOST", costs.get("OperationalCost"));
		row.set("CURRENTCOST", costs.get("CurrentCost"));
		row.set("TOTALCOST", costs.get("TotalCost"));
		// The new row is added and a fetched row is updated, so repeated calls overwrite one row
		// instead of adding more.
		if (isNew) {
			dObj.addRow(row);
		} else {
			dObj.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dObj);
	}
}
