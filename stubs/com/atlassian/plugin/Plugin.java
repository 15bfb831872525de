// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.plugin;

public class Plugin {
  private final String key;

  public Plugin(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
