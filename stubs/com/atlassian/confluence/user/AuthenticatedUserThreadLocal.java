// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.user;

/** The user of the current request, set by the host. */
public final class AuthenticatedUserThreadLocal {
  private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

  private AuthenticatedUserThreadLocal() {
  }

  public static void set(ConfluenceUser user) {
    USER.set(user);
  }

  public static ConfluenceUser get() {
    return USER.get();
  }

  public static String getUsername() {
    ConfluenceUser user = USER.get();
    return user != null ? user.getName() : null;
  }
}
