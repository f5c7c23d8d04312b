// Stand-in for the platform's query API: a column reference (table or alias + column, "*" = all columns).
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;
	private boolean distinct;
	private String function;

	/** tableAlias null with columnName "*" means every column of every table of the query. */
	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	/** The same column marked DISTINCT in a select list. */
	public Column distinct() {
		Column c = copy();
		c.distinct = true;
		return c;
	}

	/** COUNT over this column. */
	public Column count() {
		Column c = copy();
		c.function = "COUNT";
		return c;
	}

	private Column copy() {
		Column c = new Column(tableAlias, columnName);
		c.distinct = distinct;
		c.function = function;
		return c;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isDistinct() {
		return distinct;
	}

	/** Aggregate function name ("COUNT") or null. */
	public String getFunction() {
		return function;
	}

	@Override
	public String toString() {
		String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
		if (function != null) {
			name = function + "(" + name + ")";
		}
		return distinct ? "DISTINCT " + name : name;
	}
}
