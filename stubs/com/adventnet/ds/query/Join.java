// Stand-in for the platform's query API: a join of a new table to a table (or alias) already in the query.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	/** baseTable.baseColumns[i] = referencedTable.referencedColumns[i]; joinType 1 = LEFT OUTER, 2 = INNER. */
	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
	}

	/** Same with Table references, so that either side may carry an alias. */
	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
			throw new IllegalArgumentException("Unknown join type " + joinType);
		}
		if (baseColumns.length != referencedColumns.length || baseColumns.length == 0) {
			throw new IllegalArgumentException("Join columns do not pair up: " + baseTable + " -> " + referencedTable);
		}
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns.clone();
		this.referencedColumns = referencedColumns.clone();
		this.joinType = joinType;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String[] getBaseColumns() {
		return baseColumns.clone();
	}

	public String[] getReferencedColumns() {
		return referencedColumns.clone();
	}

	public int getJoinType() {
		return joinType;
	}
}
