// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public final class MacroUtils {
  private MacroUtils() {
  }

  /** A new context with the host's helpers: the messages ($i18n) and HTML escaping ($htmlUtil). */
  public static Map<String, Object> defaultVelocityContext() {
    // Only two helpers here; Confluence's default context holds many more.
    Map<String, Object> context = new HashMap<>();
    context.put("i18n", new I18NBean());
    context.put("htmlUtil", new StringEscapeUtils());
    return context;
  }
}
