// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.plugin;

/** Knows the plug-ins the host has loaded. */
public class PluginAccessor {
  private final Plugin[] plugins;

  public PluginAccessor(Plugin... plugins) {
    this.plugins = plugins;
  }

  public Plugin getPlugin(String key) {
    for (Plugin plugin : plugins) {
      if (plugin.getKey().equals(key)) {
        return plugin;
      }
    }
    return null;
  }
}
