package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

// Loaded by name (Class.forName(...).newInstance()) for each persistence message; keep the public no-arg constructor.
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	public AeSdpBridgeImpl() {
	}

	@Override
	public void workOrderAssessment(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.workOrderAssessment");
	}

	@Override
	public void unmarkFCRStatus(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.unmarkFCRStatus");
	}

	@Override
	public void checkAndHandleInactiveFieldForWF(String fieldKey, DataObject dObj, String tableName, String idColumn, String nameColumn) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.checkAndHandleInactiveFieldForWF");
	}

	@Override
	public void deleteZiaNotification(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.deleteZiaNotification");
	}

	@Override
	public void updatePendingApprovalsCountCache(DataObject dObj) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.updatePendingApprovalsCountCache");
	}

	@Override
	public void updateGroupInfoAssessment(Long workOrderId) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.updateGroupInfoAssessment");
	}

	@Override
	public void checkAndHandleDeletedFieldForWF(String tableName, Row deletedRow) throws Exception {
		throw new UnsupportedOperationException("AeSdpBridgeImpl.checkAndHandleDeletedFieldForWF");
	}
}
