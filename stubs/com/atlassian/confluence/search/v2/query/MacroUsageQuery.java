// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

/** Content whose body uses the named macro. */
public class MacroUsageQuery implements SearchQuery {
  private final String macroName;

  public MacroUsageQuery(String macroName) {
    this.macroName = macroName;
  }

  public String getMacroName() {
    return macroName;
  }
}
