/*
 * Declares hooks that take the DataObject being processed, a work order id, or a table name with a
 * deleted row. The inactive-field hook also takes the field key and the table's id and name
 * columns. Only the signatures are fixed here, and every hook may throw.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

// Bridge from the asset / persistence layer into the help-desk (request, change, workflow) logic.
public interface AeSdpBridgeInterface {

	void workOrderAssessment(DataObject dObj) throws Exception;

	void unmarkFCRStatus(DataObject dObj) throws Exception;

	void checkAndHandleInactiveFieldForWF(String fieldKey, DataObject dObj, String tableName, String idColumn, String nameColumn) throws Exception;

	void deleteZiaNotification(DataObject dObj) throws Exception;

	void updatePendingApprovalsCountCache(DataObject dObj) throws Exception;

	void updateGroupInfoAssessment(Long workOrderId) throws Exception;

	void checkAndHandleDeletedFieldForWF(String tableName, Row deletedRow) throws Exception;
}
