/*
 * Wraps the generic add and update of asset records with licence checks and the upkeep of related
 * rows. Add checks the licence for the input product, lets the base write the record, then
 * re-reads it and writes a CI, an open state-history row and the SystemInfo name in one further
 * update. Update compares the input with the stored product and state: a new product may need a
 * licence, and a new state must pass the licence rules before the base writes. Afterwards the
 * state history, the CI description and type, and the workstation name follow the new values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Handler of the asset and workstation entities (Resources rows): the IT-asset licence is asked
 * before an add, a state change or a change to an IT product, and the rows the program reads
 * with a resource are kept with it: its CI, its open state-history row and, for a workstation,
 * SystemInfo.WORKSTATIONNAME.
 */
public class AssetEntityHandler extends DefaultEntityHandler {

	public AssetEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse addRecord(APIRequest req) throws Exception {
		// Checked before the base write, so a refused licence leaves nothing added; with no
		// product in the input the id passed is null.
		AssetUtil.getInstance().checkLicenseForITAsset(inputId(inputBean(req), "product"));
		EntityOrRelationshipResponse er = super.addRecord(req);
		// The base add has set req.entityId, so the stored name, product and state are read back
		// as written, defaults included.
		Row res = fetchRows(req.entityId).getFirstRow("Resources");
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		// Made without a location, the CI has no site until the resource is moved to one.
		CMDBUtil.getInstance().addCI(dObj, "RESOURCEID", req.entityId, (String) res.get("RESOURCENAME"),
				CMDBUtil.getCITypeIdForComponentID((Long) res.get("COMPONENTID")), null);
		// Skipped when the stored state is null, since openStateHistory adds no row then.
		openStateHistory(dObj, req.entityId, (Long) res.get("RESOURCESTATEID"), req.userId);
		keepName(dObj, req.entityId, res.get("RESOURCENAME"));
		// CI, history and name rows are written together in this second write, after the record
		// itself.
		DataAccessUtil.getInstance().update(dObj);
		return er;
	}

	@Override
	protected EntityOrRelationshipResponse updateRecord(APIRequest req) throws Exception {
		DataObject olddo = fetchRows(req.entityId);
		// No stored record in scope: the base update raises its 4007 error.
		if (olddo == null) {
			return super.updateRecord(req);
		}
		EntityBeanObject input = inputBean(req);
		Row before = olddo.getFirstRow("Resources");
		Long oldProduct = (Long) before.get("COMPONENTID");
		Long oldState = (Long) before.get("RESOURCESTATEID");
		// A key absent from the input keeps the stored value, so the comparisons below only see
		// real changes; a key sent as null means no product or state.
		Long product = input.has("product") ? inputId(input, "product") : oldProduct;
		Long state = input.has("state") ? inputId(input, "state") : oldState;
		// Turned IT by its product, the asset takes a licence slot as an added one does.
		if (!Objects.equals(product, oldProduct) && !AssetApiUtil.isITResource(req.entityId)) {
			AssetUtil.getInstance().checkLicenseForITAsset(product);
		}
		if (!Objects.equals(state, oldState)) {
			// Leaving Expired or Disposed, an IT resource takes a licence slot, as on the assign-owner screen (handleState).
			if (!AssetUtil.getInstance().isStateChangeAllowed(product, oldState, state)) {
				// The exception comes from AssetUtil, and nothing has been written yet when it is
				// thrown.
				throw AssetUtil.getInstance().getLicenseException();
			}
			// checkLicense reads the current state from the open state-history row: a resource made without one gets it.
			Criteria open = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), req.entityId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL));
			// A row is added only when no open row (ENDTIME null) exists and the old state is
			// known; it records the old state, so checkLicense sees the state being left.
			if (!DataAccessUtil.getInstance().get("ResourceStateHistory", open).containsTable("ResourceStateHistory") && oldState != null) {
				DataObject hist = DataAccessUtil.getInstance().constructDataObject();
				openStateHistory(hist, req.entityId, oldState, req.userId);
				// Added at once rather than with the later update, because checkLicense runs
				// before the record is written.
				DataAccessUtil.getInstance().add(hist);
			}
			// Compares the asset in its old state with the asset in the new one.
			AssetApiUtil.checkLicense(stateBean(req.entityId, oldState), stateBean(req.entityId, state));
		}
		EntityOrRelationshipResponse er = super.updateRecord(req);
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		// The open state-history row follows the state (checkLicense reads it); one is opened when there is none.
		if (!Objects.equals(state, oldState) && AssetApiUtil.handleStateChangeForOwnedAssets(false, req.entityId, state, req.userId, null) == null) {
			openStateHistory(dObj, req.entityId, state, req.userId);
		}
		// The CI's name and type follow the resource's name and product.
		List<Object> ci = new ArrayList<>();
		// The name is read back from the stored row after the base update rather than taken from
		// the input, so the CI and SystemInfo get the value as stored.
		if (input.has("name")) {
			Object name = fetchRows(req.entityId).getFirstValue("Resources", "RESOURCENAME");
			// ci holds column and value in turn, e.g. {"DESCRIPTION", name, "CITYPEID", type id}.
			ci.add("DESCRIPTION");
			ci.add(name);
			keepName(dObj, req.entityId, name);
		}
		if (!Objects.equals(product, oldProduct)) {
			ci.add("CITYPEID");
			ci.add(CMDBUtil.getCITypeIdForComponentID(product));
		}
		// Called even when ci is empty, that is, when neither the name nor the product changed.
		CMDBUtil.getInstance().updateCI(dObj, "RESOURCEID", req.entityId, ci.toArray());
		// All follow-up rows go in one update after the record's own write.
		DataAccessUtil.getInstance().update(dObj);
		return er;
	}

	// Bean of the asset in that state, as AssetApiUtil.checkLicense reads it.
	private static AssetBean stateBean(Long id, Long stateId) {
		// putOpt leaves out a null state, giving "state": {} for an asset with no state.
		AssetBean bean = new AssetBean();
		bean.put("id", id);
		bean.put("state", new JSONObject().putOpt("id", stateId));
		return bean;
	}

	// Opens the resource's state-history row: its state, since now, set by userId. No state, no row.
	private static void openStateHistory(DataObject dObj, Long id, Long stateId, Long userId) {
		// Callers pass states that may be null (a new resource, or one never given a state); those
		// get no history row.
		if (stateId == null) {
			return;
		}
		Row hist = new Row("ResourceStateHistory");
		hist.set("RESOURCEID", id);
		hist.set("RESOURCESTATEID", stateId);
		hist.set("USERID", userId);
		// ENDTIME is left unset, and the open-row lookup in updateRecord looks for ENDTIME null.
		hist.set("STARTTIME", System.currentTimeMillis());
		dObj.addRow(hist);
	}

	// A workstation's SystemInfo row carries its name (the workstation search reads WORKSTATIONNAME).
	private static void keepName(DataObject dObj, Long id, Object name) throws Exception {
		// Reads the SystemInfo row whose WORKSTATIONID is this resource id and merges its renamed
		// copy into dObj, so it is written with the caller's update.
		DataObject info = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), id, QueryConstants.EQUAL));
		info.set("SystemInfo", "WORKSTATIONNAME", name);
		dObj.merge(info);
	}
}
