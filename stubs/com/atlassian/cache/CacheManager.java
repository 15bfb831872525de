// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
  private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

  /** The cache of that name, made on first use with the given settings; no loader is supported. */
  @SuppressWarnings("unchecked")
  public <K, V> Cache<K, V> getCache(String name, Object loader, CacheSettings settings) {
    return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<K, V>(settings));
  }
}
