/*
 * Singleton whose getters each map a name or id to one Long column through firstLong, running a
 * fresh equality query per call with no caching.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

// Asset lookups shared by the modules: states, cost factors, regions.
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	private CommonAssetUtil() {
	}

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	// RESOURCESTATEID of a state name such as "In Use".
	public Long getAssetStateId(String stateName) throws Exception {
		// The name must equal STATEDESC as stored; an unknown name returns null.
		return firstLong("ResourceState", "STATEDESC", stateName, "RESOURCESTATEID");
	}

	public Long getCostFactorId(String factorName) throws Exception {
		return firstLong("ResourceCostFactor", "NAME", factorName, "RESOURCECOSTFACTORID");
	}

	/**
	 * Returns valueColumn of the first matching row cast to Long, or null when nothing matches.
	 * With duplicate keys, the first row returned wins.
	 */
	private static Long firstLong(String table, String keyColumn, Object key, String valueColumn) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		return dObj.containsTable(table) ? (Long) dObj.getFirstRow(table).get(valueColumn) : null;
	}

	// SiteDefinition.REGIONID of the site; null when the site has no region.
	public Long getRegionID(Long siteId) throws Exception {
		// The result is null both for a missing site and for a site without a region.
		return firstLong("SiteDefinition", "SITEID", siteId, "REGIONID");
	}
}
