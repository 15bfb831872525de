package com.syvoto.plugins.confluence.helper;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.CreatedSort;

import java.util.List;
import java.util.Set;

/**
 * Wrapper for creating of Confluence ContentSearch objects
 */
public class PageUtils {
  /**
   * Adds only the Page results of the query, each at its latest version, with no result cap. The
   * set is added to rather than replaced, so existing entries stay.
   */
  public static void findPages(SearchManager searchManager, SearchQuery query, CreatedSort createdSort, Set<Page> pages) throws InvalidSearchException {
    final ContentSearch search = createContentSearch(query, createdSort, Integer.MAX_VALUE, false);
    final List<Searchable> entities = searchManager.searchEntities(search, SearchManager.EntityVersionPolicy.LATEST_VERSION);

    if (entities != null) {
      entities.forEach(s -> {
        if (s instanceof Page) {
          pages.add((Page) s);
        }
      });
    }
  }
  /**
   * Creates a ContentSearch object.
   *
   * The constructor that takes a search filter is tried first; if it is not available, the
   * constructor without a filter is used.
   */
  public static ContentSearch createContentSearch(SearchQuery query, SearchSort createdSort, int maxResults, boolean filterSpacePermissions) throws InvalidSearchException {
    // The constructor with a filter is tried first. Any failure there, including its absence,
    // falls back to the constructor without a filter. If both fail, the InvalidSearchException
    // comes from V8.
    try {
      return PageUtilsV7.createContentSearch(query, createdSort, maxResults, filterSpacePermissions);
    } catch (InvalidSearchException e) {
      return PageUtilsV8.createContentSearch(query, createdSort, maxResults, filterSpacePermissions);
    }
  }
}
