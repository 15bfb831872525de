// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
  Option<LicenseError> getError();
}
