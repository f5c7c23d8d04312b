// Stand-in for the platform's schema metadata: the definition of a table (only its primary key is used).
package com.adventnet.db.persistence.metadata;

public class TableDefinition {

	private final String tableName;
	private final PrimaryKeyDefinition primaryKey;

	public TableDefinition(String tableName, PrimaryKeyDefinition primaryKey) {
		this.tableName = tableName;
		this.primaryKey = primaryKey;
	}

	public String getTableName() {
		return tableName;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}
}
