/*
 * Builds a ContentSearch through reflection, using the constructor that takes a query, a sort, a
 * search filter and two ints. It passes a null filter, start offset 0 and maxResults.
 */
package com.syvoto.plugins.confluence.helper;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;

class PageUtilsV7 {
  static ContentSearch createContentSearch(SearchQuery query, SearchSort createdSort, int maxResults, boolean filterSpacePermissions) throws InvalidSearchException {
    try {
      final Class<?> searchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
      final Class<?> filterClass = Class.forName("com.atlassian.confluence.search.v2.SearchFilter");
      final Constructor<?> constructor = searchClass.getConstructor(SearchQuery.class, SearchSort.class, filterClass, int.class, int.class);
      return (ContentSearch) constructor.newInstance(query, createdSort, null, 0, maxResults);
    } catch (Throwable e) {
      // Any failure, including a missing constructor or class, is rethrown as
      // InvalidSearchException, which makes PageUtils fall back to PageUtilsV8.
      throw new InvalidSearchException(e);
    }
  }
}
