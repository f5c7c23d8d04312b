// Stand-in for the platform's schema metadata: the primary key of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList) {
		this.columnList = new ArrayList<>(columnList);
	}

	/** Key column names (upper case), in key order. */
	public List<String> getColumnList() {
		return new ArrayList<>(columnList);
	}
}
