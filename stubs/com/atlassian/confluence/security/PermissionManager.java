// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/**
 * The example host's rules: anyone may view; a signed-in user may also edit, remove and add
 * attachments; only members of confluence-administrators administer.
 */
public class PermissionManager {
  public static final Object TARGET_APPLICATION = new Object();

  private final UserAccessor userAccessor;

  public PermissionManager(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  /**
   * No space permissions are checked here, unlike in Confluence.
   */
  public boolean hasPermission(User user, Permission permission, Object target) {
    if (permission == Permission.VIEW) {
      return true;
    }
    if (permission == Permission.ADMINISTER) {
      return isConfluenceAdministrator(user);
    }
    return user != null;
  }

  public boolean hasCreatePermission(User user, Object container, Class<?> type) {
    return user != null;
  }

  public boolean isConfluenceAdministrator(User user) {
    return user != null
        && userAccessor.getMemberNamesAsList(userAccessor.getGroup("confluence-administrators")).contains(user.getName());
  }
}
