// Stand-in for the platform's query API: the SelectQuery implementation (SQL is made by the persistence stand-in).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table baseTable) {
		if (baseTable == null) {
			throw new IllegalArgumentException("SelectQuery needs a base table");
		}
		this.baseTable = baseTable;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	/** Ignored when both of its tables are already in the query. */
	@Override
	public void addJoin(Join join) {
		ArrayList<Table> tables = getTableList();
		if (contains(tables, join.getBaseTable()) && contains(tables, join.getReferencedTable())) {
			return;
		}
		joins.add(join);
	}

	private static boolean contains(List<Table> tables, Table table) {
		for (Table t : tables) {
			if (t.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public ArrayList<Table> getTableList() {
		ArrayList<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join j : joins) {
			// A join whose referenced table is already present brings in its base table instead.
			tables.add(contains(tables, j.getReferencedTable()) ? j.getBaseTable() : j.getReferencedTable());
		}
		return tables;
	}

	@Override
	public Table getBaseTable() {
		return baseTable;
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<>(joins);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public String toString() {
		return "SELECT " + selectColumns + " FROM " + getTableList() + " WHERE " + criteria
				+ (range == null ? "" : " " + range);
	}
}
