// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.setup.bandana;

/** The global context: every instance is the same context. */
public class ConfluenceBandanaContext {
  @Override
  public boolean equals(Object o) {
    return o instanceof ConfluenceBandanaContext;
  }

  @Override
  public int hashCode() {
    return ConfluenceBandanaContext.class.hashCode();
  }
}
