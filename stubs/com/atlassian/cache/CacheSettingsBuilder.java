// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
  private Long expireAfterWriteMillis;

  /** The example host never flushes caches, so this changes nothing. */
  public CacheSettingsBuilder unflushable() {
    return this;
  }

  public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
    this.expireAfterWriteMillis = unit.toMillis(duration);
    return this;
  }

  public CacheSettings build() {
    return new CacheSettings(expireAfterWriteMillis);
  }
}
