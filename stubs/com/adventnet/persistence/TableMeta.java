// Stand-in for the platform's persistence metadata: columns, types, keys of one H2 table (read from INFORMATION_SCHEMA).
package com.adventnet.persistence;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class TableMeta {

	final String name;
	final List<String> columns;
	final Map<String, String> types;
	final List<String> primaryKey;
	final Set<String> identityKeys;
	final Set<String> parents;

	TableMeta(String name, List<String> columns, Map<String, String> types, List<String> primaryKey,
			Set<String> identityKeys, Set<String> parents) {
		this.name = name;
		this.columns = List.copyOf(columns);
		this.types = Map.copyOf(types);
		this.primaryKey = List.copyOf(primaryKey);
		this.identityKeys = Set.copyOf(identityKeys);
		this.parents = Set.copyOf(parents);
	}

	/** The value converted to the Java type H2 returns for the column (BIGINT -> Long ...). */
	Object convert(String column, Object value) {
		String type = types.get(column);
		if (value == null || type == null) {
			return value;
		}
		try {
			switch (type) {
			case "BIGINT":
				return value instanceof Long ? value : value instanceof Number ? (Object) ((Number) value).longValue()
						: value instanceof String ? (Object) Long.valueOf(((String) value).trim()) : value;
			case "INTEGER":
			case "SMALLINT":
			case "TINYINT":
				return value instanceof Integer ? value : value instanceof Number ? (Object) ((Number) value).intValue()
						: value instanceof String ? (Object) Integer.valueOf(((String) value).trim()) : value;
			case "DOUBLE PRECISION":
			case "FLOAT":
				return value instanceof Double ? value : value instanceof Number ? (Object) ((Number) value).doubleValue()
						: value instanceof String ? (Object) Double.valueOf(((String) value).trim()) : value;
			case "BOOLEAN":
				return value instanceof String ? (Object) Boolean.valueOf(((String) value).trim()) : value;
			case "CHARACTER VARYING":
			case "CHARACTER":
			case "CHARACTER LARGE OBJECT":
				return value instanceof Number || value instanceof Boolean ? value.toString() : value;
			default:
				return value;
			}
		} catch (NumberFormatException e) {
			// Left as given: the database reports the mismatch on write.
			return value;
		}
	}
}
