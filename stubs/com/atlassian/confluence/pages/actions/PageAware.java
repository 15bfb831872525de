// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

/** An action the host hands the page named by the request's pageId. */
public interface PageAware {
  AbstractPage getPage();

  void setPage(AbstractPage page);

  boolean isPageRequired();

  boolean isLatestVersionRequired();

  boolean isViewPermissionRequired();
}
