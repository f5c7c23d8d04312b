/*
 * Reads additional-field settings and field categories straight from the UDF_Fields and
 * GlobalConfig tables on each call, with no caching. getCategoryInstance wraps a category in a new
 * AdditionalFieldAgent, which reads its limits back through getConfig.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.LinkedHashMap;
import java.util.Map;

// Helpers for additional-field (UDF) categories.
public class AdditionalFieldUtil {

	private AdditionalFieldUtil() {
	}

	public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
		return new AdditionalFieldAgent(category);
	}

	// Category of the additional field (UDF_Fields.CATEGORY); null when it has none or does not exist.
	public static String getCategoryName(Long fieldId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("UDF_Fields", new Criteria(Column.getColumn("UDF_Fields", "FIELD_ID"), fieldId, QueryConstants.EQUAL)).getRow("UDF_Fields");
		return row == null ? null : row.getString("CATEGORY");
	}

	// A category setting: GlobalConfig row (CATEGORY 'AdditionalFields:<category>', PARAMETER key); null when unset.
	public static Object getConfig(String category, String key) {
		// Category names are prefixed. For example, category "request" with key
		// "max_options.multi_select" matches CATEGORY "AdditionalFields:request".
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AdditionalFields:" + category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), key, QueryConstants.EQUAL));
		try {
			Row row = DataAccessUtil.getInstance().get("GlobalConfig", criteria).getRow("GlobalConfig");
			return row == null ? null : row.get("PARAMVALUE");
		} catch (DataAccessException ex) {
			// A DataAccessException is rethrown as an unchecked IllegalStateException, so
			// getConfig declares no checked exception.
			throw new IllegalStateException("cannot read setting " + key + " of category " + category, ex);
		}
	}

	// UDF table -> template table of the entity's fields, from setting 'template_tables.<entity>' ("UDFTABLE=TEMPLATETABLE;...").
	public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		Object value = getConfig(category, "template_tables." + entityName);
		if (value != null) {
			// Pairs are split on ";" and then on "=". For example, "A_UDF=A_TPL; B_UDF =
			// B_TPL;bad;x=y=z" maps A_UDF to A_TPL and B_UDF to B_TPL after trimming. It skips
			// "bad" and "x=y=z", which do not split into exactly two parts. A repeated UDF table
			// keeps its first position but takes the later value.
			for (String pair : value.toString().split(";")) {
				String[] tables = pair.split("=");
				if (tables.length == 2) {
					map.put(tables[0].trim(), tables[1].trim());
				}
			}
		}
		return map;
	}
}
