// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.api.service.accessmode;

/** The example host is never read-only. */
public class AccessModeService {
  public boolean isReadOnlyAccessModeEnabled() {
    return false;
  }
}
