// Stand-in for the platform's persistence engine: turns query objects into H2 SQL with '?' parameters.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SqlBuilder {

	/** One selected column of a query whose rows become DataObject rows. */
	static final class Item {
		final Table table;
		final String column;

		Item(Table table, String column) {
			this.table = table;
			this.column = column;
		}
	}

	/** The SQL of a select, its parameters and (for a DataObject fetch) what each result column is. */
	static final class Plan {
		final String sql;
		final List<Object> params;
		final List<Item> items;

		Plan(String sql, List<Object> params, List<Item> items) {
			this.sql = sql;
			this.params = params;
			this.items = items;
		}
	}

	private SqlBuilder() {
	}

	/** Identifiers are upper-cased and quoted: same names as unquoted DDL, and keywords such as VALUE still work. */
	static String q(String identifier) {
		return '"' + Row.upper(identifier).replace("\"", "\"\"") + '"';
	}

	/** A select whose result maps onto rows: '*' expanded, every involved table's primary key added. */
	static Plan forRows(SelectQuery query, PersistenceImpl db) throws DataAccessException {
		List<Table> tables = query.getTableList();
		List<Item> items = new ArrayList<>();
		boolean distinct = false;
		for (Column c : query.getSelectColumns()) {
			if (c.getFunction() != null) {
				throw new DataAccessException("Aggregate column " + c + " cannot become rows; use PersistenceImpl.getCount");
			}
			distinct |= c.isDistinct();
			if ("*".equals(c.getColumnName())) {
				for (Table t : tables) {
					if (c.getTableAlias() == null || t.getTableAlias().equalsIgnoreCase(c.getTableAlias())) {
						for (String col : meta(db, t).columns) {
							add(items, t, col);
						}
					}
				}
			} else {
				add(items, table(tables, c.getTableAlias(), query), Row.upper(c.getColumnName()));
			}
		}
		if (items.isEmpty()) {
			throw new DataAccessException("No select column in " + query);
		}
		Set<Table> involved = new LinkedHashSet<>();
		for (Item i : items) {
			involved.add(i.table);
		}
		for (Table t : involved) {
			for (String col : meta(db, t).primaryKey) {
				add(items, t, col);
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "");
		String sep = "";
		for (Item i : items) {
			sql.append(sep).append(q(i.table.getTableAlias())).append('.').append(q(i.column));
			sep = ", ";
		}
		List<Object> params = new ArrayList<>();
		appendTail(sql, query, params, true);
		return new Plan(sql.toString(), params, items);
	}

	/** The select as written (no expansion, no added keys): sub-selects and counts. */
	static String plain(SelectQuery query, List<Object> params, boolean withRange) {
		StringBuilder sql = new StringBuilder("SELECT ");
		String sep = "";
		boolean distinct = false;
		for (Column c : query.getSelectColumns()) {
			distinct |= c.isDistinct();
			sql.append(sep).append(c.getFunction() == null ? ref(c) : c.getFunction() + "(" + ref(c) + ")");
			sep = ", ";
		}
		if (distinct) {
			sql.insert("SELECT ".length(), "DISTINCT ");
		}
		appendTail(sql, query, params, withRange);
		return sql.toString();
	}

	/** FROM ... WHERE ... (used by counts). */
	static String fromWhere(SelectQuery query, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		sql.append(" FROM ").append(from(query));
		if (query.getCriteria() != null) {
			sql.append(" WHERE ");
			criteria(query.getCriteria(), sql, params);
		}
		return sql.toString();
	}

	private static void appendTail(StringBuilder sql, SelectQuery query, List<Object> params, boolean withRange) {
		sql.append(fromWhere(query, params));
		String sep = " ORDER BY ";
		for (SortColumn s : query.getSortColumns()) {
			sql.append(sep).append(ref(s.getColumn())).append(s.isAscending() ? " ASC" : " DESC");
			sep = ", ";
		}
		Range range = query.getRange();
		if (withRange && range != null) {
			if (range.getOffset() > 0) {
				sql.append(" OFFSET ? ROWS");
				params.add(range.getOffset());
			}
			if (range.getNumberOfRows() > 0) {
				sql.append(" FETCH NEXT ? ROWS ONLY");
				params.add(range.getNumberOfRows());
			}
		}
	}

	private static TableMeta meta(PersistenceImpl db, Table t) throws DataAccessException {
		TableMeta meta = db.meta(t.getTableName());
		if (meta == null) {
			throw new DataAccessException("Unknown table " + t.getTableName());
		}
		return meta;
	}

	private static void add(List<Item> items, Table t, String column) {
		for (Item i : items) {
			if (i.table == t && i.column.equals(column)) {
				return;
			}
		}
		items.add(new Item(t, column));
	}

	private static Table table(List<Table> tables, String name, SelectQuery query) {
		if (name == null) {
			return query.getBaseTable();
		}
		for (Table t : tables) {
			if (t.getTableAlias().equalsIgnoreCase(name)) {
				return t;
			}
		}
		for (Table t : tables) {
			if (t.getTableName().equalsIgnoreCase(name)) {
				return t;
			}
		}
		tables.add(new Table(name));
		return tables.get(tables.size() - 1);
	}

	private static String from(SelectQuery query) {
		StringBuilder sql = new StringBuilder(tableRef(query.getBaseTable()));
		List<Table> present = new ArrayList<>();
		present.add(query.getBaseTable());
		for (Join j : query.getJoins()) {
			Table base = j.getBaseTable();
			Table referenced = j.getReferencedTable();
			Table added = has(present, referenced) ? base : referenced;
			sql.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ").append(tableRef(added)).append(" ON ");
			String[] bc = j.getBaseColumns();
			String[] rc = j.getReferencedColumns();
			for (int i = 0; i < bc.length; i++) {
				sql.append(i == 0 ? "" : " AND ").append(q(base.getTableAlias())).append('.').append(q(bc[i])).append(" = ")
						.append(q(referenced.getTableAlias())).append('.').append(q(rc[i]));
			}
			present.add(added);
		}
		return sql.toString();
	}

	private static boolean has(List<Table> tables, Table table) {
		for (Table t : tables) {
			if (t.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
				return true;
			}
		}
		return false;
	}

	private static String tableRef(Table t) {
		return q(t.getTableName()) + " " + q(t.getTableAlias());
	}

	private static String ref(Column c) {
		if ("*".equals(c.getColumnName())) {
			return c.getTableAlias() == null ? "*" : q(c.getTableAlias()) + ".*";
		}
		return c.getTableAlias() == null ? q(c.getColumnName()) : q(c.getTableAlias()) + "." + q(c.getColumnName());
	}

	static void criteria(Criteria c, StringBuilder sql, List<Object> params) {
		if (c.isCombination()) {
			sql.append('(');
			criteria(c.getLeft(), sql, params);
			sql.append(c.isAnd() ? " AND " : " OR ");
			criteria(c.getRight(), sql, params);
			sql.append(')');
			return;
		}
		String col = ref(c.getColumn());
		Object value = c.getValue();
		int cmp = c.getComparator();
		boolean ci = !c.isCaseSensitive();
		if (value instanceof DerivedColumn) {
			boolean not = cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL;
			sql.append(col).append(not ? " NOT IN (" : " IN (").append(plain(((DerivedColumn) value).getSubQuery(), params, true)).append(')');
			return;
		}
		if (value instanceof Column) {
			sql.append(col).append(cmp == QueryConstants.NOT_EQUAL ? " <> " : " = ").append(ref((Column) value));
			return;
		}
		Object[] array = WritableDataObject.asArray(value);
		switch (cmp) {
		case QueryConstants.EQUAL:
		case QueryConstants.NOT_EQUAL:
			boolean not = cmp == QueryConstants.NOT_EQUAL;
			if (array != null) {
				in(col, array, not, ci, sql, params);
			} else if (value == null) {
				sql.append(col).append(not ? " IS NOT NULL" : " IS NULL");
			} else if (ci && value instanceof String) {
				sql.append("UPPER(").append(col).append(not ? ") <> UPPER(?)" : ") = UPPER(?)");
				params.add(value);
			} else {
				sql.append(col).append(not ? " <> ?" : " = ?");
				params.add(param(value));
			}
			return;
		case QueryConstants.LIKE:
			if (value == null) {
				sql.append(col).append(" IS NULL");
				return;
			}
			sql.append(ci ? "UPPER(" + col + ") LIKE UPPER(?)" : col + " LIKE ?").append(" ESCAPE '\\'");
			params.add(value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
			return;
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			in(col, array != null ? array : new Object[] {value}, cmp == QueryConstants.NOT_IN, ci, sql, params);
			return;
		// Only EQUAL, NOT_EQUAL, LIKE, IN and NOT_IN are turned into SQL here, so a criteria with
		// any other comparator (for example GREATER_THAN or LESS_THAN) fails with this exception
		// in this stub, whereas the platform's query engine also translates those comparators.
		default:
			throw new IllegalArgumentException("Unsupported comparator " + cmp + " in " + c);
		}
	}

	private static void in(String col, Object[] values, boolean not, boolean ci, StringBuilder sql, List<Object> params) {
		List<Object> present = new ArrayList<>();
		boolean hasNull = false;
		boolean allStrings = true;
		for (Object v : values) {
			if (v == null) {
				hasNull = true;
			} else {
				present.add(v);
				allStrings &= v instanceof String;
			}
		}
		if (present.isEmpty() && !hasNull) {
			sql.append(not ? "1=1" : "1=0");
			return;
		}
		boolean upper = ci && allStrings;
		sql.append('(');
		if (!present.isEmpty()) {
			sql.append(upper ? "UPPER(" + col + ")" : col).append(not ? " NOT IN (" : " IN (");
			for (int i = 0; i < present.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(upper ? "UPPER(?)" : "?");
				params.add(param(present.get(i)));
			}
			sql.append(')');
			if (hasNull) {
				sql.append(not ? " AND " : " OR ");
			}
		}
		if (hasNull) {
			sql.append(col).append(not ? " IS NOT NULL" : " IS NULL");
		}
		sql.append(')');
	}

	static Object param(Object value) {
		if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
				|| value instanceof Timestamp)) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof Character) {
			return value.toString();
		}
		return value;
	}
}
