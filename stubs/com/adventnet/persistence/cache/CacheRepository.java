// Stand-in for the platform's persistence cache: values cached under a key, tied to the tables they were read from.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

	/** The cached value or null; with copy = true a cached DataObject comes back as an independent clone. */
	Object getFromCache(String key, List<?> tableNames, boolean copy);

	/** Caches the value until a write touches one of the tables. */
	void addToCache(String key, Object value, List<?> tableNames);
}
