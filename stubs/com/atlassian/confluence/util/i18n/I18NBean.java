// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The messages of the plug-in's i18n resource, which the host names from the descriptor. */
public class I18NBean {
  private static volatile String resource;

  public static void setResource(String baseName) {
    resource = baseName;
  }

  public String getText(String key) {
    return getText(key, (Object[]) null);
  }

  /** The message of the key with its parameters filled in, or the key itself when there is none. */
  public String getText(String key, Object... params) {
    try {
      // Always English here; Confluence's bean follows the user's locale.
      String message = ResourceBundle.getBundle(resource, Locale.ENGLISH).getString(key);
      return params == null ? message : MessageFormat.format(message, params);
    } catch (MissingResourceException | NullPointerException e) {
      return key;
    }
  }
}
