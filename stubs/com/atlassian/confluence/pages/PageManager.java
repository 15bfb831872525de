// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The pages of the site, in memory; a saved page is the page's new version. */
public class PageManager implements ContentEntityManager {
  private final Map<Long, Page> pages = new TreeMap<>();

  public synchronized void addPage(Page page) {
    pages.put(page.getId(), page);
  }

  public synchronized Page getPage(long id) {
    return pages.get(id);
  }

  public synchronized List<Page> getAllPages() {
    return new ArrayList<>(pages.values());
  }

  public synchronized List<Page> getPages(List<Long> ids) {
    List<Page> result = new ArrayList<>();
    for (Long id : ids) {
      if (pages.containsKey(id)) {
        result.add(pages.get(id));
      }
    }
    return result;
  }

  @Override
  public ContentEntityObject getById(long id) {
    return getPage(id);
  }

  /**
   * The previous entity and save context are ignored here; Confluence keeps the previous as an
   * older version.
   */
  public synchronized void saveContentEntity(ContentEntityObject entity, ContentEntityObject previous, Object saveContext) {
    pages.put(entity.getId(), (Page) entity);
  }
}
