// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.user;

/**
 * A final class here; in atlassian-user, Group is an interface.
 */
public final class Group {
  private final String name;

  public Group(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
