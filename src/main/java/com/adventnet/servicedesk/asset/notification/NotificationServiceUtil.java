/*
 * Makes the follow-up writes for committed persistence operations. Each public method walks the
 * ActionInfo entries of a DataObject, or handles one deleted Row, and keeps only rows whose
 * original table name matches. It then writes derived rows back through one shared Persistence.
 * That Persistence is injected by setPersistenceObject, which must run before any other method,
 * because every query and write goes through it. Software rows drive per-site compliance counts,
 * work-order owner changes drive technician timers, column aliases drive list-view columns, and
 * removed purchase-order links drive history rows.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// Does the work behind the persistence notifications: compliance, purchase-request history, list views, timers.
public class NotificationServiceUtil {

	/**
	 * Eager singleton whose private constructor keeps this the only instance, so every caller
	 * shares its persistence field.
	 */
	private static final NotificationServiceUtil INSTANCE = new NotificationServiceUtil();

	private static final String SOFTWARE = "SoftwareInfo";

	private static final String COMPLIANCE = "SoftwareComplianceCount";

	private static final String LIST_COLUMNS = "ListViewColumns";

	/**
	 * Null until setPersistenceObject runs, and a later call replaces it for all callers at once.
	 */
	private Persistence persistence;

	private NotificationServiceUtil() {
	}

	public static NotificationServiceUtil getInstance() {
		return INSTANCE;
	}

	public void setPersistenceObject(Persistence persistence) {
		this.persistence = persistence;
	}

	// Site of the workstation's location, null when it has none.
	public Long getSiteId(Long workstationId) throws Exception {
		// Also reached with the original WORKSTATIONID of a changed software row, which may be
		// null.
		if (workstationId == null) {
			return null;
		}
		DataObject dObj = persistence.get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
		// With no location row the result is null, which the compliance code stores and counts as
		// the no-site pair.
		return dObj.containsTable("ResourceLocation") ? dObj.getFirstRow("ResourceLocation").getLong("SITEID") : null;
	}

	// When a request gets an owner or changes owner, the running timer of the request stops and one starts for the new owner.
	public void techTimerUpdate(DataObject dObj) throws Exception {
		for (ActionInfo action : dObj.getOperations()) {
			Row state = action.getValue();
			// Index 1 counts when OWNERID is present, and index 2 counts only when OWNERID differs
			// from its original value, including a change to null. Every other index is ignored.
			boolean ownerSet = state.getOperationIndex() == 1 ? state.get("OWNERID") != null
					: state.getOperationIndex() == 2 && !Objects.equals(state.getOriginalValue("OWNERID"), state.get("OWNERID"));
			if (!"WorkOrderStates".equals(state.getOriginalTableName()) || !ownerSet) {
				continue;
			}
			// One timestamp serves both steps, so the closed timer's ENDTIME equals the new
			// timer's STARTTIME and no time falls between them.
			long now = System.currentTimeMillis();
			// Every timer of the work order without an ENDTIME is closed, not just one.
			Criteria running = new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), state.get("WORKORDERID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("TechnicianTimer", "ENDTIME"), null, QueryConstants.EQUAL));
			DataObject timers = persistence.get("TechnicianTimer", running);
			for (Iterator<Row> it = timers.getRows("TechnicianTimer"); it.hasNext();) {
				Row timer = it.next();
				timer.set("ENDTIME", now);
				timers.updateRow(timer);
			}
			// An owner cleared to null only closes timers; a new timer opens only for a non-null
			// owner.
			if (state.get("OWNERID") != null) {
				Row timer = new Row("TechnicianTimer");
				timer.set("WORKORDERID", state.get("WORKORDERID"));
				timer.set("TECHNICIANID", state.get("OWNERID"));
				timer.set("STARTTIME", now);
				timers.addRow(timer);
			}
			persistence.update(timers);
		}
	}

	// A written additional field (ColumnAliases row) becomes a column the list views of its table can show;
	// a deleted one is dropped from them.
	public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
		for (ActionInfo action : dObj.getOperations()) {
			Row alias = action.getValue();
			if (!"ColumnAliases".equals(alias.getOriginalTableName())) {
				continue;
			}
			// Rows with index 3 take the deleted-row overload and never reach the add below.
			if (alias.getOperationIndex() == 3) {
				updateAdditionalFieldsInListview(alias);
				continue;
			}
			Criteria criteria = listColumn(alias.getString("TABLENAME"), alias.getString("COLUMNNAME"));
			// Adding only when no ListViewColumns row exists for the table and column pair keeps
			// repeated writes of the same alias from duplicating the column.
			if (!persistence.get(LIST_COLUMNS, criteria).containsTable(LIST_COLUMNS)) {
				DataObject listDO = persistence.constructDataObject();
				Row column = new Row(LIST_COLUMNS);
				column.set("TABLENAME", alias.get("TABLENAME"));
				column.set("COLUMNNAME", alias.get("COLUMNNAME"));
				listDO.addRow(column);
				persistence.add(listDO);
			}
		}
	}

	public void updateAdditionalFieldsInListview(Row deletedRow) throws Exception {
		Criteria criteria = listColumn(deletedRow.getString("TABLENAME"), deletedRow.getString("COLUMNNAME"));
		// The delete uses the same pair criteria, so every matching ListViewColumns row goes, and
		// nothing happens when none exists.
		if (persistence.get(LIST_COLUMNS, criteria).containsTable(LIST_COLUMNS)) {
			persistence.delete(criteria);
		}
	}

	private static Criteria listColumn(String tableName, String columnName) {
		return new Criteria(Column.getColumn(LIST_COLUMNS, "TABLENAME"), tableName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(LIST_COLUMNS, "COLUMNNAME"), columnName, QueryConstants.EQUAL));
	}

	// Add / update: (dObj, involvedTables, null, null, isScanThread, null); delete: (null, null, deletedRow,
	// operations, isScanThread, siteId).
	// Software compliance bookkeeping: the installation count of each (software, site) touched by a written
	// SoftwareInfo row is recounted, or, from a scan thread, only marked modified for a later calculation.
	public void updateModifiedDetails(DataObject dObj, List involvedTables, Row deletedRow, List operations,
			boolean isScanThread, Long siteId) throws Exception {
		// On the delete path the site comes from the caller's siteId instead of getSiteId, only
		// SoftwareInfo rows are counted, and dObj is never read.
		if (deletedRow != null) {
			if (SOFTWARE.equals(deletedRow.getOriginalTableName())) {
				updateCompliance(deletedRow.getLong("SOFTWAREID"), siteId, isScanThread);
			}
			return;
		}
		for (ActionInfo action : dObj.getOperations()) {
			Row row = action.getValue();
			if (!SOFTWARE.equals(row.getOriginalTableName())) {
				continue;
			}
			// The pair of the new SOFTWAREID and the site of the workstation's current location is
			// refreshed for every SoftwareInfo operation, whatever its index.
			updateCompliance(row.getLong("SOFTWAREID"), getSiteId(row.getLong("WORKSTATIONID")), isScanThread);
			Object oldSoftware = row.getOriginalValue("SOFTWAREID");
			Object oldWorkstation = row.getOriginalValue("WORKSTATIONID");
			// Example: a row moved from software 5 to 7 refreshes the pair for 7 above and the
			// pair for 5 with the old workstation's site here, so the old pair loses the
			// installation.
			if (row.getOperationIndex() == 2 && (!Objects.equals(oldSoftware, row.get("SOFTWAREID")) || !Objects.equals(oldWorkstation, row.get("WORKSTATIONID")))) {
				updateCompliance((Long) oldSoftware, getSiteId((Long) oldWorkstation), isScanThread);
			}
		}
	}

	private void updateCompliance(Long softwareId, Long siteId, boolean isScanThread) throws Exception {
		if (softwareId == null) {
			return;
		}
		Criteria pair = new Criteria(Column.getColumn(COMPLIANCE, "SOFTWAREID"), softwareId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(COMPLIANCE, "SITEID"), siteId, QueryConstants.EQUAL));
		DataObject dObj = persistence.get(COMPLIANCE, pair);
		Row row = dObj.getFirstRow(COMPLIANCE);
		// The first row for the (SOFTWAREID, SITEID) pair is reused, and a new one is added only
		// when none exists, so this path keeps at most one row per pair.
		if (row == null) {
			row = new Row(COMPLIANCE);
			row.set("SOFTWAREID", softwareId);
			row.set("SITEID", siteId);
			dObj.addRow(row);
		} else {
			dObj.updateRow(row);
		}
		// A scan thread only sets ISMODIFIED to true and leaves INSTALLATIONS as it was. Any other
		// caller recounts now and sets ISMODIFIED to false.
		row.set("ISMODIFIED", isScanThread);
		if (!isScanThread) {
			row.set("INSTALLATIONS", countInstallations(softwareId, siteId));
		}
		persistence.update(dObj);
	}

	// SoftwareInfo rows of the software on workstations of the site (no site: workstations without a location site).
	private int countInstallations(Long softwareId, Long siteId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(SOFTWARE));
		query.addSelectColumn(Column.getColumn(SOFTWARE, "SOFTWAREINFOID"));
		query.addJoin(new Join(SOFTWARE, "ResourceLocation", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(SOFTWARE, "SOFTWAREID"), softwareId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL)));
		DataObject dObj = persistence.get(query);
		// Math.max turns a negative size into 0 before it is stored as INSTALLATIONS.
		return Math.max(dObj.size(SOFTWARE), 0);
	}

	// A purchase request unlinked from its purchase order (PRPOAssociation row deleted) records that in its history.
	public void updatePurchaseRequestHistory(Row deletedRow) throws Exception {
		// Writes one history row per removed association, stamped now. For example, a deletedRow
		// with PRID 8 and POID 42 gives "Purchase order 42 disassociated" on request 8.
		DataObject history = persistence.constructDataObject();
		Row row = new Row("PurchaseRequestHistory");
		row.set("PRID", deletedRow.get("PRID"));
		row.set("OPERATION", "PO_DISASSOCIATED");
		row.set("DESCRIPTION", "Purchase order " + deletedRow.get("POID") + " disassociated");
		row.set("OPERATIONTIME", System.currentTimeMillis());
		history.addRow(row);
		persistence.add(history);
	}
}
