// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public class ConfluenceUser implements User {
  private final String name;
  private final String fullName;
  private final String email;

  public ConfluenceUser(String name, String fullName, String email) {
    this.name = name;
    this.fullName = fullName;
    this.email = email;
  }

  public UserKey getKey() {
    return new UserKey("key-" + name);
  }

  @Override
  public String getName() {
    return name;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }
}
