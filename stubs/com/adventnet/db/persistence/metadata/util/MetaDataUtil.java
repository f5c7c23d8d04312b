// Stand-in for the platform's schema metadata: table definitions read from the H2 INFORMATION_SCHEMA.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceImpl;

import java.util.List;

public final class MetaDataUtil {

	private MetaDataUtil() {
	}

	/** The table's definition (name case-insensitive); an unknown table is a MetaDataException. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		List<String> key;
		try {
			key = PersistenceImpl.getDefault().getPrimaryKeyColumns(tableName);
		} catch (IllegalStateException e) {
			throw new MetaDataException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
		}
		if (key == null) {
			throw new MetaDataException("No table " + tableName);
		}
		return new TableDefinition(tableName, new PrimaryKeyDefinition(key));
	}
}
