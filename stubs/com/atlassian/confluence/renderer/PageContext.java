// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.concurrent.atomic.AtomicInteger;

/** The content being rendered, the site root and the ids of its elements. */
public class PageContext {
  private final ContentEntityObject entity;
  private final String siteRoot;
  private final ElementIdCreator elementIdCreator = new ElementIdCreator();

  public PageContext(ContentEntityObject entity, String siteRoot) {
    this.entity = entity;
    this.siteRoot = siteRoot;
  }

  public ContentEntityObject getEntity() {
    return entity;
  }

  public String getSiteRoot() {
    return siteRoot;
  }

  public ElementIdCreator getElementIdCreator() {
    return elementIdCreator;
  }

  public static final class ElementIdCreator {
    private final AtomicInteger next = new AtomicInteger();

    public String generateId() {
      return "id-" + next.incrementAndGet();
    }
  }
}
