/*
 * Singleton that reads the whole ResourceState table on each call and answers from it, either as
 * JSON for the views or as single boolean settings of one state. Nothing is cached, so every
 * getter sees the current rows.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.json.JSONArray;
import org.json.JSONObject;

// Configured resource states and their settings.
public class ResourceStateInfoUtil {

	private static final ResourceStateInfoUtil INSTANCE = new ResourceStateInfoUtil();

	private ResourceStateInfoUtil() {
	}

	public static ResourceStateInfoUtil getInstance() {
		return INSTANCE;
	}

	// All ResourceState rows.
	public DataObject getAllResourceStateDO() throws Exception {
		// A null criteria fetches every row.
		return DataAccessUtil.getInstance().get("ResourceState", (Criteria) null);
	}

	// All states for the views.
	public JSONArray getAllResourceStatesAsJSON() throws Exception {
		JSONArray states = new JSONArray();
		java.util.Iterator<Row> it = getAllResourceStateDO().getRows("ResourceState");
		while (it.hasNext()) {
			states.put(toJSON(it.next()));
		}
		return states;
	}

	// State settings keyed by lower-case column name, e.g. "maintainownership".
	public JSONObject getResourceStateDetails(Long stateId) throws Exception {
		// The whole table is fetched and the row is picked in memory; an unknown id gives an empty
		// JSONObject.
		Row row = getAllResourceStateDO().getRow("ResourceState",
				new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
		return row == null ? new JSONObject() : toJSON(row);
	}

	private static JSONObject toJSON(Row row) {
		JSONObject state = new JSONObject();
		for (String column : row.getColumns()) {
			// Keys are lower-cased with the English locale, so "ISSCANENABLED" becomes
			// "isscanenabled" under any default locale. Null values are stored as JSONObject.NULL
			// because putting a Java null would drop the key.
			state.put(column.toLowerCase(java.util.Locale.ENGLISH), row.get(column) == null ? JSONObject.NULL : row.get(column));
		}
		return state;
	}

	public boolean isOwnershipEnabled(Long stateId) throws Exception {
		return stateFlag(stateId, "MAINTAINOWNERSHIP");
	}

	public boolean isOwnershipMandatory(Long stateId) throws Exception {
		return stateFlag(stateId, "ISOWNERSHIPMANDATORY");
	}

	public boolean isScanEnabled(Long stateId) throws Exception {
		return stateFlag(stateId, "ISSCANENABLED");
	}

	// A boolean column of the state's row; false for an unknown state.
	private boolean stateFlag(Long stateId, String column) throws Exception {
		Row row = getAllResourceStateDO().getRow("ResourceState",
				new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
		// Only a Boolean TRUE counts; a null column or an unknown state gives false.
		return row != null && Boolean.TRUE.equals(row.get(column));
	}
}
