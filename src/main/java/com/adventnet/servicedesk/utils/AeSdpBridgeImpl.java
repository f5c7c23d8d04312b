/*
 * Reacts to persistence messages and keeps dependent data in step with what was just written. Each
 * method receives the written DataObject, or a deleted row or id, and then re-evaluates request
 * assessments, clears first-contact marks, renames or invalidates workflow rule criteria, deletes
 * stale assistant notifications or evicts cached approval counts. The helpers written and changed
 * pick out one table's message rows and detect a changed column. Every follow-up read and write
 * goes through DataAccessUtil against the stored rows. Instances hold no fields, so any instance
 * serves any message.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// Loaded by name (Class.forName(...).newInstance()) for each persistence message; keep the public no-arg constructor.
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	// Lookup tables that workflow rule criteria may name: table -> {field key, id column}.
	private static final Map<String, String[]> WF_FIELDS = Map.ofEntries(Map.entry("CategoryDefinition", new String[] { "category", "CATEGORYID" }),
			Map.entry("SubCategoryDefinition", new String[] { "subcategory", "SUBCATEGORYID" }), Map.entry("ImpactDefinition", new String[] { "impact", "IMPACTID" }),
			Map.entry("UrgencyDefinition", new String[] { "urgency", "URGENCYID" }), Map.entry("PriorityDefinition", new String[] { "priority", "PRIORITYID" }),
			Map.entry("ChangeTypeDefinition", new String[] { "change_type", "CHANGETYPEID" }), Map.entry("Change_ClosureCode", new String[] { "change_closure_code", "ID" }),
			Map.entry("SDOrganization", new String[] { "site", "ORG_ID" }), Map.entry("QueueDefinition", new String[] { "support_group", "QUEUEID" }),
			Map.entry("ItemDefinition", new String[] { "item", "ITEMID" }), Map.entry("RiskDefinition", new String[] { "risk", "RISKID" }),
			Map.entry("ReasonForChangeDetails", new String[] { "reason_for_change", "ID" }), Map.entry("ServiceDefinition", new String[] { "service_category", "SERVICEID" }),
			Map.entry("Change_StageDefinition", new String[] { "change_stage", "WFSTAGEID" }), Map.entry("ChangeTemplate", new String[] { "change_template", "TEMPLATEID" }),
			Map.entry("ClosureCode", new String[] { "closure_code", "CLOSURECODEID" }));

	// LRU cache of pending-approval counts, one entry per technician.
	public static final String PENDING_APPROVALS_CACHE = "PENDING_APPROVALS_COUNT";

	public AeSdpBridgeImpl() {
	}

	/**
	 * Collects every operation row of the message whose original table is the given one, whatever
	 * its operation index, in message order; the list is empty when that table is not written.
	 */
	private static List<Row> written(DataObject dObj, String table) {
		List<Row> rows = new ArrayList<>();
		for (ActionInfo action : dObj.getOperations()) {
			if (action.getValue().getOriginalTableName().equals(table)) {
				rows.add(action.getValue());
			}
		}
		return rows;
	}

	/**
	 * True only for rows with operation index 2 whose value differs from the original;
	 * Objects.equals counts null to null as unchanged and null to a value as changed.
	 */
	private static boolean changed(Row row, String column) {
		return row.getOperationIndex() == 2 && !Objects.equals(row.getOriginalValue(column), row.get(column));
	}

	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	// Re-evaluates the request's assessment (its group, status and owner as last seen) when its state or group is written.
	@Override
	public void workOrderAssessment(DataObject dObj) throws Exception {
		// A request written in both tables is collected once and so assessed once; LinkedHashSet
		// keeps first-seen order.
		Set<Long> ids = new LinkedHashSet<>();
		for (Row row : written(dObj, "WorkOrderStates")) {
			ids.add(row.getLong("WORKORDERID"));
		}
		for (Row row : written(dObj, "WorkOrder_Queue")) {
			ids.add(row.getLong("WORKORDERID"));
		}
		for (Long id : ids) {
			assess(id);
		}
	}

	private void assess(Long workOrderId) throws Exception {
		DataAccessUtil dau = DataAccessUtil.getInstance();
		// The stored rows are read rather than the message rows, so the assessment copies whatever
		// the store holds when this runs.
		DataObject states = dau.get("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId));
		DataObject queue = dau.get("WorkOrder_Queue", eq("WorkOrder_Queue", "WORKORDERID", workOrderId));
		DataObject dObj = dau.get("WorkOrderAssessment", eq("WorkOrderAssessment", "WORKORDERID", workOrderId));
		Row row = dObj.getFirstRow("WorkOrderAssessment");
		// On a request's first assessment a new row keyed by its id is added; otherwise the
		// existing row is marked for update so that dau.update writes it.
		if (row == null) {
			row = new Row("WorkOrderAssessment");
			row.set("WORKORDERID", workOrderId);
			dObj.addRow(row);
		} else {
			dObj.updateRow(row);
		}
		row.set("QUEUEID", queue.getFirstValue("WorkOrder_Queue", "QUEUEID"));
		row.set("STATUSID", states.getFirstValue("WorkOrderStates", "STATUSID"));
		row.set("OWNERID", states.getFirstValue("WorkOrderStates", "OWNERID"));
		row.set("ASSESSEDTIME", System.currentTimeMillis());
		dau.update(dObj);
	}

	// A request resolved on first contact loses that mark once its status changes again (e.g. it is reopened).
	@Override
	public void unmarkFCRStatus(DataObject dObj) throws Exception {
		for (Row row : written(dObj, "WorkOrderStates")) {
			// Boolean.TRUE.equals treats a null IS_FCR as not marked, so only a changed STATUSID
			// on a marked row triggers the clear.
			if (changed(row, "STATUSID") && Boolean.TRUE.equals(row.getBoolean("IS_FCR"))) {
				// The stored row is refetched and edited instead of the message row, and it is
				// written in its own update.
				DataObject states = DataAccessUtil.getInstance().get("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", row.get("WORKORDERID")));
				Row current = states.getFirstRow("WorkOrderStates");
				current.set("IS_FCR", Boolean.FALSE);
				states.updateRow(current);
				DataAccessUtil.getInstance().update(states);
			}
		}
	}

	// Workflow rule criteria on an updated lookup value follow its new name; when the value is made inactive
	// (ISDELETED true or ISACTIVE false) the rules using it are marked invalid.
	@Override
	public void checkAndHandleInactiveFieldForWF(String fieldKey, DataObject dObj, String tableName, String idColumn, String nameColumn) throws Exception {
		for (Row row : written(dObj, tableName)) {
			// New and deleted lookup rows are skipped; only rows with operation index 2 can be
			// renamed or deactivated.
			if (row.getOperationIndex() != 2) {
				continue;
			}
			Criteria uses = eq("WorkflowRuleCriteria", "FIELDKEY", fieldKey).and(eq("WorkflowRuleCriteria", "VALUEID", row.get(idColumn)));
			DataObject criteria = DataAccessUtil.getInstance().get("WorkflowRuleCriteria", uses);
			// No rule criterion references this value, so there is nothing to rename or
			// invalidate.
			if (!criteria.containsTable("WorkflowRuleCriteria")) {
				continue;
			}
			// Example: a category renamed from A to B has every matching criterion's VALUENAME set
			// to B.
			if (changed(row, nameColumn)) {
				for (Iterator<Row> it = criteria.getRows("WorkflowRuleCriteria"); it.hasNext();) {
					Row c = it.next();
					c.set("VALUENAME", row.get(nameColumn));
					criteria.updateRow(c);
				}
				DataAccessUtil.getInstance().update(criteria);
			}
			// This is checked independently of the rename, so a value renamed and deactivated in
			// one write gets both treatments; invalidateRules reads only RULEID from the same
			// criteria DataObject.
			if (Boolean.TRUE.equals(row.getBoolean("ISDELETED")) || Boolean.FALSE.equals(row.getBoolean("ISACTIVE"))) {
				invalidateRules(criteria);
			}
		}
	}

	/**
	 * Precondition: criteria holds WorkflowRuleCriteria rows, which both callers check, so the IN
	 * list is never empty. A rule referenced by several criteria appears more than once in the
	 * list, but its row is fetched and updated once.
	 */
	private void invalidateRules(DataObject criteria) throws Exception {
		List<Object> ruleIds = new ArrayList<>();
		for (Iterator<Row> it = criteria.getRows("WorkflowRuleCriteria"); it.hasNext();) {
			ruleIds.add(it.next().get("RULEID"));
		}
		DataObject rules = DataAccessUtil.getInstance().get("WorkflowRule", new Criteria(Column.getColumn("WorkflowRule", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		for (Iterator<Row> it = rules.getRows("WorkflowRule"); it.hasNext();) {
			Row rule = it.next();
			rule.set("ISVALID", Boolean.FALSE);
			rules.updateRow(rule);
		}
		DataAccessUtil.getInstance().update(rules);
	}

	// Assistant notifications about a written request, change, purchase order or purchase request are stale: dropped.
	@Override
	public void deleteZiaNotification(DataObject dObj) throws Exception {
		for (ActionInfo action : dObj.getOperations()) {
			Row row = action.getValue();
			String table = row.getOriginalTableName();
			// Inserted, updated and deleted rows of these four tables all count; rows of any other
			// table are ignored.
			if (List.of("WorkOrder", "ChangeDetails", "PurchaseOrder", "PurchaseRequest").contains(table)) {
				// The entity id comes from the table's first primary key column, read from the
				// table metadata.
				Object id = row.get(MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0));
				Criteria criteria = eq("ZiaNotification", "ENTITYNAME", table).and(eq("ZiaNotification", "ENTITYID", id));
				// The delete is issued only when a matching notification exists.
				if (DataAccessUtil.getInstance().get("ZiaNotification", criteria).containsTable("ZiaNotification")) {
					DataAccessUtil.getInstance().delete(criteria);
				}
			}
		}
	}

	// The cached pending-approval counts of the technicians owning the written requests (old and new owner) are dropped.
	@Override
	public void updatePendingApprovalsCountCache(DataObject dObj) throws Exception {
		for (Row row : written(dObj, "WorkOrderStates")) {
			// Both the new and the original owner are evicted, so reassigning from owner 5 to
			// owner 7 refreshes both counts; null owners are skipped.
			for (Object owner : new Object[] { row.get("OWNERID"), row.getOriginalValue("OWNERID") }) {
				if (owner != null) {
					CacheUtil.removeFromLRUCache(PENDING_APPROVALS_CACHE, (Long) owner);
				}
			}
		}
	}

	// The request left its group (WorkOrder_Queue row deleted): its assessment is re-evaluated.
	@Override
	public void updateGroupInfoAssessment(Long workOrderId) throws Exception {
		if (workOrderId != null) {
			assess(workOrderId);
		}
	}

	// Rules whose criteria use a deleted lookup value are marked invalid.
	@Override
	public void checkAndHandleDeletedFieldForWF(String tableName, Row deletedRow) throws Exception {
		// Tables missing from WF_FIELDS are ignored. For example, PriorityDefinition maps to field
		// key priority, with the id read from PRIORITYID.
		String[] field = WF_FIELDS.get(tableName);
		if (field == null) {
			return;
		}
		Criteria uses = eq("WorkflowRuleCriteria", "FIELDKEY", field[0]).and(eq("WorkflowRuleCriteria", "VALUEID", deletedRow.get(field[1])));
		DataObject criteria = DataAccessUtil.getInstance().get("WorkflowRuleCriteria", uses);
		if (criteria.containsTable("WorkflowRuleCriteria")) {
			invalidateRules(criteria);
		}
	}
}
