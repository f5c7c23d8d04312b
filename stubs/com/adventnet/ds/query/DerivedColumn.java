// Stand-in for the platform's query API: a column whose values come from a sub-select (used as an IN value).
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery) {
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}

	@Override
	public String toString() {
		return getColumnName() + " IN (" + subQuery + ")";
	}
}
