// Stand-in for the platform's persistence API: the read side of the persistence service.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface ReadOnlyPersistence {

	/** One row per primary key of every table (or alias) whose columns are selected. */
	DataObject get(SelectQuery query) throws DataAccessException;

	/** All columns of the table's rows matching the criteria (null = all rows). */
	DataObject get(String tableName, Criteria criteria) throws DataAccessException;
}
