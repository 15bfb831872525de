// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache whose entries expire after write as its settings say. */
public class Cache<K, V> {
  private final Map<K, Object[]> entries = new ConcurrentHashMap<>();
  private final CacheSettings settings;

  Cache(CacheSettings settings) {
    this.settings = settings;
  }

  @SuppressWarnings("unchecked")
  public V get(K key) {
    Object[] entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    if (settings.expireAfterWriteMillis != null
        && System.currentTimeMillis() - (Long) entry[1] > settings.expireAfterWriteMillis) {
      entries.remove(key);
      return null;
    }
    return (V) entry[0];
  }

  public void put(K key, V value) {
    entries.put(key, new Object[] {value, System.currentTimeMillis()});
  }

  public void remove(K key) {
    entries.remove(key);
  }
}
