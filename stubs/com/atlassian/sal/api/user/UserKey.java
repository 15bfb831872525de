// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.sal.api.user;

public final class UserKey {
  private final String value;

  public UserKey(String value) {
    this.value = value;
  }

  public String getStringValue() {
    return value;
  }
}
