// Stand-in for the platform's persistence API: the DataObject implementation (rows per table, pending operations).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class WritableDataObject implements DataObject {

	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, List<Row>> rows = new LinkedHashMap<>();
	private final List<ActionInfo> operations = new ArrayList<>();

	public WritableDataObject() {
	}

	private List<Row> list(String tableName) {
		List<Row> l = rows.get(Row.upper(tableName));
		return l == null ? List.of() : l;
	}

	private List<Row> matching(String tableName, Criteria criteria) {
		List<Row> result = new ArrayList<>();
		for (Row r : list(tableName)) {
			if (matches(criteria, r)) {
				result.add(r);
			}
		}
		return result;
	}

	@Override
	public boolean containsTable(String tableName) {
		return !list(tableName).isEmpty();
	}

	@Override
	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) {
		List<Row> l = matching(tableName, criteria);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Row getFirstRow(String tableName) {
		List<Row> l = list(tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(list(tableName)).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return matching(tableName, criteria).iterator();
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) {
		Row r = getFirstRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public DataObject getDataObject(String tableName, Criteria criteria) {
		WritableDataObject d = new WritableDataObject();
		for (Row r : matching(tableName, criteria)) {
			d.putRow(r);
		}
		return d;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public int size(String tableName) {
		List<Row> l = list(tableName);
		return l.isEmpty() ? -1 : l.size();
	}

	@Override
	public List<String> getTableNames() {
		List<String> result = new ArrayList<>();
		for (String key : rows.keySet()) {
			result.add(names.get(key));
		}
		return result;
	}

	@Override
	public void addRow(Row row) {
		putRow(row);
		row.setOperationIndex(1);
		recordOperation(row);
	}

	@Override
	public void updateRow(Row row) {
		if (!holds(row)) {
			putRow(row);
		}
		if (row.getOperationIndex() != 1) {
			row.setOperationIndex(2);
		}
		recordOperation(row);
	}

	@Override
	public void deleteRow(Row row) {
		removeRow(row);
		if (row.getOperationIndex() == 1) {
			// Never written: dropping the pending insert is enough.
			operations.removeIf(a -> a.getValue() == row);
			return;
		}
		row.setOperationIndex(3);
		recordOperation(row);
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria) {
		for (Row r : matching(tableName, criteria)) {
			deleteRow(r);
		}
	}

	@Override
	public void set(String tableName, String columnName, Object value) {
		for (Row r : new ArrayList<>(list(tableName))) {
			r.set(columnName, value);
			updateRow(r);
		}
	}

	@Override
	public void merge(DataObject other) {
		WritableDataObject o = (WritableDataObject) other;
		for (List<Row> l : o.rows.values()) {
			for (Row r : l) {
				putRow(r);
			}
		}
		for (ActionInfo a : o.operations) {
			Row r = a.getValue();
			if (r.getOperationIndex() == 3) {
				removeRow(r);
			}
			recordOperation(r);
		}
	}

	@Override
	public Object clone() {
		WritableDataObject d = new WritableDataObject();
		Map<Row, Row> copies = new IdentityHashMap<>();
		for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
			List<Row> l = new ArrayList<>();
			for (Row r : e.getValue()) {
				Row c = r.copy();
				copies.put(r, c);
				l.add(c);
			}
			d.rows.put(e.getKey(), l);
			d.names.put(e.getKey(), names.get(e.getKey()));
		}
		for (ActionInfo a : operations) {
			Row c = copies.computeIfAbsent(a.getValue(), Row::copy);
			d.operations.add(new ActionInfo(c));
		}
		return d;
	}

	@Override
	public List<ActionInfo> getOperations() {
		return new ArrayList<>(operations);
	}

	@Override
	public Iterator<Row> getUpdatedRows(String tableName) {
		List<Row> result = new ArrayList<>();
		for (Row r : list(tableName)) {
			if (r.getOperationIndex() == 2) {
				result.add(r);
			}
		}
		return result.iterator();
	}

	/** Adds a fetched row (no operation recorded). */
	void addFetchedRow(Row row) {
		putRow(row);
	}

	/** Adds a deleted row to a delete notification: reachable only through its operation. */
	void addDeletedRow(Row row) {
		row.setOperationIndex(3);
		operations.add(new ActionInfo(row));
	}

	/** The notice of a write: copies of the written rows only, a deleted row reachable only through its operation. */
	WritableDataObject writtenCopy() {
		WritableDataObject d = new WritableDataObject();
		for (ActionInfo a : operations) {
			Row c = a.getValue().copy();
			if (c.getOperationIndex() == 3) {
				d.addDeletedRow(c);
			} else {
				d.putRow(c);
				d.operations.add(new ActionInfo(c));
			}
		}
		return d;
	}

	/** After a write: nothing pending, every row clean. */
	void markWritten() {
		for (List<Row> l : rows.values()) {
			for (Row r : l) {
				r.markClean();
			}
		}
		for (ActionInfo a : operations) {
			a.getValue().markClean();
		}
		operations.clear();
	}

	private boolean holds(Row row) {
		for (Row r : list(row.getTableName())) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}

	/** Adds the row, replacing a row of the same table with the same primary key. */
	private void putRow(Row row) {
		String key = Row.upper(row.getTableName());
		names.putIfAbsent(key, row.getTableName());
		List<Row> l = rows.computeIfAbsent(key, k -> new ArrayList<>());
		List<Object> pk = row.originalKey();
		for (int i = 0; i < l.size(); i++) {
			Row r = l.get(i);
			if (r == row) {
				return;
			}
			if (pk != null && !pk.contains(null) && pk.equals(r.originalKey())) {
				l.set(i, row);
				operations.removeIf(a -> a.getValue() == r);
				return;
			}
		}
		l.add(row);
	}

	private void removeRow(Row row) {
		String key = Row.upper(row.getTableName());
		List<Row> l = rows.get(key);
		if (l == null) {
			return;
		}
		List<Object> pk = row.originalKey();
		l.removeIf(r -> r == row || (pk != null && !pk.contains(null) && pk.equals(r.originalKey())));
		if (l.isEmpty()) {
			rows.remove(key);
			names.remove(key);
		}
	}

	/** Replaces the operation of the row or of its key; a pending delete stays when a row of its key is added. */
	private void recordOperation(Row row) {
		List<Object> pk = row.originalKey();
		operations.removeIf(a -> a.getValue() == row || (pk != null && !pk.contains(null)
				&& (row.getOperationIndex() != 1 || a.getValue().getOperationIndex() != 3)
				&& a.getValue().getTableName().equalsIgnoreCase(row.getTableName()) && pk.equals(a.getValue().originalKey())));
		operations.add(new ActionInfo(row));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DataObject{");
		String sep = "";
		for (Map.Entry<String, List<Row>> e : rows.entrySet()) {
			sb.append(sep).append(names.get(e.getKey())).append('=').append(e.getValue());
			sep = ", ";
		}
		return sb.append(", operations=").append(operations).append('}').toString();
	}

	// ---- in-memory evaluation of Criteria (same codes as the SQL) ----

	static boolean matches(Criteria c, Row row) {
		if (c == null) {
			return true;
		}
		if (c.isCombination()) {
			return c.isAnd() ? matches(c.getLeft(), row) && matches(c.getRight(), row)
					: matches(c.getLeft(), row) || matches(c.getRight(), row);
		}
		Object actual = row.get(c.getColumn().getColumnName());
		Object value = c.getValue();
		if (value instanceof DerivedColumn) {
			value = PersistenceImpl.getDefault().firstColumnValues(((DerivedColumn) value).getSubQuery()).toArray();
		} else if (value instanceof Column) {
			value = row.get(((Column) value).getColumnName());
		}
		boolean cs = c.isCaseSensitive();
		Object[] array = asArray(value);
		switch (c.getComparator()) {
		case QueryConstants.EQUAL:
			return array != null ? in(actual, array, cs) : equal(actual, value, cs);
		case QueryConstants.NOT_EQUAL:
			return array != null ? !in(actual, array, cs) : !equal(actual, value, cs);
		case QueryConstants.LIKE:
			return value == null ? actual == null : actual != null && likePattern(value.toString(), cs).matcher(actual.toString()).matches();
		case QueryConstants.IN:
			return in(actual, array != null ? array : new Object[] {value}, cs);
		case QueryConstants.NOT_IN:
			return !in(actual, array != null ? array : new Object[] {value}, cs);
		default:
			throw new IllegalArgumentException("Unsupported comparator " + c.getComparator());
		}
	}

	/** The elements of an array or collection value, null for a single value. */
	static Object[] asArray(Object value) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		if (value != null && value.getClass().isArray()) {
			Object[] result = new Object[Array.getLength(value)];
			for (int i = 0; i < result.length; i++) {
				result[i] = Array.get(value, i);
			}
			return result;
		}
		return null;
	}

	private static boolean in(Object actual, Object[] values, boolean cs) {
		for (Object v : values) {
			if (equal(actual, v, cs)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(Object a, Object b, boolean cs) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (a.getClass() == b.getClass() && !(a instanceof String)) {
			return Objects.equals(a, b);
		}
		return cs ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}

	private static Pattern likePattern(String pattern, boolean cs) {
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex.append(i == 0 ? "" : ".*").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL | (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}
}
