// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/** Every user of the example host reads English. */
public class LocaleManager {
  public Locale getLocale(User user) {
    // Always English here, unlike Confluence, which gives the user's chosen locale.
    return Locale.ENGLISH;
  }
}
