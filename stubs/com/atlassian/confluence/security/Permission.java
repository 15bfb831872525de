// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.security;

public enum Permission {
  VIEW, EDIT, REMOVE, ADMINISTER
}
