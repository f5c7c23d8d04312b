/*
 * Reads and updates asset loan and lease records through DataAccessUtil. An active loan is a
 * LoanResources row of the resource whose ISRETURNED is false, and getActiveLoanId and
 * returnLoanedAsset both find it with the shared activeLoanCriteria. A loan therefore stops being
 * active once returnLoanedAsset has set ISRETURNED. handleLoanChange works one resource at a time
 * on ResourceLease and the open ResourceOwnerHistory row, and writes both in a single update.
 */
package com.calvodex.servicedesk.asset.loan.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AssetLoanUtil {

	/**
	 * Eager singleton with no fields, so every caller shares the one instance.
	 */
	private static final AssetLoanUtil INSTANCE = new AssetLoanUtil();

	private AssetLoanUtil() {
	}

	public static AssetLoanUtil getInstance() {
		return INSTANCE;
	}

	// Loan of the resource not yet returned, null when none.
	public Long getActiveLoanId(Long resourceId) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("LoanResources", activeLoanCriteria(resourceId));
		// When several unreturned rows match, only the first row's LOANID is returned. An empty
		// result has no LoanResources table, which gives null.
		return dObj.containsTable("LoanResources") ? (Long) dObj.getFirstRow("LoanResources").get("LOANID") : null;
	}

	// Records the return of the active loan (time, user, comment); the state change itself is the caller's.
	public void returnLoanedAsset(Long resourceId, Long stateId, Long time, Long userId, String comment) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("LoanResources", activeLoanCriteria(resourceId));
		// With no active loan, nothing is written and no error is raised.
		if (dObj.containsTable("LoanResources")) {
			Row row = dObj.getFirstRow("LoanResources");
			row.set("ISRETURNED", Boolean.TRUE);
			row.set("RETURNEDTIME", time);
			row.set("RETURNEDBY", userId);
			row.set("RETURNCOMMENTS", comment);
			// updateRow only marks the row as changed inside the DataObject; the update call that
			// follows writes it.
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
	}

	private static Criteria activeLoanCriteria(Long resourceId) {
		// Both conditions must hold, so a row already marked returned never matches.
		return new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), Boolean.FALSE, QueryConstants.EQUAL));
	}

	public void handleLoanChange(Long[] resourceIds, Long stateId, String userId, String deptId, String siteId, boolean isLease,
			Long leaseStart, Long leaseEnd, Long techUserId, String comment, long timeMillis, boolean flag) throws Exception {
		// Owner and state stay as they are: only the lease period (ResourceLease) and the lease mark of the
		// open owner-history row change.
		for (Long resourceId : resourceIds) {
			DataObject dObj = DataAccessUtil.getInstance().get("ResourceLease", new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			// Ending the lease removes every ResourceLease row of the resource; when none exists,
			// the delete changes nothing.
			if (!isLease) {
				dObj.deleteRows("ResourceLease", null);
			} else if (dObj.containsTable("ResourceLease")) {
				// An existing lease is changed in place, so this path never adds a second lease
				// row.
				dObj.set("ResourceLease", "STARTTIME", leaseStart);
				dObj.set("ResourceLease", "ENDTIME", leaseEnd);
			} else {
				Row lease = new Row("ResourceLease");
				lease.set("RESOURCEID", resourceId);
				lease.set("STARTTIME", leaseStart);
				lease.set("ENDTIME", leaseEnd);
				dObj.addRow(lease);
			}
			// ENDTIME null selects the owner-history period that is still open.
			DataObject hist = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
			if (hist.containsTable("ResourceOwnerHistory")) {
				hist.set("ResourceOwnerHistory", "ISLEASED", Boolean.valueOf(isLease));
				// Merging brings the history change into dObj, so the single update below writes
				// the lease and the history mark together.
				dObj.merge(hist);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
	}
}
