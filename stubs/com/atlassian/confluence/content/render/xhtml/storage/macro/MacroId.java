// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public final class MacroId {
  private final String id;

  public MacroId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
