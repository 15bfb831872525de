// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Plug-in settings: a value per context and key, in memory. */
public class BandanaManager {
  private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

  public Object getValue(ConfluenceBandanaContext context, String key) {
    return values.get(List.of(context, key));
  }

  public void setValue(ConfluenceBandanaContext context, String key, Object value) {
    values.put(List.of(context, key), value);
  }
}
