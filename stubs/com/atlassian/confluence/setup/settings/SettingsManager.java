// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
  private final Settings settings;

  public SettingsManager(String baseUrl) {
    this.settings = new Settings(baseUrl);
  }

  public Settings getGlobalSettings() {
    return settings;
  }
}
