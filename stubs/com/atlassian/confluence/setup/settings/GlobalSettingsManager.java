// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.setup.settings;

public class GlobalSettingsManager extends SettingsManager {
  public GlobalSettingsManager(String baseUrl) {
    super(baseUrl);
  }
}
