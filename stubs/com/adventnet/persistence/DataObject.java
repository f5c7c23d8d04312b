// Stand-in for the platform's persistence API: rows grouped by table (or alias) with their pending operations.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

	/** True when at least one row of the table (or alias) is present; names are case-insensitive. */
	boolean containsTable(String tableName);

	/** First row of the table, null when absent. */
	Row getRow(String tableName);

	/** First row matching the criteria (evaluated in memory), null when none. */
	Row getRow(String tableName, Criteria criteria);

	Row getFirstRow(String tableName);

	/** The table's rows; empty when the table is absent. */
	Iterator<Row> getRows(String tableName);

	/** Rows matching the criteria (null = all), evaluated in memory. */
	Iterator<Row> getRows(String tableName, Criteria criteria);

	Object getFirstValue(String tableName, String columnName);

	Object getValue(String tableName, String columnName, Criteria criteria);

	/** A DataObject holding the matching rows of the table. */
	DataObject getDataObject(String tableName, Criteria criteria);

	boolean isEmpty();

	/** Row count of the table, -1 when absent. */
	int size(String tableName);

	/** Tables and aliases holding rows, as first spelled. */
	List<String> getTableNames();

	/** Adds a row to insert. */
	void addRow(Row row);

	/** Marks a changed row to update. */
	void updateRow(Row row);

	/** Removes the row and marks it to delete. */
	void deleteRow(Row row);

	/** Marks the matching rows (null criteria = all rows of the table) to delete. */
	void deleteRows(String tableName, Criteria criteria);

	/** Sets the column on every row of the table and marks them updated. */
	void set(String tableName, String columnName, Object value);

	/** Takes in the other's rows (replacing rows of the same primary key) and its pending operations. */
	void merge(DataObject other);

	/** Independent deep copy. */
	Object clone();

	/** Pending operations, in order. */
	List<ActionInfo> getOperations();

	/** Rows of the table marked updated. */
	Iterator<Row> getUpdatedRows(String tableName);
}
