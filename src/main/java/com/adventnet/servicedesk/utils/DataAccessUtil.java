/*
 * Every read and write of these utilities goes through this one shared instance, which resolves
 * the Persistence bean on each call and forwards to it. ResourcesUtil uses the same lookup through
 * the package-private persistence method.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

// Thin facade over the "Persistence" bean: reads, writes and new DataObjects.
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * No bean reference is kept, so the lookup runs on every call. A DataAccessException is
	 * rethrown as it is and any other failure is wrapped in one, so callers handle a single
	 * checked type.
	 */
	static Persistence persistence() throws DataAccessException {
		try {
			return (Persistence) BeanUtil.lookup("Persistence");
		} catch (DataAccessException de) {
			throw de;
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		}
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return persistence().get(query);
	}

	// A null criteria reads every row of the table.
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return persistence().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return persistence().add(dataObject);
	}

	// Writes every pending operation of the DataObject (new, changed and deleted rows).
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return persistence().update(dataObject);
	}

	// The table is the one the criteria's columns name.
	public void delete(Criteria criteria) throws DataAccessException {
		persistence().delete(criteria);
	}

	/**
	 * Returns an empty DataObject to fill with new rows and pass to add, as GlobalConfigUtil does.
	 */
	public DataObject constructDataObject() throws DataAccessException {
		return persistence().constructDataObject();
	}
}
