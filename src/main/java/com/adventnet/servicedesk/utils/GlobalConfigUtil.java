/*
 * Reads and upserts single GlobalConfig settings. fetch builds the CATEGORY and PARAMETER
 * criteria, the getter returns the first matching PARAMVALUE, and the updater either edits that
 * row or inserts a new one.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

// Settings kept in the GlobalConfig table, one PARAMVALUE per (CATEGORY, PARAMETER).
public class GlobalConfigUtil {

	private static final String TABLE = "GlobalConfig";

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	private GlobalConfigUtil() {
	}

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Both columns must match, and the result holds every matching row.
	 */
	private DataObject fetch(String category, String parameter) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(TABLE, "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(TABLE, criteria);
	}

	// The stored value, or null when the setting is absent.
	public String getGlobalConfigValue(String category, String parameter) throws DataAccessException {
		DataObject dObj = fetch(category, parameter);
		// A null DataObject, or one without GlobalConfig rows, means the setting does not exist.
		if (dObj == null || !dObj.containsTable(TABLE)) {
			return null;
		}
		// When rows are duplicated, only the first one's value is returned.
		return (String) dObj.getFirstRow(TABLE).get("PARAMVALUE");
	}

	// Note the argument order: parameter first, then category. Adds the setting when absent.
	public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
		// Example: (IS_GUEST_ACCOUNT_PASSWORD_CHANGED, SECURITY, true) rewrites the existing row's
		// PARAMVALUE, or adds a new SECURITY row when none exists; only the first of duplicate
		// rows is changed.
		DataObject dObj = fetch(category, parameter);
		if (dObj != null && dObj.containsTable(TABLE)) {
			Row row = dObj.getFirstRow(TABLE);
			row.set("PARAMVALUE", value);
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		} else {
			DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row(TABLE);
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			newDO.addRow(row);
			DataAccessUtil.getInstance().add(newDO);
		}
	}
}
