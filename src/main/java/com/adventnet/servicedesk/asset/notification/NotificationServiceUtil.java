package com.adventnet.servicedesk.asset.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;

// Does the work behind the persistence notifications: compliance, purchase-request history, list views, timers.
public class NotificationServiceUtil {

	private static final NotificationServiceUtil INSTANCE = new NotificationServiceUtil();

	private Persistence persistence;

	private NotificationServiceUtil() {
	}

	public static NotificationServiceUtil getInstance() {
		return INSTANCE;
	}

	public void setPersistenceObject(Persistence persistence) {
		this.persistence = persistence;
	}

	public Long getSiteId(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.getSiteId");
	}

	public void techTimerUpdate(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.techTimerUpdate");
	}

	public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.updateAdditionalFieldsInListview");
	}

	public void updateAdditionalFieldsInListview(Row deletedRow) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.updateAdditionalFieldsInListview");
	}

	// Add / update: (dObj, involvedTables, null, null, isScanThread, null); delete: (null, null, deletedRow,
	// operations, isScanThread, siteId).
	public void updateModifiedDetails(DataObject dObj, List involvedTables, Row deletedRow, List operations,
			boolean isScanThread, Long siteId) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.updateModifiedDetails");
	}

	public void updatePurchaseRequestHistory(Row deletedRow) throws Exception {
		throw new UnsupportedOperationException("NotificationServiceUtil.updatePurchaseRequestHistory");
	}
}
