// Stand-in for the platform's query API: a SELECT built from a base table, joins, columns, criteria, range, sort.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	/** Ignored when both of its tables are already in the query. */
	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);

	void addSortColumn(SortColumn sortColumn);

	/** Base table then joined tables, in join order. */
	ArrayList<Table> getTableList();

	Table getBaseTable();

	List<Column> getSelectColumns();

	List<Join> getJoins();

	List<SortColumn> getSortColumns();

	Range getRange();
}
