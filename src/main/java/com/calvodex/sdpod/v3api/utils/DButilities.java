/*
 * getInstance does not build a DButilities itself; it returns whatever the ApiInterface
 * implementation supplies, and the protected constructor lets that be a subclass.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.PersistenceImpl;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/**
 * Database helpers of the v3 API framework. getInstance() gives the product's implementation
 * (ApiInterface.getDBUtilitiesInstance()).
 */
public class DButilities {

	protected DButilities() {
	}

	public static DButilities getInstance() {
		return ApiInterfaceUtil.getApiInterfaceImpl().getDBUtilitiesInstance();
	}

	/**
	 * Runs an aggregate (COUNT) select query and returns the value of result column columnIndex
	 * (1-based) of its single row.
	 */
	public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
		// The query has one result column here (the count), so only columnIndex 1 is meaningful.
		if (columnIndex != 1) {
			throw new IllegalArgumentException("Only the first result column is a count: " + columnIndex);
		}
		// The Persistence bean is cast to PersistenceImpl, so a bean of another type fails with
		// ClassCastException. Its getCount result is returned as the count.
		return ((PersistenceImpl) BeanUtil.lookup("Persistence")).getCount(query);
	}
}
