// Stand-in for the platform's persistence cache: the process-wide repository, emptied per table on writes.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {

	private static final Repository REPOSITORY = new Repository();

	private CacheManager() {
	}

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}

	/** Drops every entry tied to one of the tables (called by the persistence stand-in after writes and rollbacks). */
	public static void tablesChanged(Collection<String> tableNames) {
		Set<String> changed = upper(tableNames);
		REPOSITORY.entries.values().removeIf(e -> e.tables.stream().anyMatch(changed::contains));
	}

	private static Set<String> upper(Collection<?> names) {
		Set<String> result = new HashSet<>();
		if (names != null) {
			for (Object n : names) {
				result.add(String.valueOf(n).toUpperCase(Locale.ROOT));
			}
		}
		return result;
	}

	private static Object copyOf(Object value) {
		return value instanceof DataObject ? ((DataObject) value).clone() : value;
	}

	private static final class Entry {
		final Object value;
		final Set<String> tables;

		Entry(Object value, Set<String> tables) {
			this.value = value;
			this.tables = tables;
		}
	}

	private static final class Repository implements CacheRepository {

		final Map<String, Entry> entries = new ConcurrentHashMap<>();

		@Override
		public Object getFromCache(String key, List<?> tableNames, boolean copy) {
			Entry e = entries.get(key);
			if (e == null) {
				return null;
			}
			return copy ? copyOf(e.value) : e.value;
		}

		@Override
		public void addToCache(String key, Object value, List<?> tableNames) {
			entries.put(key, new Entry(copyOf(value), upper(tableNames)));
		}
	}
}
