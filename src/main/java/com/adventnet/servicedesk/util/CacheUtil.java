/*
 * Plain entries go straight into the repository with their table list. LRU caches live in
 * LRU_CACHES and keep their entries in local maps, each using one repository marker to learn that
 * its tables were written. Every LRU read or write checks the marker first and empties the map
 * when the marker is gone.
 */
package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

// Application caches: single values and per-name LRU caches, each dropped when a table it depends on is
// written (or a transaction that wrote it rolls back). Both ride on the persistence cache repository.
public class CacheUtil {

	/**
	 * When a put brings the map to 501 entries, the least recently used one is dropped.
	 */
	private static final int LRU_CAPACITY = 500;

	private static final String LRU_MARKER_PREFIX = "CacheUtil.LRU:";

	private static final Map<String, LRUCache> LRU_CACHES = new ConcurrentHashMap<>();

	// One LRU cache. Its marker entry in the repository is tied to the cache's tables: when the
	// marker is gone, a table was written since the marker was put, so every entry is stale.
	private static final class LRUCache {
		private final String markerKey;
		private final Set<String> tables = new HashSet<>();
		/**
		 * Access order (true) moves an entry to the end on every get, so eviction removes the
		 * least recently used entry.
		 */
		private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > LRU_CAPACITY;
			}
		};

		LRUCache(String cacheKey) {
			markerKey = LRU_MARKER_PREFIX + cacheKey;
		}

		// Callers hold the lock.
		private void validate() {
			// A missing marker empties the map and puts a new marker, so later puts are tracked
			// again.
			if (repository().getFromCache(markerKey, null, false) == null) {
				map.clear();
				putMarker();
			}
		}

		private void putMarker() {
			// The marker depends on a copy of the current tables, so tables added to the set later
			// need a new marker.
			repository().addToCache(markerKey, Boolean.TRUE, new ArrayList<>(tables));
		}

		synchronized Object get(Object key) {
			validate();
			return map.get(key);
		}

		synchronized void put(Object key, Object value, List<String> dependsOn) {
			validate();
			// Example: a cache tied to [A] that receives a put with [A, B] gains B, drops its
			// entries and puts a new marker, while a put with [A] alone keeps the entries.
			if (dependsOn != null && !tables.containsAll(dependsOn)) {
				// New tables: start over with a marker tied to all of them.
				tables.addAll(dependsOn);
				map.clear();
				putMarker();
			}
			map.put(key, value);
		}

		synchronized void remove(Object key) {
			validate();
			map.remove(key);
		}
	}

	private CacheUtil() {
	}

	private static CacheRepository repository() {
		return CacheManager.getCacheRepository();
	}

	public static void addToCache(String key, Object value, List<String> tables) {
		repository().addToCache(key, value, tables);
	}

	// The cached value, or null on a miss.
	public static Object getFromCache(String key) {
		return repository().getFromCache(key, null, false);
	}

	public static void addToLRUCache(String cacheKey, Long id, Object value, List<String> tables) throws DataAccessException {
		// One LRUCache per name is created on first use and kept for the life of the class.
		LRUCache lru = LRU_CACHES.computeIfAbsent(cacheKey, LRUCache::new);
		// A null value removes the entry, so null is never stored and a removed entry reads the
		// same as a miss.
		if (value == null) {
			lru.remove(id);
		} else {
			lru.put(id, value, tables);
		}
	}

	// The entry of the LRU cache, or null on a miss.
	public static Object getFromLRUCache(String cacheKey, Object id) {
		LRUCache lru = LRU_CACHES.get(cacheKey);
		// An unknown cache name returns null without creating a cache. Ids are compared with
		// equals, so an Integer 5 misses an entry added under Long 5.
		return lru == null ? null : lru.get(id);
	}

	public static void removeFromLRUCache(String cacheKey, Long id) throws DataAccessException {
		LRUCache lru = LRU_CACHES.get(cacheKey);
		if (lru != null) {
			lru.remove(id);
		}
	}
}
