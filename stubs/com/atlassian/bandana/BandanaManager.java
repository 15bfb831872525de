// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.SerializationUtils;

/** Plug-in settings: a value per context and key, in memory; like stored settings, each read and write takes a copy. */
public class BandanaManager {
  private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

  /**
   * Exact context only; Confluence also looks in parent contexts.
   */
  public Object getValue(ConfluenceBandanaContext context, String key) {
    return SerializationUtils.clone((Serializable) values.get(List.of(context, key)));
  }

  public void setValue(ConfluenceBandanaContext context, String key, Object value) {
    values.put(List.of(context, key), SerializationUtils.clone((Serializable) value));
  }
}
