/*
 * Keeps depreciation settings at product level (ComponentDepreciation) and asset level
 * (ResourceDepreciation), and rebuilds each asset's stored monthly schedule. The API entry points
 * collect asset ids and pass them to configure. configure validates the form and every asset
 * before any write, then saves each asset's own setting, flags its Resources row and recalculates.
 * depreciationCalculation(id) uses ISGLOBAL to choose the asset or the product row, turns that row
 * back into a form map and passes it to the two-argument overload. settings() creates a missing
 * settings row on demand, so the first save inserts it.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeMap;

// Depreciation settings and schedules of products and assets.
public class DepreciationUtil {

	// Marks the resource as depreciated, by its product's setting (isGlobal) or by its own one.
	public void addConfigureDepreciationEntryInResources(Long resourceId, boolean isGlobal) throws Exception {
		DataObject res = rows("Resources", "RESOURCEID", resourceId);
		res.set("Resources", "ISDEPRECIATIONCONFIGURED", Boolean.TRUE);
		DataAccessUtil.getInstance().update(res);
		// settings() adds the row when the resource has none, so ISGLOBAL is saved either way.
		DataObject dep = settings("ResourceDepreciation", "RESOURCEID", resourceId);
		dep.set("ResourceDepreciation", "ISGLOBAL", isGlobal);
		DataAccessUtil.getInstance().update(dep);
	}

	/**
	 * All rows of the table whose column equals the id; the DataObject has no such table when
	 * nothing matches.
	 */
	private static DataObject rows(String table, String column, Long id) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL));
	}

	// The stored settings row of the product / resource, or a new one to insert.
	private static DataObject settings(String table, String column, Long id) throws Exception {
		DataObject dObj = rows(table, column, id);
		// No stored row: a new one carrying only the key is added, so the later update saves it as
		// a new row.
		if (!dObj.containsTable(table)) {
			Row row = new Row(table);
			row.set(column, id);
			dObj.addRow(row);
		}
		return dObj;
	}

	private static void setForm(Row row, TreeMap<String, String> form) {
		// DepreciationTypeId is required, because Long.valueOf fails on a missing value; optional
		// keys that are absent store null and clear any older value.
		row.set("DEPRECIATIONTYPEID", Long.valueOf(form.get("DepreciationTypeId")));
		row.set("SALVAGEVALUE", form.get("SalvageValue") == null ? null : Double.valueOf(form.get("SalvageValue")));
		row.set("USEFULLIFE", form.get("UsefulLife") == null ? null : Integer.valueOf(form.get("UsefulLife")));
		row.set("DEPRECIATIONPERCENT", form.get("DepreciationPercent") == null ? null : Double.valueOf(form.get("DepreciationPercent")));
		row.set("DECLINEPERCENT", form.get("DeclinePercent") == null ? null : Double.valueOf(form.get("DeclinePercent")));
	}

	// The depreciation form of a settings row, null when it names no type.
	private TreeMap<String, String> getForm(Row row) throws Exception {
		// A missing row and a row with no type are treated alike, so callers skip the calculation.
		if (row == null || row.get("DEPRECIATIONTYPEID") == null) {
			return null;
		}
		TreeMap<String, String> form = new TreeMap<String, String>();
		form.put("DepreciationTypeId", row.get("DEPRECIATIONTYPEID").toString());
		form.put("DepreciationType", getDepreciationType((Long) row.get("DEPRECIATIONTYPEID")));
		String[][] keys = { { "SalvageValue", "SALVAGEVALUE" }, { "UsefulLife", "USEFULLIFE" }, { "DepreciationPercent", "DEPRECIATIONPERCENT" },
				{ "DeclinePercent", "DECLINEPERCENT" } };
		for (String[] key : keys) {
			// Null columns are left out, so the form holds only the rate or life the chosen type
			// uses.
			if (row.get(key[1]) != null) {
				form.put(key[0], row.get(key[1]).toString());
			}
		}
		return form;
	}

	// input: {"depreciation_type": {"id"}, "salvage_value", "useful_life" | "depreciation_percent" | "decline_percent"}.
	public void configureDepreciationForAsset(APIRequest apiRequest, JSONObject input) throws Exception {
		configure(new Long[] { apiRequest.entityId }, input);
	}

	// The assets' own setting replaces their product's; the input and every id are checked before anything is saved.
	private void configure(Long[] ids, JSONObject input) throws Exception {
		TreeMap<String, String> form = AssetApiUtil.getInstance().getFormDepreciationInfoAsTreeMap(input);
		for (String rate : new String[] { "DepreciationPercent", "DeclinePercent", "UsefulLife" }) {
			// a zero rate or life would never depreciate the cost
			if (form.containsKey(rate) && !(Double.parseDouble(form.get(rate)) > 0)) {
				throw new SDPAPIException(rate + " must be greater than 0", 4001);
			}
		}
		// Checking every id before any write means one unknown id, or a software or consumable
		// one, leaves no asset changed.
		for (Long id : ids) {
			Row res = rows("Resources", "RESOURCEID", id).getFirstRow("Resources");
			if (res == null || isSwOrConsumableType((Long) res.get("COMPONENTID"))) {
				throw new SDPAPIException("Depreciation cannot be configured for the asset " + id, 4001, "id");
			}
		}
		for (Long id : ids) {
			// Sets ISGLOBAL false, so later recalculations read this asset's own row instead of
			// its product's.
			addConfigureDepreciationEntryInResources(id, false);
			// Reloads the row that was created or kept by the call above.
			DataObject dep = settings("ResourceDepreciation", "RESOURCEID", id);
			Row row = dep.getFirstRow("ResourceDepreciation");
			setForm(row, form);
			dep.updateRow(row);
			DataAccessUtil.getInstance().update(dep);
			// Uses the validated form directly, without reading back what was just saved.
			depreciationCalculation(id, form);
		}
	}

	// The assets are the request's ids, else the input's "ids".
	public void configureDepreciationForAssets(APIRequest apiRequest, JSONObject input) throws Exception {
		// Entity ids from the request take precedence over an "ids" array in the body.
		Long[] ids = apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
		if (ids == null) {
			JSONArray list = input.optJSONArray("ids");
			if (list == null || list.isEmpty()) {
				// A missing or empty "ids" array is rejected before anything is read or saved.
				throw new SDPAPIException(4012, "ids");
			}
			ids = new Long[list.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = list.getLong(i);
			}
			// Works on a copy, so the caller's object keeps its "ids" while the form conversion
			// never sees them.
			input = new JSONObject(input.toString());
			input.remove("ids");
		}
		configure(ids, input);
	}

	// Recomputes the schedule from the resource's own setting or, when it follows it, its product's; nothing without one.
	public void depreciationCalculation(Long resourceId) throws Exception {
		Row dep = rows("ResourceDepreciation", "RESOURCEID", resourceId).getFirstRow("ResourceDepreciation");
		// With no own row, or ISGLOBAL false, the asset's own row is used; a null row gives a null
		// form and nothing is recalculated.
		if (dep != null && Boolean.TRUE.equals(dep.get("ISGLOBAL"))) {
			Row res = rows("Resources", "RESOURCEID", resourceId).getFirstRow("Resources");
			// The product row comes from the resource's COMPONENTID; a missing resource leaves no
			// setting.
			dep = res == null ? null : rows("ComponentDepreciation", "COMPONENTID", (Long) res.get("COMPONENTID")).getFirstRow("ComponentDepreciation");
		}
		TreeMap<String, String> form = getForm(dep);
		if (form != null) {
			depreciationCalculation(resourceId, form);
		}
	}

	// Form keys: DepreciationTypeId, DepreciationType, SalvageValue and one of DepreciationPercent /
	// DeclinePercent / UsefulLife.
	// Replaces the stored monthly schedule (ResourceDepreciationValue) from the acquisition date and purchase cost.
	public void depreciationCalculation(Long resourceId, TreeMap<String, String> depreciationForm) throws Exception {
		DataObject resourceDO = rows("Resources", "RESOURCEID", resourceId);
		// An unknown resource is skipped silently.
		if (!resourceDO.containsTable("Resources")) {
			return;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceCost"));
		sq.addSelectColumn(Column.getColumn("ResourceCost", "*"));
		// The INNER join keeps only cost rows whose factor is named "Purchase Cost".
		sq.addJoin(new Join("ResourceCost", "ResourceCostFactor", new String[] { "RESOURCECOSTFACTORID" }, new String[] { "RESOURCECOSTFACTORID" }, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceCostFactor", "NAME"), "Purchase Cost", QueryConstants.EQUAL)));
		// Merged so AssetApiUtil gets the resource and its purchase cost in one DataObject.
		resourceDO.merge(DataAccessUtil.getInstance().get(sq));
		// The old schedule is deleted at once, before the new values are computed into resourceDO
		// and saved by the update below.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		AssetApiUtil.depreciationCalculation(resourceId, depreciationForm, resourceDO);
		DataAccessUtil.getInstance().update(resourceDO);
	}

	// Resources rows of the product that use the product-level depreciation.
	public DataObject getDepreciationResourceIdForGlobal(Long productId) throws Exception {
		// every resource of the product but those with a setting of their own
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addJoin(new Join("Resources", "ResourceDepreciation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		// After the LEFT join, a null ISGLOBAL matches resources with no ResourceDepreciation row,
		// so assets never configured count as following the product.
		sq.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceDepreciation", "ISGLOBAL"), null, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("ResourceDepreciation", "ISGLOBAL"), Boolean.TRUE, QueryConstants.EQUAL))));
		return DataAccessUtil.getInstance().get(sq);
	}

	// Type name, null for an unknown id.
	public String getDepreciationType(Long depreciationTypeId) throws Exception {
		// The NAME column of the matching DepreciationType row.
		Row row = rows("DepreciationType", "DEPRECIATIONTYPEID", depreciationTypeId).getFirstRow("DepreciationType");
		return row == null ? null : (String) row.get("NAME");
	}

	// The product's resource type is Software or Consumable (they are not depreciated).
	public boolean isSwOrConsumableType(Long productId) throws Exception {
		// The category is looked up from the product id, so callers must pass a COMPONENTID.
		String type = AssetUtil.getInstance().getCategoryForComponentDefinition(productId);
		return AssetApiUtil.SOFTWARE_TYPE.equals(type) || AssetApiUtil.CONSUMABLE_TYPE.equals(type);
	}

	/**
	 * Creates or updates the product's ComponentDepreciation row from the form; the schedules of
	 * assets that follow the product are not recomputed here.
	 */
	public void saveProductDepreciationInfo(Long productId, TreeMap<String, String> depreciationForm) throws Exception {
		DataObject dep = settings("ComponentDepreciation", "COMPONENTID", productId);
		Row row = dep.getFirstRow("ComponentDepreciation");
		setForm(row, depreciationForm);
		dep.updateRow(row);
		DataAccessUtil.getInstance().update(dep);
	}
}
