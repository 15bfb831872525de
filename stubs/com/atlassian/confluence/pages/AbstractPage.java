// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public abstract class AbstractPage extends ContentEntityObject {
  private String title;

  public String getDisplayTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContentStatus() {
    // A fixed value in this stub; Confluence reports other statuses too, such as for drafts.
    return "current";
  }

  @Override
  public String getUrlPath() {
    return "/pages/viewpage.action?pageId=" + getId();
  }
}
