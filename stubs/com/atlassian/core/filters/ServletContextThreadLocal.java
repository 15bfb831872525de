// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request being served, set by the host. */
public final class ServletContextThreadLocal {
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
  private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

  private ServletContextThreadLocal() {
  }

  public static void set(HttpServletRequest request, HttpServletResponse response) {
    REQUEST.set(request);
    RESPONSE.set(response);
  }

  public static HttpServletRequest getRequest() {
    return REQUEST.get();
  }

  public static HttpServletResponse getResponse() {
    return RESPONSE.get();
  }
}
