// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.labels;

import java.util.Locale;

/** Label names are case-insensitive and kept in lower case. */
public final class Label {
  private final String name;

  public Label(String name) {
    this.name = name.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Label && ((Label) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
