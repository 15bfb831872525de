// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** The pages of the site, in memory; a save keeps the former state as an older version. */
public class PageManager implements ContentEntityManager {
  private final Map<Long, Page> pages = new TreeMap<>();
  private final Map<Long, List<Page>> history = new ConcurrentHashMap<>();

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

  public synchronized void saveContentEntity(ContentEntityObject entity, ContentEntityObject previous, Object saveContext) {
    Page page = (Page) entity;
    if (previous != null) {
      history.computeIfAbsent(page.getId(), id -> new ArrayList<>()).add((Page) previous);
    }
    pages.put(page.getId(), page);
  }
}
