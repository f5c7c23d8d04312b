// Stand-in for the platform's persistence API: one table row with its values as fetched and its pending operation.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {

	private final String tableName;
	private final String alias;
	private final TableMeta meta;
	private final List<String> columns;
	private final Map<String, Object> values = new HashMap<>();
	private Map<String, Object> originals;
	private final Set<String> dirty = new LinkedHashSet<>();
	private int operationIndex;

	/** A new row; every generated column (identity column, key or not) gets its value at once. */
	public Row(String tableName) {
		this(tableName, tableName, PersistenceImpl.metaOrNull(tableName));
		if (meta != null) {
			for (String key : meta.identityKeys) {
				values.put(key, PersistenceImpl.getDefault().nextId());
				dirty.add(key);
			}
		}
	}

	Row(String tableName, String alias, TableMeta meta) {
		this.tableName = tableName;
		this.alias = alias == null ? tableName : alias;
		this.meta = meta;
		this.columns = meta == null ? new ArrayList<>() : meta.columns;
	}

	static String upper(String name) {
		return name.toUpperCase(Locale.ROOT);
	}

	/** Value of the column (case-insensitive name), null when unset. */
	public Object get(String columnName) {
		return values.get(upper(columnName));
	}

	/** Value by 1-based position in the table's column-definition order. */
	public Object get(int columnIndex) {
		return values.get(columns.get(columnIndex - 1));
	}

	public Long getLong(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public String getString(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v instanceof Boolean ? (Boolean) v : v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0)
				: Boolean.valueOf(v.toString().trim());
	}

	/** Sets the column; the value is converted to the column's type (e.g. an Integer into a BIGINT column becomes a Long). */
	public void set(String columnName, Object value) {
		String col = upper(columnName);
		if (meta != null && !meta.types.containsKey(col)) {
			throw new IllegalArgumentException("Table " + tableName + " has no column " + columnName);
		}
		if (meta == null && !columns.contains(col)) {
			columns.add(col);
		}
		values.put(col, meta == null ? value : meta.convert(col, value));
		dirty.add(col);
	}

	/** The value as fetched from the database, before any set (the current value for a row never fetched). */
	public Object getOriginalValue(String columnName) {
		String col = upper(columnName);
		return originals == null ? values.get(col) : originals.get(col);
	}

	/** 1 = to insert / inserted, 2 = updated, 3 = deleted, 0 = none. */
	public int getOperationIndex() {
		return operationIndex;
	}

	/** The alias the row is known by in its DataObject (the table name when there is no alias). */
	public String getTableName() {
		return alias;
	}

	/** The real table name. */
	public String getOriginalTableName() {
		return tableName;
	}

	/** Column names (upper case) in definition order. */
	public List<String> getColumns() {
		return new ArrayList<>(columns);
	}

	void setOperationIndex(int operationIndex) {
		this.operationIndex = operationIndex;
	}

	TableMeta meta() {
		return meta;
	}

	/** Column values as set or fetched (upper-case names). */
	Map<String, Object> values() {
		return values;
	}

	Set<String> dirtyColumns() {
		return dirty;
	}

	/** Loads a fetched value (no change recorded). */
	void load(String column, Object value) {
		values.put(column, value);
	}

	/** After a fetch or a write: current values become the original ones, nothing pending. */
	void markClean() {
		originals = new HashMap<>(values);
		dirty.clear();
		operationIndex = 0;
	}

	/** Primary-key values as fetched (current values for a new row); null when the table has no key. */
	List<Object> originalKey() {
		if (meta == null || meta.primaryKey.isEmpty()) {
			return null;
		}
		List<Object> key = new ArrayList<>();
		for (String col : meta.primaryKey) {
			key.add(originals != null && originals.containsKey(col) ? originals.get(col) : values.get(col));
		}
		return key;
	}

	Row copy() {
		Row r = new Row(tableName, alias, meta);
		if (meta == null) {
			r.columns.addAll(columns);
		}
		r.values.putAll(values);
		r.originals = originals == null ? null : new HashMap<>(originals);
		r.dirty.addAll(dirty);
		r.operationIndex = operationIndex;
		return r;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(alias.equals(tableName) ? tableName : tableName + " " + alias).append('{');
		String sep = "";
		for (String col : columns) {
			if (values.containsKey(col)) {
				sb.append(sep).append(col).append('=').append(values.get(col));
				sep = ", ";
			}
		}
		return sb.append('}').toString();
	}
}
