// Stand-in for the platform's query API: a table reference (name and optional alias) in a SelectQuery.
package com.adventnet.ds.query;

public class Table {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, null);
	}

	/** An aliased reference; rows fetched through it are keyed by the alias in the DataObject. */
	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	/** The alias, or the table name when the reference has no alias. */
	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public String toString() {
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
