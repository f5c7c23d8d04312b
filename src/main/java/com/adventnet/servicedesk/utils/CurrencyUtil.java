/*
 * Reads the base currency symbol from the GlobalConfig setting Currency / BaseCurrencySymbol; the
 * class holds no state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

// Currency settings.
public class CurrencyUtil {

	public CurrencyUtil() {
	}

	// Setting Currency / BaseCurrencySymbol of GlobalConfig.
	public String getBaseCurrencySymbol() throws Exception {
		// Both CATEGORY and PARAMETER must match, and getRow gives the matching row or null.
		Row row = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Currency", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BaseCurrencySymbol", QueryConstants.EQUAL))).getRow("GlobalConfig");
		// A missing setting raises IllegalStateException instead of returning null.
		if (row == null) {
			throw new IllegalStateException("The base currency is not set");
		}
		return row.getString("PARAMVALUE");
	}
}
