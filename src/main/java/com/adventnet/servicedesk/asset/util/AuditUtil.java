/*
 * Finds an asset's most recent audit by reading all of its AuditHistory rows and keeping the
 * largest AUDITID. It then reloads that single audit joined with any AuditFailureInfo row. One
 * shared, stateless instance is handed out through getInstance.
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
import java.util.Iterator;

// Scan / audit history of assets.
public class AuditUtil {

	/**
	 * Eager singleton; the private constructor below keeps it the only instance.
	 */
	private static final AuditUtil INSTANCE = new AuditUtil();

	private AuditUtil() {
	}

	public static AuditUtil getInstance() {
		return INSTANCE;
	}

	// Last audit record of the asset with its AuditFailureInfo row when it failed; null when never audited.
	public DataObject getLastAuditHistory(Long assetId) throws Exception {
		DataAccessUtil dau = DataAccessUtil.getInstance();
		// Every audit row of the asset is loaded only to find the largest id, so the cost grows
		// with the length of its history.
		Iterator rows = dau.get("AuditHistory", new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), assetId, QueryConstants.EQUAL)).getRows("AuditHistory");
		Long last = null;
		while (rows.hasNext()) {
			Long id = (Long) ((Row) rows.next()).get("AUDITID");
			// The largest id is treated as the last audit, e.g. ids 7, 12 and 9 leave 12.
			last = last == null || id > last ? id : last;
		}
		if (last == null) {
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
		// A LEFT join, so an audit with no failure row is still returned and only the AuditHistory
		// part is filled.
		sq.addJoin(new Join("AuditHistory", "AuditFailureInfo", new String[] { "AUDITID" }, new String[] { "AUDITID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AuditHistory", "*"));
		sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "AUDITID"), last, QueryConstants.EQUAL));
		return dau.get(sq);
	}
}
