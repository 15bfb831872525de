// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
  EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, VERSION_MISMATCH
}
