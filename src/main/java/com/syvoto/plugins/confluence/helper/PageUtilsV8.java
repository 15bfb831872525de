/*
 * Builds a ContentSearch through reflection, using the four-argument constructor that takes a
 * query, a sort, a start offset and a maximum count, with the search starting at offset 0.
 * PageUtils calls it only after PageUtilsV7 throws.
 */
package com.syvoto.plugins.confluence.helper;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;

class PageUtilsV8 {

  static ContentSearch createContentSearch(SearchQuery query, SearchSort createdSort, int maxResults, boolean filterSpacePermissions) throws InvalidSearchException {
    try {
      final Class<?> searchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
      // constructor without a search filter parameter
      final Constructor<?> constructor = searchClass.getConstructor(SearchQuery.class, SearchSort.class, int.class, int.class);
      return (ContentSearch) constructor.newInstance(query, createdSort, 0, maxResults);
    } catch (Exception e) {
      // Reflection failures are rethrown as InvalidSearchException carrying only the message text
      // of the caught exception.
      throw new InvalidSearchException(e.getMessage());
    }
  }
}
