/*
 * Constants for custom modules: the module kinds and the user-defined field types. Each field type
 * carries a display label, a field name and whether it offers choices, and getFieldType turns a
 * display label back into its type.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {

	// Kind of a custom module; ordinary modules are STANDARD.
	public enum CustomEntityType {
		STANDARD,
		CONFIGURATION,
		SUB_ENTITY,
		SUB_FORM
	}

	// User-defined field types, one per UI display type.
	public enum CustomFieldType {
		SINGLE_LINE("Single Line", "single_line", false),
		MULTI_LINE("Multi Line", "multi_line", false),
		NUMERIC("Numeric", "numeric", false),
		DECIMAL("Decimal", "decimal", false),
		DATE_TIME("Date/Time", "date_time", false),
		EMAIL("Email", "email", false),
		PHONE("Phone", "phone", false),
		URL("URL", "url", false),
		PICK_LIST("Pick List", "pick_list", true),
		RADIO("Radio", "radio", true),
		MULTI_SELECT("MultiSelect", "multi_select", true),
		CHECKBOX("CheckBox", "checkbox", true);

		/**
		 * Read only by getFieldType; no getter exposes it.
		 */
		private final String displayType;
		private final String fieldName;
		/**
		 * True only for PICK_LIST, RADIO, MULTI_SELECT and CHECKBOX, the types whose values come
		 * from a set of choices.
		 */
		private final boolean selectable;

		CustomFieldType(String displayType, String fieldName, boolean selectable) {
			this.displayType = displayType;
			this.fieldName = fieldName;
			this.selectable = selectable;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isSelectable() {
			return selectable;
		}

		// Display types match without regard to case ("Url" and "URL" are the same type); null when unknown.
		public static CustomFieldType getFieldType(String displayType) {
			if (displayType == null) {
				return null;
			}
			for (CustomFieldType type : values()) {
				// The first match in declaration order wins, and spacing must agree, so
				// "multiselect" finds MULTI_SELECT but "Multi Select" finds nothing.
				if (type.displayType.equalsIgnoreCase(displayType)) {
					return type;
				}
			}
			return null;
		}
	}
}
