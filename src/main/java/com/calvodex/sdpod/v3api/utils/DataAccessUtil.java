/*
 * Single shared forwarder: each method calls the same-named method on the product DataAccessUtil
 * singleton, fetched afresh on every call. It returns that method's result or lets its exception
 * propagate unchanged, and this class keeps no state of its own.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

/**
 * Persistence access of the v3 API framework; hands every call to the product's
 * com.adventnet.servicedesk.utils.DataAccessUtil.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The table name and criteria go to the delegate untouched; no query is built here.
	 */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject update(DataObject dataObject) throws Exception {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dataObject);
	}
}
