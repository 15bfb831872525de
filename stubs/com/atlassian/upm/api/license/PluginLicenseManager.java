// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Stand-in of the licence server: it always answers that there is no licence. */
public class PluginLicenseManager {
  public Option<PluginLicense> getLicense() {
    return Option.none();
  }
}
