// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.cache;

public final class CacheSettings {
  final Long expireAfterWriteMillis;

  CacheSettings(Long expireAfterWriteMillis) {
    this.expireAfterWriteMillis = expireAfterWriteMillis;
  }
}
