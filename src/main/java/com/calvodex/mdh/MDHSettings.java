/*
 * Singleton answering help-desk questions from the HelpDesk table. helpdeskRow picks the row to
 * read: the explicit id, else the thread's id from MDHThreadLocal, else the ISDEFAULT row. The
 * type, owner and retirement checks read columns from that row. updateHelpdeskCriteria narrows a
 * query to one help desk only when the MDH module is enabled, and data access failures surface as
 * IllegalStateException.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	private MDHSettings() {
	}

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	// HelpDesk row of the id; a null id means the thread's help desk, or the default one when none is set.
	private Row helpdeskRow(Long helpdeskId) {
		Long id = helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk();
		// With no id anywhere, the row flagged ISDEFAULT is chosen, so code running without a
		// thread help desk still reads a row.
		Criteria criteria = id != null ? new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), id, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn("HelpDesk", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		try {
			// Callers treat a null row as no matching help desk.
			return DataAccessUtil.getInstance().get("HelpDesk", criteria).getRow("HelpDesk");
		} catch (DataAccessException ex) {
			throw new IllegalStateException("cannot read help desk " + id, ex);
		}
	}

	// Several helpdesks are a licensed edition feature: answered by the licence.
	public boolean isMDHSetup() {
		return com.adventnet.tools.prevalent.Wield.getInstance().isModuleEnabled("MDH");
	}

	// Id of the help desk marked ISDEFAULT.
	public Long getDefaultHelpdeskId() {
		try {
			Row row = DataAccessUtil.getInstance().get("HelpDesk", new Criteria(Column.getColumn("HelpDesk", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)).getRow("HelpDesk");
			return row == null ? null : row.getLong("HELPDESKID");
		} catch (DataAccessException ex) {
			throw new IllegalStateException("cannot read the default help desk", ex);
		}
	}

	// The current help desk is an IT one (others manage non-IT services).
	public boolean isITHelpdesk() {
		Row row = helpdeskRow(null);
		// The match is case-sensitive, so a HELPDESKTYPE of "it" or a missing row gives false.
		return row != null && "IT".equals(row.get("HELPDESKTYPE"));
	}

	// Short name of the current help desk's portal.
	public String getPortalShortNameForHelpdesk() throws Exception {
		Row row = helpdeskRow(null);
		if (row == null) {
			throw new IllegalStateException("no help desk " + MDHThreadLocal.getHelpdesk());
		}
		return (String) row.get("SHORTNAME");
	}

	// The signed-in user owns the current help desk.
	public boolean isPortalOwner() {
		Credential credential = AuthUtil.getUserCredential();
		Row row = helpdeskRow(null);
		// False when nobody is signed in, the help desk row is missing or the credential has no
		// user id.
		return credential != null && row != null && credential.getUserId() != null
				&& credential.getUserId().equals(row.get("OWNERID"));
	}

	// A retired help desk is kept read-only; an unknown id is not retired.
	public boolean isRetiredHelpdesk(Long helpdeskId) {
		Row row = helpdeskRow(helpdeskId);
		// Comparing through Boolean.TRUE makes a null ISRETIRED column count as not retired.
		return row != null && Boolean.TRUE.equals(row.get("ISRETIRED"));
	}

	// With several help desks the rows of the query's base table are limited to the current one; a single help desk owns every row.
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		if (!isMDHSetup()) {
			return;
		}
		// The first table of the query is taken as its base table, which must have a HELPDESKID
		// column.
		String table = query.getTableList().get(0).getTableName();
		Long helpdeskId = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : getDefaultHelpdeskId();
		Criteria criteria = new Criteria(Column.getColumn(table, "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		// Existing criteria are kept and ANDed: a query already filtered by c becomes c AND
		// HELPDESKID = 3 when the thread's help desk is 3.
		query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
	}
}
