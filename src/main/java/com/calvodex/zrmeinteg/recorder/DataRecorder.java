/*
 * Gives callers one shared recorder through getInstance, to notify after database writes.
 * recordModifiedZRData only logs at FINE: it names the deleted row's table, or the operation code
 * and every table of the data object.
 */
package com.calvodex.zrmeinteg.recorder;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

// Records changed data for the reporting integration's sync. No integration is connected here,
// so each change is written to this class's log only.
public class DataRecorder {

	private static final Logger LOGGER = Logger.getLogger(DataRecorder.class.getName());

	private static final DataRecorder INSTANCE = new DataRecorder();

	private DataRecorder() {
	}

	public static DataRecorder getInstance() {
		return INSTANCE;
	}

	// (dObj, null, OPERATION_UPDATE) after an add or update; (dObj, row, OPERATION_DELETE) per deleted row.
	public void recordModifiedZRData(DataObject dObj, Row deletedRow, int operation) throws Exception {
		// When FINE is off the arguments are never read, so a null dObj causes no error then.
		if (!LOGGER.isLoggable(Level.FINE)) {
			return;
		}
		if (operation == ZRMEHandlerConstant.OPERATION_DELETE && deletedRow != null) {
			LOGGER.log(Level.FINE, "Deleted row of {0} recorded", deletedRow.getOriginalTableName());
		} else {
			// Any non-delete code, and a delete without a row, take this branch; this branch needs
			// a non-null dObj.
			LOGGER.log(Level.FINE, "Operation {0} on tables {1} recorded", new Object[] { operation, dObj.getTableNames() });
		}
	}
}
