/*
 * Reads per-category additional-field limits through AdditionalFieldUtil.getConfig, keyed by the
 * category fixed at construction.
 */
package com.calvodex.servicedesk.additionalfields;

// Settings of one additional-field (UDF) category.
public class AdditionalFieldAgent {

	private final String category;

	public AdditionalFieldAgent(String category) {
		this.category = category;
	}

	// Most options a field of that type (e.g. "multi_select") may hold: setting 'max_options.<type>'; no limit when unset.
	public int getMaxOptionsAllowedToSelect(String fieldTypeName) throws Exception {
		Object limit = AdditionalFieldUtil.getConfig(category, "max_options." + fieldTypeName);
		// The stored value is trimmed before parsing, so " 5 " gives 5; a non-numeric value throws
		// NumberFormatException.
		return limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit.toString().trim());
	}
}
