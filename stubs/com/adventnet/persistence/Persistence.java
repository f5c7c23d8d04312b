// Stand-in for the platform's persistence API: the read/write persistence service.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public interface Persistence extends ReadOnlyPersistence {

	/** Writes every pending add / update / delete of the DataObject (same as update). */
	DataObject add(DataObject dataObject) throws DataAccessException;

	/** Writes every pending add / update / delete of the DataObject and returns it with nothing pending. */
	DataObject update(DataObject dataObject) throws DataAccessException;

	/** Deletes the rows matching the criteria, in the table of the criteria's column. */
	void delete(Criteria criteria) throws DataAccessException;

	DataObject constructDataObject();
}
